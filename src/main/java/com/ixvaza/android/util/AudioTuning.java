/*
 * Picks per-device audio settings for calls: microphone source, AudioManager mode, stream type,
 * transmit and receive gain levels, and whether audio setup should happen early. Values are chosen
 * from the SDK level and the Build DEVICE, PRODUCT and BRAND strings, computed by initialize on
 * the first getter call and then kept in static fields. setAudioSource lets callers replace the
 * computed microphone source once the defaults exist.
 */
package com.ixvaza.android.util;

import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;

import com.ixvaza.android.sip.SipControl;

import java.util.Locale;

/**
 * Audio tuning parameters normalized based on reported device manufacturer and model.
 * 
 */

public final class AudioTuning 
{
    // Default receive and transmit audio levels.
    private static float rxLevelPstnDefault;
    private static float rxLevelP2pDefault;
    private static float txLevelDefault;

    
    // Affects audio mode and audio source properties.  
    private static int audioMode;
    private static int streamType;
    /**
     * Starts as the computed default but can be replaced through setAudioSource.
     */
    private static int audioSource;
    
    
    // Whether the AudioManager should be set up early for this device.
    private static boolean earlyAudioSetup;
    
    // Set once the device defaults have been computed.
    private static boolean initialized = false;

	private AudioTuning()
	{
	}

	public static int getAudioMode()
	{
	    // Every getter starts with this check, so the settings are computed on first use by
	    // whichever getter is called first.
	    if (!initialized)
	        initialize();
		
		return audioMode;
	}
	
   public static boolean isEarlyAudioSetup()
    {
        if (!initialized)
            initialize();

        return earlyAudioSetup;
    }
	
    public static int getStreamType()
    {
        if (!initialized)
            initialize();
        
        return streamType;
    }

	
	public static int getAudioSource()
	{
		if (!initialized)
			initialize();
		
		return audioSource;
	}

    
    public static String getAudioSourceName()
    {
        final int aSource = getAudioSource();
        String result;
        switch (aSource)
        {
        // Listing default first does not change matching: it only catches values without a case of
        // their own, so 99 would be returned as "99".
        default: result = String.valueOf(aSource); break;
        case MediaRecorder.AudioSource.DEFAULT: result = "DEFAULT"; break;
        case MediaRecorder.AudioSource.MIC: result = "MIC"; break;
        case MediaRecorder.AudioSource.VOICE_UPLINK: result = "VOICE_UPLINK"; break;
        case MediaRecorder.AudioSource.VOICE_DOWNLINK: result = "VOICE_DOWNLINK"; break;
        case MediaRecorder.AudioSource.VOICE_CALL: result = "VOICE_CALL"; break;
        case MediaRecorder.AudioSource.CAMCORDER: result = "CAMCORDER"; break;
        case MediaRecorder.AudioSource.VOICE_RECOGNITION: result = "VOICE_RECOGNITION"; break;
        case MediaRecorder.AudioSource.VOICE_COMMUNICATION: result = "VOICE_COMMUNICATION"; break;
        case MediaRecorder.AudioSource.REMOTE_SUBMIX: result = "REMOTE_SUBMIX"; break;
        }

        return result;
    }

	
	public static float getRxLevel(SipControl.CallType callType)
	{
		if (!initialized)
			initialize();
			
		// Only PSTN gets the PSTN level; any other type, including null, gets the P2P level. On a
		// device with no special entry that is 1.0 versus 0.70.
		return SipControl.CallType.PSTN.equals(callType) ? rxLevelPstnDefault : rxLevelP2pDefault ; 
	}
	
	
	public static float getTxLevel()
	{
		if (!initialized)
			initialize();

		return txLevelDefault;
	}
	
	
	private static synchronized void initialize()
	{
		configureAudioSources();
		configureAudioLevels();
        configureEarlyAudioSetup();
		// The flag is set last, after all three configure steps have filled their fields; the
		// steps write separate fields, so their order among themselves does not matter.
		initialized = true;
	}
	
	
	public static boolean isSdkAtLeast(int sdkVersion)
	{
		return (int)android.os.Build.VERSION.SDK_INT >= sdkVersion;
	}
		
    
	/**
     * Returns true if the device name starts with GT-I9000 or GT-P1000 and the device is not
     * executing API level 9 or later.
     * 
     * @return true if the current device is a legacy GT-I9000 or GT-P1000 device.
     */
    public static boolean isLegacySamsung()
    {
        boolean result;
        if (isSdkAtLeast(9))
        {
            result = false;
        }
        else
        {
            String device = android.os.Build.DEVICE;
            // Upper-casing with Locale.US keeps the prefix match independent of the device's
            // default locale.
            result = device.toUpperCase(Locale.US).startsWith("GT-I9000") || device.toUpperCase(Locale.US).startsWith("GT-P1000");
        }
        return result;
    }
    
	
	private static void configureAudioSources()
	{

        // Set default microphone audio source.
        if (android.os.Build.VERSION.SDK_INT < 11 && android.os.Build.DEVICE.toUpperCase(Locale.US).startsWith("GT-I9100"))
        {
            AudioTuning.audioSource = MediaRecorder.AudioSource.MIC;
        }
        else
        {
            // Outside the pre-11 GT-I9100 case, the SDK level alone decides: for example SDK 15
            // gets VOICE_COMMUNICATION, SDK 21 gets MIC and SDK 8 gets DEFAULT.
            if (Build.VERSION.SDK_INT >= 20)
            {
                AudioTuning.audioSource = MediaRecorder.AudioSource.MIC;
            }
            else if (android.os.Build.VERSION.SDK_INT >= 11)
            {
                AudioTuning.audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
            }
            else
            {
                AudioTuning.audioSource = MediaRecorder.AudioSource.DEFAULT;
            }
        }
		
		
		// Set default audio mode.
		if (android.os.Build.VERSION.SDK_INT >= 5)
		{
		    // The blade device name is checked before the other rules, so on SDK 5 and up it
		    // always gets MODE_IN_CALL.
		    if (android.os.Build.DEVICE.equalsIgnoreCase("blade"))
            {
                AudioTuning.audioMode = AudioManager.MODE_IN_CALL;
            }
            else
            {
                if (android.os.Build.VERSION.SDK_INT < 11 && android.os.Build.DEVICE.toUpperCase(Locale.US).startsWith("GT-I9100"))
                {
                    AudioTuning.audioMode = AudioManager.MODE_NORMAL;
                }
                else
                {
                    // Past the earlier checks, SDK 10 or later, or the sdg brand, gives
                    // MODE_IN_COMMUNICATION; for example an SDK 9 device of another brand gets
                    // MODE_NORMAL.
                    if (android.os.Build.BRAND.equalsIgnoreCase("sdg") || android.os.Build.VERSION.SDK_INT >= 10)
                    {
                        AudioTuning.audioMode = AudioManager.MODE_IN_COMMUNICATION;
                    }
                    else
                    {
                        AudioTuning.audioMode = AudioManager.MODE_NORMAL;
                    }
                }
            }
		}
		else
		{
			AudioTuning.audioMode = AudioManager.MODE_IN_CALL;
		}

		
		// Stream type.
		if (android.os.Build.BRAND.equalsIgnoreCase("archos") && android.os.Build.DEVICE.equalsIgnoreCase("g7a"))
			AudioTuning.streamType = AudioManager.STREAM_MUSIC;
		else
			AudioTuning.streamType = AudioManager.STREAM_VOICE_CALL;
	}
	
	
	private static void configureAudioLevels()
	{
	    // Checks run in order and the first match sets all three levels; a device matching no
	    // entry gets transmit 1.0, PSTN receive 1.0 and P2P receive 0.70.
	    if (android.os.Build.DEVICE.toUpperCase(Locale.US).startsWith("GT-I9000") && android.os.Build.VERSION.SDK_INT < 9)
        {
            txLevelDefault = 0.60f;
            rxLevelPstnDefault = rxLevelP2pDefault = 0.40f;
        }
        else
        {
            if (Build.PRODUCT.equalsIgnoreCase("htc_supersonic") && android.os.Build.VERSION.SDK_INT < 9)
            {
                txLevelDefault = .50f;
                rxLevelPstnDefault = 1.5f;
                rxLevelP2pDefault = 1.2f;

            }
            else if (Build.PRODUCT.equalsIgnoreCase("htc_vivo") || Build.PRODUCT.equalsIgnoreCase("evita"))
            {
                txLevelDefault = 1.4f;
                rxLevelPstnDefault = 1.2f;
                rxLevelP2pDefault = 1.0f;
            }
            else
            {
                txLevelDefault = 1.0f;
                rxLevelPstnDefault = 1.0f;
                rxLevelP2pDefault = .70f;
            }
        }
	}
	
	
	private static void configureEarlyAudioSetup()
	{
		// The match below ignores case, so any DEVICE or PRODUCT beginning with gt- or GT- sets
		// this to true, and every other device keeps false.
		earlyAudioSetup = false;
		
		// Devices or products whose name starts with "gt-".
		if (android.os.Build.DEVICE.toLowerCase(Locale.US).startsWith("gt-") || 
			android.os.Build.PRODUCT.toLowerCase(Locale.US).startsWith("gt-"))
			earlyAudioSetup = true;
	}
	
	/**
	 * Updates what audio source to use for calling into SIP for point to point calls.  
	 * 
	 * @param newMicAudioSource The new audio source to use.
	 * @return Returns the new audio source.
	 */
	public static int setAudioSource(int newMicAudioSource)
	{
		// Makes sure the defaults are computed before they are overridden.
		getAudioSource(); 
		// The preceding getAudioSource call forces initialize to run first; without it, a later
		// first getter call would run configureAudioSources and overwrite this value.
		audioSource = newMicAudioSource;
		return newMicAudioSource;
	}
	
}
