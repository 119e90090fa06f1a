/*
 * Sends named events to Firebase Analytics with at most one string parameter.
 */
package com.ixvaza.android.util;

import android.content.Context;
import android.os.Bundle;

import com.ixvaza.android.DalApplication;
import com.google.firebase.analytics.FirebaseAnalytics;

public class EventLogger {

    /**
     * The bundle is built only when both key and value are non-null; otherwise the event is logged
     * with no parameters.
     */
    public static void logAnalyticsEvent(Context context, String event, String paramKey, String value) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);

        Bundle bundle = null;
        if (null != paramKey && null != value) {
            bundle = new Bundle();
            bundle.putString(paramKey, value);
        }

        firebaseAnalytics.logEvent(event, bundle);
        if (DalApplication.DEBUG) {
            String message = "Logging event: " + event + " with params: " + bundle;
        }
    }

    public static void logEvent(Context context, String event, String paramKey, String value) {
        logAnalyticsEvent(context, event, paramKey, value);
    }

}
