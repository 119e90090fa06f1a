// Stand-in for the Tapjoy SDK, which no registry serves: connect succeeds, no content is ever available.
package com.tapjoy;

import android.content.Context;
import android.app.Activity;

import java.util.Hashtable;

/** Stand-in for com.tapjoy.Tapjoy: connect succeeds at once. */
public class Tapjoy {
    private static boolean connected;
    private static String userId;
    private static TJVideoListener videoListener;

    private Tapjoy() {
    }

    public static String getVersion() {
        return "12.6.1-standin";
    }

    public static boolean connect(Context context, String sdkKey, Hashtable<String, ?> flags, TJConnectListener listener) {
        // Connecting here ignores the SDK key and calls onConnectSuccess synchronously. The real
        // Tapjoy connects over the network, reports asynchronously and can call onConnectFailure.
        connected = true;
        if (listener != null) listener.onConnectSuccess();
        return true;
    }

    public static boolean isConnected() {
        return connected;
    }

    public static void setUserID(String id) {
        userId = id;
    }

    public static void setVideoListener(TJVideoListener listener) {
        videoListener = listener;
    }

    public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
        return new TJPlacement(placementName, listener);
    }

    public static void onActivityStart(Activity activity) {
    }

    public static void onActivityStop(Activity activity) {
    }
}
