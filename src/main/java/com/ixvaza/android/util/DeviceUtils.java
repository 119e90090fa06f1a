/*
 * Static device helpers. getDeviceUuid builds a stable name-based UUID from the ANDROID_ID
 * setting, with a telephony device id fallback on older releases. canHandleIntent checks whether
 * any activity handles an action string, and isSupported always returns true. The operator method
 * only builds debug text from the network and SIM operator codes.
 */
package com.ixvaza.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.ixvaza.android.DalApplication;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.UUID;

public class DeviceUtils {

    public static boolean isSupported() {
        return true;
    }

    /**
     * Returns a type 3 (MD5 name-based) UUID of the id's UTF-8 bytes, so the same id always maps
     * to the same UUID. Returns null when no id is found.
     */
    public static UUID getDeviceUuid(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (DalApplication.DEBUG) {
            String message = "getUuid() - androidId: " + androidId;
        }

        // Fall back to the phone's device id when the ANDROID_ID is missing or the known broken value
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && (null == androidId || androidId.equals("9774d56d682e549c"))) {
            // Only below API 23: when ANDROID_ID is null or equals the fixed literal, the
            // telephony id replaces it, even when that id is null.
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                String phoneDeviceId = tm.getDeviceId();
                if (DalApplication.DEBUG) {
                    String message = "getUuid() - phoneDeviceId: " + phoneDeviceId;
                }
                androidId = phoneDeviceId;
            } catch (SecurityException se) {
                // Without the read phone state permission the ANDROID_ID is kept
            }
        }

        String idToConvert;

        if (DalApplication.DEBUG) {
            String message = "getUuid() - idToConvert: " + androidId;
        }

        idToConvert = androidId;

        UUID uuid = null;
        // A null id, or an encoding failure, leaves uuid null.
        if (null != idToConvert) {
            try {
                uuid = UUID.nameUUIDFromBytes(idToConvert.getBytes("utf8"));
                if (DalApplication.DEBUG) {
                    String message = "getUuid() - uuid: " + uuid.toString();
                }
            } catch (UnsupportedEncodingException e) {
                // Ignore
            }
        }

        return uuid;
    }

    /**
     * Returns true when at least one activity matches the action with MATCH_DEFAULT_ONLY, the flag
     * that limits results to activities an implicit startActivity could launch.
     */
    public static boolean canHandleIntent(Context context, String intentText) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(intentText);
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);

        return list.size() > 0;

    }

    public static void logNetworkOperators(Context context) {
        TelephonyManager telephonyManager =
                (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        if (DalApplication.DEBUG) {
            String networkOperator = "TelephonyManager.getNetworkOperator(): " + telephonyManager.getNetworkOperator();
        }
        if (DalApplication.DEBUG) {
            String simOperator = "TelephonyManager.getSimOperator(): " + telephonyManager.getSimOperator();
        }

    }

}
