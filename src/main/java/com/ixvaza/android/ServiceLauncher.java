package com.ixvaza.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Starts the app's own services.
 */
public class ServiceLauncher {

    private static final String TAG = ServiceLauncher.class.getSimpleName();

    /**
     * Throws whatever Context.startService throws. Use startServiceSafely where a refused start is
     * acceptable.
     */
    public static ComponentName startService(Context context, Intent intent) {
        return context.startService(intent);
    }

    /**
     * Like startService, but a start the system refuses (for example while the app is in the
     * background) is logged and dropped instead of thrown. Null when the service was not started.
     */
    public static ComponentName startServiceSafely(Context context, Intent intent) {
        try {
            return startService(context, intent);
        } catch (IllegalStateException | SecurityException e) {
            Log.w(TAG, "service not started: " + e.getMessage());
            return null;
        }
    }
}
