/*
 * Checks runtime permissions through ContextCompat and, once a permission has been refused, points
 * the user to the app's system settings page with a Snackbar. The two settings-message methods
 * both end in showPermissionSnackbar. One shows it at once; the other shows it on the main thread
 * after a delay, and only if the activity is not finishing by then. Nothing is cached, so each
 * check asks the system again.
 */
package com.ixvaza.android.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.ixvaza.android.R;

public class PermissionUtil {

    /**
     * True only when the system reports PERMISSION_GRANTED for this context. Any other result
     * counts as not granted.
     */
    public static boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Gives the same answer as isPermissionGranted, under a second name.
     */
    public static boolean hasPermission(Context context, String permission) {
        return isPermissionGranted(context, permission);
    }

    /**
     * Either location permission is enough: coarse alone returns true, so a caller cannot tell
     * from this whether precise location is available.
     */
    public static boolean hasLocationPermission(Context context) {
        return isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || isPermissionGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static int getTargetSdkVersion(Context context) {
        // Read from the installed package's ApplicationInfo, so this is the target level the app
        // declares, not the device's API level.
        return context.getApplicationInfo().targetSdkVersion;
    }

    /**
     * Shows the message for durationMillis with a Settings action that opens this app's settings
     * page, where a permanently denied permission can still be granted.
     */
    public static void showPermissionSnackbar(final Activity activity, int messageId, int durationMillis) {
        // The content frame anchors the Snackbar. It can be null when no content view is attached,
        // and then nothing is shown.
        View root = activity.findViewById(android.R.id.content);
        if (root == null) {
            return;
        }
        Snackbar snackbar = Snackbar.make(root, messageId, durationMillis);
        snackbar.setAction(R.string.permission_snackbar_settings, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", activity.getPackageName(), null));
                // Opens the settings page in its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
        });
        snackbar.show();
    }

    /**
     * Same as showPermissionSnackbar, shown at once.
     */
    public static void showUseSettingsMessage(Activity activity, int messageId, int durationMillis) {
        showPermissionSnackbar(activity, messageId, durationMillis);
    }

    /**
     * As showPermissionSnackbar, after delayMillis (unless the activity is finishing by then).
     */
    public static void showUseSettingsSnackbar(final Activity activity, final int messageId,
                                               final int durationMillis, int delayMillis) {
        // Posting to the main looper builds the Snackbar on the UI thread whichever thread calls
        // this. The Runnable holds the activity until the delay is over.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // isFinishing is checked when the delay ends, not when posting, so an activity
                // closed in the meantime shows nothing.
                if (!activity.isFinishing()) {
                    showPermissionSnackbar(activity, messageId, durationMillis);
                }
            }
        }, delayMillis);
    }
}
