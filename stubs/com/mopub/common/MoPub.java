// Stand-in for the MoPub SDK (com.mopub 5.13.1). The served SDK loads under Robolectric, but starting
// it contacts ads.mopub.com (m/gdpr_sync, m/open), and nothing may leave this machine: this stand-in
// starts at once and never fills (no native ad is ever placed).
package com.mopub.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/** Stand-in for com.mopub.common.MoPub: initialization finishes at once, on the main thread. */
public class MoPub {
    private static volatile boolean sdkInitialized;

    private MoPub() {
    }

    public static void initializeSdk(Context context, SdkConfiguration configuration, final SdkInitializationListener listener) {
        Log.i("MoPubStandIn", "initialized for ad unit " + configuration.getAdUnitId());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sdkInitialized = true;
                if (listener != null) listener.onInitializationFinished();
            }
        });
    }

    public static boolean isSdkInitialized() {
        return sdkInitialized;
    }
}
