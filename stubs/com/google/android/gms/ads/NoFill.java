// Stand-in for Google Mobile Ads (play-services-ads), which no registry serves: ads never fill.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/** Reports the outcome of every ad load of this stand-in, no fill, on the main thread. */
public final class NoFill {
    private static final String TAG = "AdsStandIn";

    private NoFill() {
    }

    public static void report(String what, Runnable callback) {
        Log.i(TAG, what + ": no fill");
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
