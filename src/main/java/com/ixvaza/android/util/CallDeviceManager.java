/*
 * Keeps one process-wide instance that puts the device into a call state and later puts it back.
 * applyCallAudioState saves the ringer mode or interruption filter, call-stream volume,
 * speakerphone flag and audio mode. It then sets the call audio mode, the speaker, an unmuted
 * microphone, audio focus and a starting volume, and takes screen, proximity and Wi-Fi locks.
 * restoreDeviceState undoes those steps from the saved fields. beginSpeakerToggle makes
 * restoreDeviceState return early and makes the next apply only push the speaker flag.
 * setSpeakerphoneOn and setHeadsetConnected re-decide the proximity lock during a call.
 */
package com.ixvaza.android.util;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.media.AudioManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.settings.SettingsPreferences;
import com.ixvaza.android.sip.SipControl;

/**
 * A class to handle call-specific device actions, such as changing the audio mode to
 * in-call while a call is active.
 */
public class CallDeviceManager {

	/**
	 * The four saved fields hold the pre-call audio mode, call-stream volume, ringer mode or
	 * interruption filter (-1 when nothing was changed) and speaker flag. They are written only on
	 * the first full apply of a call and read by restoreDeviceState.
	 */
	private int savedAudioMode;
	private int savedVolume;
	private int savedRingerOrDnd;
	private boolean savedSpeakerphoneOn;
	/**
	 * Created on the first full apply and reused afterwards; restoreDeviceState releases it but
	 * keeps the object.
	 */
	private PowerManager.WakeLock inCallWakeLock;
	/**
	 * Null when the proximity level is unsupported or creating or acquiring it threw; otherwise
	 * reused across calls.
	 */
	private PowerManager.WakeLock proximityWakeLock;

	/**
	 * True from the state save in applyCallAudioState until the end of restoreDeviceState; restore
	 * does nothing while it is false.
	 */
	private boolean deviceStateSaved = false;
	/**
	 * Set at the end of applyCallAudioState, so a second apply during the same call skips the save
	 * and the first pre-call values survive.
	 */
	private boolean callActive = false;
	/**
	 * Set by beginSpeakerToggle and cleared only by the next applyCallAudioState, since
	 * restoreDeviceState returns without touching it.
	 */
	private boolean speakerToggling = false;

	/**
	 * Together with headsetConnected this decides whether the proximity lock is wanted; it reaches
	 * AudioManager only inside applyCallAudioState.
	 */
	private boolean speakerphoneOn = false;
	private boolean headsetConnected = false;

	/**
	 * Created on the first apply that finds Wi-Fi connected or connecting, and set back to null
	 * once restoreDeviceState releases it.
	 */
	private WifiManager.WifiLock wifiLock;
	/**
	 * Picks the starting-volume formula in getInitialVolumeIndex and is passed to
	 * AudioTuning.getRxLevel.
	 */
	private SipControl.CallType callType = SipControl.CallType.PSTN;
	/**
	 * Always the application context, because getInstance passes getApplicationContext().
	 */
	private Context context;
	/**
	 * Listener of the latest full apply, kept so the same object can be handed to
	 * abandonAudioFocus.
	 */
	private AudioManager.OnAudioFocusChangeListener audioFocusListener;

	/**
	 * Built lazily by getInstance, whose synchronized modifier keeps two threads from each
	 * creating one.
	 */
	@SuppressLint("StaticFieldLeak")
	private static CallDeviceManager instance;

	/**
	 * Null until the first acquire attempt, then true or false from its outcome; read through the
	 * synchronized getProximityFailed.
	 */
	private Boolean proximityFailed = null;

	private CallDeviceManager(Context context) {
		this.context = context;
	}

	/**
	 * Convenience method to acquire the proximity screen off wake lock (for use on the
	 * handset).
	 */
	private synchronized void acquireProximityWakeLock() {
		//Ensure that the proximity wake lock exists
		try {
			// The lock object is built once and reused by later calls.
			if (proximityWakeLock == null) {
				PowerManager pm = (PowerManager) context.getSystemService(
						Context.POWER_SERVICE);

				int minSdkLevel = Build.VERSION_CODES.LOLLIPOP;
				// Below Lollipop the level is used without a support check, and the short-circuit
				// keeps isWakeLockLevelSupported from being called there. From Lollipop on an
				// unsupported level leaves proximityWakeLock null.
				if (Build.VERSION.SDK_INT < minSdkLevel ||
						pm.isWakeLockLevelSupported(
								PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
					proximityWakeLock = pm.newWakeLock(
							PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
							"phonix:proximity_screen_off_wake_lock");
					// Without reference counting, one release frees the lock however many times it
					// was acquired.
					proximityWakeLock.setReferenceCounted(false);
				}
			}
			// A lock that is already held is not acquired again, so repeated calls from the
			// setters only re-check it.
			if (proximityWakeLock != null && !proximityWakeLock.isHeld()) {
				if (DalApplication.DEBUG) {
					String message = Thread.currentThread() + " Acquiring proximity screen off wake lock";
				}

				proximityWakeLock.acquire();
				if (DalApplication.DEBUG) {
					String message = Thread.currentThread() + " Proximity screen off wake lock acquired";
				}
			}
		} catch (Exception e) {
			// Any failure drops the object, so the check below reports failure and the next call
			// tries to build it again.
			proximityWakeLock = null;
		}
		// An unsupported level, an exception or a lock that is not held after acquire all end
		// here. proximityFailed becomes true and a local broadcast with action
		// PROXIMITY_SCREEN_OFF_ACTIVATION_FAILURE goes to receivers in this process.
		if (proximityWakeLock == null || !proximityWakeLock.isHeld()) {
			proximityFailed = true;
			//Broadcast that the proximity wake lock failed
			Intent intent = new Intent();
			intent.setAction("PROXIMITY_SCREEN_OFF_ACTIVATION_FAILURE");
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		} else {
			proximityFailed = false;
		}
	}

	/**
	 * Outside a call this does nothing. In a call the lock is released when speaker or headset is
	 * on and acquired otherwise; for example speakerphoneOn false and headsetConnected false
	 * acquire it.
	 */
	private void updateProximityWakeLock() {
		if (!callActive) {
			//Not in a call
			return;
		}
		if (speakerphoneOn || headsetConnected) {
			//Handset not close to face
			//Release proximity device wake lock
			releaseProximityWakeLock();
		} else {
			acquireProximityWakeLock();
		}
	}

	public static boolean isCallAudioEnabled() {
		return AudioTuning.isEarlyAudioSetup();
	}

	public static int getVoiceCallStream() {
		return AudioTuning.getStreamType();
	}

	/**
	 * The first caller's application context is kept for the life of the process; later context
	 * arguments are ignored.
	 */
	public synchronized static CallDeviceManager getInstance(Context context) {
		if (null == instance) {
			instance = new CallDeviceManager(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Turns a filter constant into its name for debug text; any other value comes back as its
	 * decimal string.
	 */
	private static String interruptionFilterName(int filter) {
		switch (filter) {
			case NotificationManager.INTERRUPTION_FILTER_UNKNOWN: return "INTERRUPTION_FILTER_UNKNOWN";
			case NotificationManager.INTERRUPTION_FILTER_ALL: return "INTERRUPTION_FILTER_ALL";
			case NotificationManager.INTERRUPTION_FILTER_PRIORITY: return "INTERRUPTION_FILTER_PRIORITY";
			case NotificationManager.INTERRUPTION_FILTER_NONE: return "INTERRUPTION_FILTER_NONE";
			case NotificationManager.INTERRUPTION_FILTER_ALARMS: return "INTERRUPTION_FILTER_ALARMS";
		}
		return String.valueOf(filter);
	}
	
	public static int getCallAudioMode() {
		return AudioTuning.getAudioMode();
	}

	/**
	 * Same naming scheme for ringer modes, with unknown values returned as their decimal string.
	 */
	private static String ringerModeName(int ringerMode) {
		switch (ringerMode) {
			case AudioManager.RINGER_MODE_SILENT: return "RINGER_MODE_SILENT";
			case AudioManager.RINGER_MODE_VIBRATE: return "RINGER_MODE_VIBRATE";
			case AudioManager.RINGER_MODE_NORMAL: return "RINGER_MODE_NORMAL";
		}
		return String.valueOf(ringerMode);
	}

	public static float getVolumeScale() {
		return AudioTuning.getTxLevel();
	}

	/**
	 * One property per line, with a leading newline before the first, so the text begins on a
	 * fresh line.
	 */
	public static String sensorInfo(Sensor sensor) {
		String sensorInfo =
			"\nName: " + sensor.getName() +
			"\nVendor: " + sensor.getVendor() +
			"\nVersion: " + sensor.getVersion() +
			"\nType: " + sensor.getType() +
			"\nResolution: " + sensor.getResolution() +
			"\nPower: " + sensor.getPower() +
			"\nMaximumRange: " + sensor.getMaximumRange();
		return sensorInfo;
	}

	/**
	 * Switches the interruption filter to alarms only for the call.
	 *
	 * @return the interruption filter to restore after the call, or -1 if nothing was changed.
	 */
	@SuppressLint("WrongConstant")
	private int enableDndInCall() {
		// Returns the filter to put back after the call, or -1; restoreDeviceState reads -1 as
		// leave the filter alone.
		NotificationManager nm =
				(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		final int currentInterruptionFilter = nm.getCurrentInterruptionFilter();
		if (DalApplication.DEBUG) {
			String message = "Current interruption filter: " +
					interruptionFilterName(currentInterruptionFilter);
		}

		// Total silence is relaxed to alarms only even when the DND-in-call preference is off, as
		// long as policy access is granted. Without access nothing changes and -1 is returned.
		if (currentInterruptionFilter ==
				NotificationManager.INTERRUPTION_FILTER_NONE) {
			//If it is INTERRUPTION_FILTER_NONE, relax it to alarms only.
			if (nm.isNotificationPolicyAccessGranted()) {
				nm.setInterruptionFilter(
						NotificationManager.INTERRUPTION_FILTER_ALARMS);
				return currentInterruptionFilter;
			}
			return -1;
		}
		//Decide whether there should be any attempt to alter the interruption filter
		boolean dndInCallEnabled = SettingsPreferences.getDndInCallPref(context);
		if (!dndInCallEnabled) {
			return -1;
		}
		if (currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_ALARMS) {
			//We're already in a state that will achieve silent ringing
			return -1;
		}
		if (!nm.isNotificationPolicyAccessGranted()) {
			return -1;
		}
		if (DalApplication.DEBUG) {
			String message = "setInCallInterruptionFilter() => " +
					"Changing interruption filter from " +
					interruptionFilterName(currentInterruptionFilter) + " to " +
					interruptionFilterName(NotificationManager.INTERRUPTION_FILTER_ALARMS);
		}

		nm.setInterruptionFilter(
				NotificationManager.INTERRUPTION_FILTER_ALARMS);
		// The earlier filter, for example INTERRUPTION_FILTER_ALL, is what restoreDeviceState sets
		// back after the call.
		return currentInterruptionFilter;
	}

	/**
	 * Used on API 23 and below. Returns -1 when the preference is off or the ringer is already
	 * silent; otherwise it silences the ringer and returns the earlier mode, for example
	 * RINGER_MODE_VIBRATE.
	 */
	private int enableSilentRingerInCall(AudioManager audioManager) {
		boolean dndInCallEnabled = SettingsPreferences.getDndInCallPref(context);
		if (!dndInCallEnabled) {
			return -1;
		}
		if (audioManager.getRingerMode() ==
				AudioManager.RINGER_MODE_SILENT) {
			return -1;
		}

		int ringerModeInCall = AudioManager.RINGER_MODE_SILENT;
		int userRingerPreferenceMode = audioManager.getRingerMode();
		if (DalApplication.DEBUG) {
			String message = "setInCallRingerMode() => " +
					"DND-in-call requested, changing ringer mode from " +
					ringerModeName(userRingerPreferenceMode) + " to " + ringerModeName(ringerModeInCall) + ".";
		}

		audioManager.setRingerMode(ringerModeInCall);
		return userRingerPreferenceMode;
	}

	/**
	 * Static and independent of any call. From API 23 it moves any filter other than NONE to NONE
	 * when policy access is granted and shows a toast with or without access. When the filter is
	 * already NONE, or on older releases, it does nothing.
	 */
	@SuppressLint("WrongConstant")
	public static void enableDndTotalSilence(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			NotificationManager nm = (NotificationManager) context.getSystemService(
					Context.NOTIFICATION_SERVICE);
			final int currentInterruptionFilter = nm.getCurrentInterruptionFilter();
			if (DalApplication.DEBUG) {
				String message = "Current interruption filter: " +
						interruptionFilterName(currentInterruptionFilter);
			}

			if (currentInterruptionFilter !=
					NotificationManager.INTERRUPTION_FILTER_NONE) {
				if (nm.isNotificationPolicyAccessGranted()) {
					nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
					Toast.makeText(context,
								"Interruption filter set to INTERRUPTION_FILTER_NONE (DND Total silence)",
								Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(context,
							"You need to grant Phonix Do Not Disturb access to use this.",
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}


	/**
	 * A null or unheld lock makes this a no-op; the object is kept for the next acquire.
	 */
	public void releaseProximityWakeLock() {
		if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
			if (DalApplication.DEBUG) {
				String message = Thread.currentThread() + " Releasing proximity screen off wake lock";
			}

			proximityWakeLock.release();
		}
	}

	/**
	 * PSTN: odd maxima of 7 or more round up and others halve down, so max 7 gives 4, 15 gives 8,
	 * 5 gives 2 and 6 gives 3. VoIP: half minus one but at least 1, so max 15 gives 6 and max 3
	 * gives 1.
	 */
	public int getInitialVolumeIndex() {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		final int maxVolumeIndex = audioManager.getStreamMaxVolume(
				AudioTuning.getStreamType());
		int initialVolumeIndex;
		if (SipControl.CallType.PSTN.equals(callType)) {
			//PSTN: about half of the maximum volume.
			if (maxVolumeIndex >= 7 && maxVolumeIndex % 2 != 0) {
				initialVolumeIndex = maxVolumeIndex / 2 + 1;
			} else {
				initialVolumeIndex = maxVolumeIndex / 2;
			}
		} else {
			//VoIP: a bit below half, but at least 1.
			initialVolumeIndex = Math.max(maxVolumeIndex / 2 - 1, 1);
		}
		if (DalApplication.DEBUG) {
			String message = "Max volume index: " + maxVolumeIndex + " | Initial volume index: " + initialVolumeIndex;
		}
		return initialVolumeIndex;
	}

	public SipControl.CallType getCallType() {
		return callType;
	}

	public boolean isSpeakerphoneOn() {
		return speakerphoneOn;
	}

	/**
	 * Null means no acquire has been attempted yet.
	 */
	public synchronized Boolean getProximityFailed() {
		return proximityFailed;
	}

	public float getCallVolume() {
		return AudioTuning.getRxLevel(callType);
	}

	/**
	 * Reads the system telephony state, not this class's call. IDLE maps to CALL_DISCONNECTED and
	 * OFFHOOK to CALL_CONNECTED; any other state, such as ringing, maps to CALL_CONNECTING.
	 */
	public SipControl.CallState getCallState() {
		TelephonyManager telephonyManager =
				(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		if (DalApplication.DEBUG) {
			String message = "TelephonyManager.getCallState() => " + telephonyManager.getCallState();
		}
		if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
			return SipControl.CallState.CALL_DISCONNECTED;
		} else if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
			return SipControl.CallState.CALL_CONNECTED;
		}
		return SipControl.CallState.CALL_CONNECTING;
	}

	/**
	 * Takes effect on the next getInitialVolumeIndex or getCallVolume call; a volume already
	 * applied stays.
	 */
	public void setCallType(SipControl.CallType callType) {
		this.callType = callType;
	}

	public void setHeadsetConnected(boolean headsetConnected) {
		this.headsetConnected = headsetConnected;
		updateProximityWakeLock();
	}

	/**
	 * The flag is stored at once and only changes the proximity lock here. AudioManager's speaker
	 * state changes on the next applyCallAudioState.
	 */
	public void setSpeakerphoneOn(boolean speakerphoneOn) {
		this.speakerphoneOn = speakerphoneOn;
		updateProximityWakeLock();
	}

	public void applyCallAudioState() {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// After beginSpeakerToggle only the speaker flag is pushed and the toggle flag cleared.
		// Nothing is saved, no lock changes and callActive keeps its value.
		if (speakerToggling) {
			if (DalApplication.DEBUG) {
				String message = Thread.currentThread() +
						" Device should already be set to the in-call state - method call was due to a speaker toggle.";
			}
			//Call has already been set up - this method call is just a re-application
			// of the state due to a speaker toggle.
			audioManager.setSpeakerphoneOn(speakerphoneOn);
			speakerToggling = false;
			return;
		}
		// Saving only before the first full apply keeps a mid-call re-apply from overwriting
		// pre-call values with in-call ones.
		if (!callActive) {
			if (DalApplication.DEBUG) {
				String message = Thread.currentThread() + " Saving device state.";
			}

			int sdkVersion = Build.VERSION.SDK_INT;
			// API 23 and below save a ringer mode, higher levels an interruption filter.
			// restoreDeviceState uses the same split to know which one savedRingerOrDnd holds.
			if (sdkVersion <= 23) {
				savedRingerOrDnd = enableSilentRingerInCall(audioManager);
			} else {
				savedRingerOrDnd = enableDndInCall();
			}

			// Read before setMode and setStreamVolume below, so these are the values from before
			// the call.
			savedVolume = audioManager.getStreamVolume(AudioTuning.getStreamType());
			savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
			savedAudioMode = audioManager.getMode();

			deviceStateSaved = true;
		}

		if (DalApplication.DEBUG) {
			String message = Thread.currentThread() + " Setting device state for a call.";
		}

		//On legacy Samsung devices, switch to MODE_IN_CALL first if the call mode differs.
		int targetAudioModeOnSet;
		// When the target mode is not MODE_IN_CALL and AudioTuning's legacy-device check holds,
		// MODE_IN_CALL is set first and the target mode after it. Otherwise only the target mode
		// is set.
		if (AudioTuning.getAudioMode() != AudioManager.MODE_IN_CALL &&
				AudioTuning.isLegacySamsung()) {
			if (DalApplication.DEBUG) {
				String message = Thread.currentThread() + " Setting mode";
			}
			audioManager.setMode(AudioManager.MODE_IN_CALL);
			targetAudioModeOnSet = AudioTuning.getAudioMode();
		} else {
			targetAudioModeOnSet = AudioTuning.getAudioMode();
		}
		audioManager.setMode(targetAudioModeOnSet);

		//Apply the requested speakerphone state.
		audioManager.setSpeakerphoneOn(speakerphoneOn);

		//Make sure the microphone is not muted.
		audioManager.setMicrophoneMute(false);

		int callStream = AudioTuning.getStreamType();
		// Replaced on every full apply. The previous listener is abandoned before it is replaced.
		if (audioFocusListener != null) audioManager.abandonAudioFocus(audioFocusListener);
		// The listener only produces debug text; a focus loss does not change any state here.
		audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
			@Override
			public void onAudioFocusChange(int focusChange) {
				if (DalApplication.DEBUG) {
					String message = "AudioManager.OnAudioFocusChangeListener.onAudioFocusChange(int focusChange) -" +
							" focusChange: " + focusChange;
				}
			}
		};

		int focusRequestType = AudioManager.AUDIOFOCUS_GAIN;
		int focusResult = audioManager.requestAudioFocus(
				audioFocusListener, callStream, focusRequestType);
		if (DalApplication.DEBUG) {
			String message = "AudioManager.requestAudioFocus() result: " +
					focusResult;
		}

		//Set volume according to call stream only:
		audioManager.setStreamVolume(callStream, getInitialVolumeIndex(), 0);

		// Created once. It keeps the screen bright and wakes it on acquire, and ON_AFTER_RELEASE
		// keeps it on briefly after release.
		if (inCallWakeLock == null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

			inCallWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
											| PowerManager.ACQUIRE_CAUSES_WAKEUP
											| PowerManager.ON_AFTER_RELEASE,
											  "phonix:in_call_wake_lock");
		}
		if (!inCallWakeLock.isHeld()) {
			if (DalApplication.DEBUG) {
				String message = Thread.currentThread() + " Acquiring wake lock";
			}

			inCallWakeLock.acquire();
			if (DalApplication.DEBUG) {
				String message = Thread.currentThread() + " Wake lock acquired";
			}
		}
		// Acquired on every full apply, whatever speakerphoneOn and headsetConnected say. Only a
		// later setter call during the call releases it through updateProximityWakeLock.
		acquireProximityWakeLock();

		WifiManager wifiManager = (WifiManager)
				context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// A null WifiInfo skips the Wi-Fi lock entirely.
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if (wifiInfo != null) {
			if (DalApplication.DEBUG) {
				String message = Thread.currentThread() + " WifiInfo: " + wifiInfo;
			}
			SupplicantState supState = wifiInfo.getSupplicantState();
			NetworkInfo.DetailedState detailedState = WifiInfo.getDetailedStateOf(supState);
			if (DalApplication.DEBUG) {
				String message = Thread.currentThread() + " WifiInfo's NetworkInfo.DetailedState: " +
						detailedState;
			}
			if (detailedState == NetworkInfo.DetailedState.CONNECTING ||
					detailedState == NetworkInfo.DetailedState.OBTAINING_IPADDR ||
					detailedState == NetworkInfo.DetailedState.AUTHENTICATING ||
					detailedState == NetworkInfo.DetailedState.CONNECTED) {
				// The lock is taken only when Wi-Fi is connected or connecting, and the lock
				// object is reused while one exists.
				if (wifiLock == null) wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,"com.ixvaza.android.util.DeviceManager");
				if (!wifiLock.isHeld()) {
					if (DalApplication.DEBUG) {
						String message = Thread.currentThread() + " Aquiring Wi-Fi lock";
					}
					wifiLock.acquire();
				}
			}
		}

		// Set last, so the save above saw callActive false and the setters leave the proximity
		// lock alone until now.
		callActive = true;
	}

	/**
	 * Must come before the apply or restore call that a speaker switch triggers.
	 */
	public void beginSpeakerToggle() {
		speakerToggling = true;
	}

	public void restoreDeviceState() {
		if (speakerToggling) {
			if (DalApplication.DEBUG) {
				String message = Thread.currentThread() +
						" Not returning device to pre-call state - method call was due to a " +
						"speaker toggle.";
			}
			//Call has already been set up - this method call is just a re-application
			// of the state due to a speaker toggle.
			return;
		}
		// Without a full apply since the last restore nothing is saved, so a second restore in a
		// row does nothing.
		if (!callActive || !deviceStateSaved) {
			return;
		}
		if (DalApplication.DEBUG) {
			String message = Thread.currentThread() + " Restoring device state.";
		}

		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// -1 means the call changed neither the ringer nor the filter.
		if (savedRingerOrDnd != -1) {
			int sdkVersion = Build.VERSION.SDK_INT;
			if (sdkVersion <= 23) {
				if (DalApplication.DEBUG) {
					String message = "API " + sdkVersion + ", " +
							"restoring ringer mode to " + ringerModeName(savedRingerOrDnd) +
							" from " + ringerModeName(AudioManager.RINGER_MODE_SILENT) + ".";
				}

				audioManager.setRingerMode(savedRingerOrDnd);
			} else {
				NotificationManager nm = (NotificationManager) context.getSystemService(
						Context.NOTIFICATION_SERVICE);
				// Without policy access at restore time the filter stays as the call left it.
				if (nm.isNotificationPolicyAccessGranted()) {
					if (DalApplication.DEBUG) {
						String message = "API " + sdkVersion + ", " +
								"restoring interruption filter to " +
								interruptionFilterName(savedRingerOrDnd) +
								" from " +
								interruptionFilterName(NotificationManager.INTERRUPTION_FILTER_ALARMS) +
								".";
					}

					nm.setInterruptionFilter(savedRingerOrDnd);
				}
			}
		}
		// audioFocusListener is not cleared after abandoning, so the next full apply abandons it
		// again before replacing it.
		audioManager.setSpeakerphoneOn(savedSpeakerphoneOn);
		audioManager.setStreamVolume(
				AudioTuning.getStreamType(),
				savedVolume,
				0);
		if (audioFocusListener != null) {
			final int abandonResult =
					audioManager.abandonAudioFocus(audioFocusListener);
			if (DalApplication.DEBUG) {
				String message = "AudioManager.abandonAudioFocus() result: " +
						abandonResult;
			}
		}
		// The mode returns to what getMode reported before the first apply of this call.
		audioManager.setMode(savedAudioMode);

		if (inCallWakeLock != null && inCallWakeLock.isHeld()) {
			if (DalApplication.DEBUG) {
				String message = Thread.currentThread() + " Releasing wake lock";
			}

			inCallWakeLock.release();
		}
		releaseProximityWakeLock();
		if (wifiLock != null && wifiLock.isHeld()) {
			if (DalApplication.DEBUG) {
				String message = Thread.currentThread() + " Releasing Wi-Fi lock";
			}

			wifiLock.release();
			// Unlike the screen and proximity locks, the Wi-Fi lock object is dropped, so the next
			// call creates a new one.
			wifiLock = null;
		}

		// Both flags are cleared last, so the next applyCallAudioState saves fresh pre-call state.
		callActive = false;
		deviceStateSaved = false;
	}

}
