package com.ixvaza.android.throttle;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Spaces out requests for a caller ID confirmation code: after one, the next may follow only
 * once WAIT_MILLIS have passed. Also keeps whether the pending number was given as a mobile
 * number, for the confirmation step.
 */
public class ConfCodeThrottle {

    public static final long WAIT_MILLIS = 60 * 1000;

    private static final String PREFS = "dal_prefs";
    private static final String LAST_REQUEST_TIME_KEY = "conf_code_last_request_time_key";
    private static final String PENDING_NUMBER_OPTION_KEY = "conf_code_pending_number_option_key";

    public static void saveLastConfCodeRequestTime(Context context) {
        getPrefs(context).edit().putLong(LAST_REQUEST_TIME_KEY, System.currentTimeMillis()).apply();
    }

    /**
     * Milliseconds still to wait before another code may be requested; 0 when none. A request
     * time in the future (the clock was set back) allows a new request at once.
     */
    public static long getRemainingWaitTime(Context context) {
        // With no request saved, last is 0 and elapsed is far beyond WAIT_MILLIS, so there is no
        // wait.
        long last = getPrefs(context).getLong(LAST_REQUEST_TIME_KEY, 0);
        long elapsed = System.currentTimeMillis() - last;
        if (elapsed < 0 || elapsed >= WAIT_MILLIS) {
            return 0;
        }
        // Example: 20,000 ms after a request, 60,000 - 20,000 = 40,000 ms remain.
        return WAIT_MILLIS - elapsed;
    }

    /**
     * mobile: true for a mobile number, false for a landline, null when not said.
     */
    public static void setPendingNumberOption(Context context, Boolean mobile) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        if (mobile == null) {
            // Removing the key is how null is stored.
            editor.remove(PENDING_NUMBER_OPTION_KEY);
        } else {
            editor.putBoolean(PENDING_NUMBER_OPTION_KEY, mobile);
        }
        editor.apply();
    }

    public static Boolean getPendingNumberOption(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // contains() tells a missing value apart, since getBoolean alone cannot return null; its
        // default of true is never used.
        return prefs.contains(PENDING_NUMBER_OPTION_KEY) ? Boolean.valueOf(prefs.getBoolean(PENDING_NUMBER_OPTION_KEY, true)) : null;
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
