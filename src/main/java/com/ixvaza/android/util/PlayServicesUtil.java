package com.ixvaza.android.util;

import android.app.Activity;
import android.app.Dialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class PlayServicesUtil {

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * True when Google Play services are usable. Otherwise, when the user can fix that (install or
     * update them), the system dialog that leads there is shown.
     */
    public static boolean checkGooglePlayServices(Activity activity) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int resultCode = availability.isGooglePlayServicesAvailable(activity);
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        }
        if (availability.isUserResolvableError(resultCode)) {
            Dialog dialog = availability.getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST);
            if (dialog != null) {
                dialog.show();
            }
        }
        return false;
    }
}
