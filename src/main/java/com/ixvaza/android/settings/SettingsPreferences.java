package com.ixvaza.android.settings;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.R;
import com.ixvaza.android.sip.DalService;
import com.ixvaza.android.util.GeneralUtil;
import com.ixvaza.android.util.RingtoneUtil;

import java.util.Map;

/**
 * Static helpers around the default SharedPreferences file. Each getter returns a fixed fallback
 * when the context is null, so it can be called before a context is available without throwing.
 */
public class SettingsPreferences {

    /**
     * Determine the echo canceller options: the echo mode, with the noise suppressor flag (0x80) added when enabled.
     *
     * @return The options to apply.
     */
    public static long getEchoOptions(Context context) {
        int echoMode = getEchoModePref(context);
        boolean isNsOn = getEchoNoiseSuppressorPref(context);
        long options;
        if (isNsOn) {
            // With echoMode 3 and the suppressor on, 3 | 0x80 gives 131. The flag sits above the
            // mode bits, so a stored mode that reaches 0x80 or higher would merge with it.
            options = echoMode | 0x80;
        } else {
            options = echoMode;
        }
        if (DalApplication.DEBUG) {
            String message = "determineEcOptionsToApply() => options: " + options + " (echoMode: " + echoMode + " ns: " + isNsOn + ")";
        }
        return options;
    }

    /**
     * Determine the echo tail to apply: the stored echo tail if echo cancellation is enabled, otherwise 0.
     *
     * @return The echo tail to apply.
     */
    public static long getEchoTail(Context context) {
        long echoTail;
        // When cancellation is off the tail is forced to 0 whatever "pref_echo_tail" holds, so the
        // tail value only matters while cancellation is on.
        if (getEchoCancellationPref(context)) {
            echoTail = getEchoTailPref(context);
        } else {
            echoTail = 0L;
        }
        if (DalApplication.DEBUG) {
            String message = "determineEcTailToApply() => echoTail: " + echoTail;
        }
        return echoTail;
    }

    /**
     * Retrieve the stored "pref_gcm_logging" value. This value determines if GCM logging should be enabled or not.
     *
     * @return The stored value.
     */
    public static boolean getGcmLoggingPref(Context context) {
        // The start time only feeds the debug message's retrieval time and has no effect on the
        // returned value.
        long start = System.currentTimeMillis();
        boolean isGcmLoggingOn = false;
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            isGcmLoggingOn = prefs.getBoolean("pref_gcm_logging", false);
        }
        if (DalApplication.DEBUG) {
            String message = "getGcmLoggingPref() => gcmLogging: " + isGcmLoggingOn + " | retrieval time: " + (System.currentTimeMillis() - start);
        }
        return isGcmLoggingOn;
    }

    /**
     * Retrieve the stored "pref_call_ringtone" value, the ringtone to use for calls.
     *
     * @return The stored call ringtone.
     */
    public static String getCallRingtonePref(Context context) {
        long start = System.currentTimeMillis();
        String callRingtone = null;
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            callRingtone = prefs.getString("pref_call_ringtone", null);
        }
        if (DalApplication.DEBUG) {
            String message = "getCallRingtonePref() => callRingtoneUriStr: " + callRingtone + " | retrieval time: "
                    + (System.currentTimeMillis() - start);
        }
        return callRingtone;
    }

    /**
     * Retrieve the stored "pref_dnd_in_call" value. This value determines if the phone should be put in "do not disturb" mode
     * when a call is in progress.
     *
     * @return The stored value.
     */
    public static boolean getDndInCallPref(Context context) {
        long start = System.currentTimeMillis();
        boolean isDndInCallOn = false;
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            isDndInCallOn = prefs.getBoolean("pref_dnd_in_call", false);
        }
        if (DalApplication.DEBUG) {
            String message = "getDndInCallPref() => dndInCall: " + isDndInCallOn + " | retrieval time: " + (System.currentTimeMillis() - start);
        }
        return isDndInCallOn;
    }

    /**
     * Retrieve the stored "pref_echo_cancellation" value. This value determines if echo cancellation should be enabled or not.
     *
     * @return The stored value.
     */
    public static boolean getEchoCancellationPref(Context context) {
        long start = System.currentTimeMillis();
        boolean isEcOn = false;
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            isEcOn = prefs.getBoolean("pref_echo_cancellation", false);
        }
        if (DalApplication.DEBUG) {
            String message = "getEchoCancellationPref() => echoCancellation: " + isEcOn + " | retrieval time: " + (System.currentTimeMillis() - start);
        }
        return isEcOn;
    }

    /**
     * Retrieve the stored "pref_echo_mode" value. This value determines which echo cancellation mode will be used.
     *
     * @return The stored value.
     */
    public static int getEchoModePref(Context context) {
        long start = System.currentTimeMillis();
        int echoMode = 0;
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The mode is stored as a string, the form a ListPreference writes, so it has to be
            // parsed here. A missing key reads as "0".
            String echoModeStr = prefs.getString("pref_echo_mode", "0");

            try {
                // A non-numeric stored value falls back to 0 rather than throwing into the caller.
                echoMode = Integer.parseInt(echoModeStr);
            }
            catch (NumberFormatException nfe) {
                // Use default in case of an issue
                echoMode = 0;
            }
        }
        if (DalApplication.DEBUG) {
            String message = "getEchoModePref() => echoMode: " + echoMode + " | retrieval time: " + (System.currentTimeMillis() - start);
        }
        return echoMode;
    }

    /**
     * Retrieve the stored "pref_echo_ns" value. This value determines if the noise suppressor should be enabled or not.
     *
     * @return The stored value.
     */
    public static boolean getEchoNoiseSuppressorPref(Context context) {
        long start = System.currentTimeMillis();
        boolean isNsOn = false;
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            isNsOn = prefs.getBoolean("pref_echo_ns", false);
        }
        if (DalApplication.DEBUG) {
            String message = "getEchoNoiseSuppressorPref() => echoNoiseSuppressor: " + isNsOn + " | retrieval time: " + (System.currentTimeMillis() - start);
        }
        return isNsOn;
    }

    /**
     * Retrieve the stored "pref_echo_tail" value. This value determines the echo tail length in ms.
     *
     * @return The stored value.
     */
    public static int getEchoTailPref(Context context) {
        long start = System.currentTimeMillis();
        int echoTail = 200;
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Stored as a string as well, the form an EditTextPreference writes. Both a missing
            // key and unparsable text give 200, so an empty entry also yields 200 ms.
            String echoTailStr = prefs.getString("pref_echo_tail", "200");

            try {
                // No range check is made, so a negative or very large number is passed through as
                // it is.
                echoTail = Integer.parseInt(echoTailStr);
            }
            catch (NumberFormatException nfe) {
                // Use default in case of an issue
                echoTail = 200;
            }
        }
        if (DalApplication.DEBUG) {
            String message = "getEchoTailPref() => echoTail: " + echoTail + " | retrieval time: " + (System.currentTimeMillis() - start);
        }
        return echoTail;
    }

    /**
     * Retrieve the stored "pref_msg_ringtone" value, the ringtone to use for new messages.
     *
     * @return The stored message ringtone.
     */
    public static String getMsgRingtonePref(Context context) {
        long start = System.currentTimeMillis();
        String msgRingtone = null;
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            msgRingtone = prefs.getString("pref_msg_ringtone", null);
        }
        if (DalApplication.DEBUG) {
            String message = "getMsgRingtonePref() => msgRingtoneUriStr: " + msgRingtone + " | retrieval time: "
                    + (System.currentTimeMillis() - start);
        }
        return msgRingtone;
    }

    /**
     * Retrieve stored PTT mode selection. This value determines if PTT mode should be on or not.
     *
     * @return The stored PTT mode.
     */
    public static boolean getPttPref(Context context) {
        long start = System.currentTimeMillis();
        boolean isPttOn = false;
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            isPttOn = prefs.getBoolean("pref_ptt", false);
        }
        if (DalApplication.DEBUG) {
            String message = "getPttPref() => ptt: " + isPttOn + " | retrieval time: " + (System.currentTimeMillis() - start);
        }
        return isPttOn;
    }

    /**
     * Retrieve either call (1) or msg (2) ringtone.
     *
     * @param which Determines if call (1) or msg (2) ringtone should be returned.
     * @return The Uri of ringtone as a string.
     */
    public static String getRingtonePref(Context context, int which) {
        // Any value of which other than 1 or 2 returns null, the same result as an unset ringtone.
        if (which == 1) return getCallRingtonePref(context);
        else if (which == 2) return getMsgRingtonePref(context);
        else return null;
    }

    /**
     * Retrieve the stored "pref_stun2" value.
     *
     * @return The stored value.
     */
    public static boolean isStun2MappingEnabled(Context context) {
        long start = System.currentTimeMillis();
        // The fallback here is true, while "pref_stun_sip" falls back to false. A changed default
        // must match the preferences XML, or the two can disagree before setDefaultValues runs.
        boolean isStun2On = true;
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            isStun2On = prefs.getBoolean("pref_stun2", true);
        }
        if (DalApplication.DEBUG) {
            String message = "getStun2Pref() => stun2: " + isStun2On + " | retrieval time: " + (System.currentTimeMillis() - start);
        }
        return isStun2On;
    }

    /**
     * Retrieve the stored "pref_stun_media" value. This value determines if STUN should be used for media.
     *
     * @return The stored value.
     */
    public static boolean isMediaStunEnabled(Context context) {
        long start = System.currentTimeMillis();
        boolean isStunMediaOn = true;
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            isStunMediaOn = prefs.getBoolean("pref_stun_media", true);
        }
        if (DalApplication.DEBUG) {
            String message = "getStunMediaPref() => stunMedia: " + isStunMediaOn + " | retrieval time: " + (System.currentTimeMillis() - start);
        }
        return isStunMediaOn;
    }

    /**
     * Retrieve the stored "pref_stun_sip" value. This value determines if STUN should be used for SIP.
     *
     * @return The stored value.
     */
    public static boolean isSipStunEnabled(Context context) {
        long start = System.currentTimeMillis();
        boolean isStunSipOn = false;
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            isStunSipOn = prefs.getBoolean("pref_stun_sip", false);
        }
        if (DalApplication.DEBUG) {
            String message = "getStunSipPref() => stunSip: " + isStunSipOn + " | retrieval time: " + (System.currentTimeMillis() - start);
        }
        return isStunSipOn;
    }

    /**
     * Retrieve the stored "pref_tls_xmpp" value. This value determines if TLS will be used
     * for the XMPP connection or not.
     *
     * @return The stored value.
     */
    public static boolean getTlsXmppPref(Context context) {
        long start = System.currentTimeMillis();
        boolean isTlsXmppOn = true;
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            isTlsXmppOn = prefs.getBoolean("pref_tls_xmpp", true);
        }
        if (DalApplication.DEBUG) {
            String message = "getTlsXmppPref() => tlsXmpp: " + isTlsXmppOn + " | retrieval time: " + (System.currentTimeMillis() - start);
        }
        return isTlsXmppOn;
    }

    /**
     * Retrieve the stored "pref_vibrate_when_msg_arrives" value. This value determines if the phone should vibrate
     * when a new message arrives or not.
     *
     * @return The stored value.
     */
    public static boolean getVibrateWhenMsgArrivesPref(Context context) {
        long start = System.currentTimeMillis();
        boolean vibrateWhenMsgArrives = true;
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            vibrateWhenMsgArrives = prefs.getBoolean("pref_vibrate_when_msg_arrives", true);
        }
        if (DalApplication.DEBUG) {
            String message = "getVibrateWhenRingingPref() => vibrateWhenMsgArrives: " + vibrateWhenMsgArrives + " | retrieval time: " + (System.currentTimeMillis() - start);
        }
        return vibrateWhenMsgArrives;
    }

    /**
     * Retrieve the stored "pref_vibrate_when_ringing" value. This value determines if the phone should vibrate
     * when incoming call arrives or not.
     *
     * @return The stored value.
     */
    public static boolean getVibrateWhenRingingPref(Context context) {
        long start = System.currentTimeMillis();
        boolean vibrateWhenRinging = true;
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            vibrateWhenRinging = prefs.getBoolean("pref_vibrate_when_ringing", true);
        }
        if (DalApplication.DEBUG) {
            String message = "getVibrateWhenRingingPref() => vibrateWhenRinging: " + vibrateWhenRinging + " | retrieval time: " + (System.currentTimeMillis() - start);
        }
        return vibrateWhenRinging;
    }

    /**
     * Apply the default values from the preferences XML. Additionally, custom defaults are applied if the
     * preferences were empty before, or "pref_gcm_logging" was not part of them.
     *
     * @param context The calling context.
     */
    public static void initDefaultsIfNeeded(Context context) {
        long start = System.currentTimeMillis();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        // The snapshot must be taken before setDefaultValues. Afterwards the XML defaults fill the
        // map, and a first run could no longer be detected.
        Map<String, ?> sharedPrefsBeforeSetDefaultValues = sharedPrefs.getAll();

        boolean debug = DalApplication.DEBUG;

        if (debug) {
            String message = "All preferences (from the default preferences file) before PreferenceManager.setDefaultValues(): "
                    + GeneralUtil.mapToString(sharedPrefsBeforeSetDefaultValues);
        }

        // With readAgain false this only writes keys that are not yet set, so values the user
        // chose are kept.
        PreferenceManager.setDefaultValues(context, R.xml.preferences, false);

        if (debug) {
            String message = "All preferences (from the default preferences file) after PreferenceManager.setDefaultValues(): "
                    + GeneralUtil.mapToString(sharedPrefs.getAll());
        }

        // The custom defaults run on an empty file or when "pref_gcm_logging" is absent. That key
        // therefore acts as the marker that this block has already run, and removing it from the
        // XML would make the block run on every call.
        if (sharedPrefsBeforeSetDefaultValues == null || sharedPrefsBeforeSetDefaultValues.isEmpty()
                || !sharedPrefsBeforeSetDefaultValues.containsKey("pref_gcm_logging")) {
            // If this is the first time the defaults have been applied, we need to further adjust default values.
            if (debug) {
                String message = "Checking if custom defaults need to be applied. sharedPrefsBeforeSetDefaultValues: "
                        + GeneralUtil.mapToString(sharedPrefsBeforeSetDefaultValues);
            }

            // The editor is created lazily, so nothing is written when no rule matches.
            SharedPreferences.Editor editor = null;

            // These overrides run after setDefaultValues, so they replace the XML defaults for the
            // same keys.
            if (Build.DEVICE.equalsIgnoreCase("mako") && Build.PRODUCT.equalsIgnoreCase("occam")) {
                // Device-specific echo cancellation defaults
                editor = sharedPrefs.edit();
                editor.putBoolean("pref_echo_cancellation", true);
                editor.putString("pref_echo_mode", "3");
            }

            if (Build.VERSION.SDK_INT < 24) {
                // Below API 24, "do not disturb" during calls is on by default
                if (editor == null) editor = sharedPrefs.edit();
                editor.putBoolean("pref_dnd_in_call", true);
            }

            if (editor != null) {
                // apply() writes asynchronously, so the debug read straight after it shows the
                // in-memory values.
                editor.apply();
                if (debug) {
                    String message = "All preferences after setting custom defaults: "
                            + GeneralUtil.mapToString(sharedPrefs.getAll());
                }
            }
        }
        if (debug) {
            String message = "initDefaultsIfNeeded() time: " + (System.currentTimeMillis() - start);
        }
    }

    /**
     * Apply potential important changes that those modifications in settings have caused.
     *
     * @param key The key of the setting that was changed.
     */
    public static void applyPreferenceChange(Context context, SharedPreferences sharedPreferences, String key, Preference pref) {
        if (DalApplication.DEBUG) {
            String message = "onSharedPreferenceChanged() => key: " + key;
        }

        if (pref != null) {
            // key is dereferenced without a null check. The call does nothing at all unless a
            // Preference is passed in.
            if (key.equals("pref_dnd_in_call")) {
                // Nothing to do
                return;
            } else if (key.equals("pref_echo_cancellation")) {
                // Each echo setting ends the current call, so a new value only takes effect on a
                // call that starts after the change.
                DalService.endCall();
            } else if (key.equals("pref_echo_tail")) {
                // The cast assumes "pref_echo_tail" is bound to an EditTextPreference. A different
                // preference type would throw ClassCastException.
                EditTextPreference textPref = (EditTextPreference) pref;
                textPref.setSummary(textPref.getText() + " ms");
                DalService.endCall();
            } else if (key.equals("pref_echo_mode")) {
                ListPreference listPref = (ListPreference) pref;
                listPref.setSummary(listPref.getEntry());
                DalService.endCall();
            } else if (key.equals("pref_echo_ns")) {
                DalService.endCall();
            } else if (key.equals("pref_stun2") || key.equals("pref_stun_sip") || key.equals("pref_stun_media")) {
                // Any of the three STUN flags restarts the SIP stack, because they only take
                // effect once the stack is set up again.
                DalService.restartSipStack(true);
            } else if (key.equals("pref_vibrate_when_ringing") || key.equals("pref_vibrate_when_msg_arrives")) {
                // Nothing to do
            } else if (key.equals("pref_call_ringtone")) {
                ListPreference listPref = (ListPreference) pref;
                CharSequence entry = listPref.getEntry();
                // The placeholder value is shown under the current default ringtone's title. The
                // entry text, or a string resource when the entry is null, is handed to
                // RingtoneUtil as the fallback title.
                if ("default_call_ringtone".equals(listPref.getValue())) {
                    entry = RingtoneUtil.getDefaultRingtoneTitle(context, 1,
                            entry == null ? context.getString(R.string.pref_default_phone_ringtone) : entry.toString());
                }
                listPref.setSummary(entry);
            } else if (key.equals("pref_tls_xmpp")) {
                DalService.reconnectXmpp(true);
            } else if (key.equals("pref_ptt")) {
                // Nothing to do
            } else if (key.equals("pref_msg_ringtone")) {
                ListPreference listPref = (ListPreference) pref;
                CharSequence entry = listPref.getEntry();
                // Same handling as the call ringtone, but kind 2 selects the message sound.
                if ("default_msg_ringtone".equals(listPref.getValue())) {
                    entry = RingtoneUtil.getDefaultRingtoneTitle(context, 2,
                            entry == null ? context.getString(R.string.pref_default_msg_sound) : entry.toString());
                }
                listPref.setSummary(entry);
            }
        }
    }

    /**
     * Open up the application details activity.
     *
     * @param context The Context from which this method was called from.
     */
    public static void openAppSettings(Context context) {
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package:" URI tells the system which app's details page to open.
        i.setData(Uri.fromParts("package", context.getPackageName(), null));
        context.startActivity(i);
    }

    /**
     * Open up the "Allow notification policy access" activity.
     *
     * @param context The Context from which this method was called from.
     */
    @TargetApi(23)
    public static void openNotificationPolicySettings(Context context) {
        // Tagged with API 23 so the lint check is satisfied. Callers must check the SDK level
        // before calling this.
        Intent i = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
        context.startActivity(i);
    }

    /**
     * Open up the SettingsActivity.
     *
     * @param context The Context from which this method was called from.
     * @param openPrivacySection Whether the private settings should be included.
     */
    public static void openSettingsActivity(Context context, boolean openPrivacySection) {
        Intent intent = new Intent(context, SettingsActivity.class);
        intent.putExtra("include_private_settings", openPrivacySection);
        context.startActivity(intent);
    }

}
