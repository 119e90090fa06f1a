// Stand-in for the Tapjoy SDK, which no registry serves: connect succeeds, no content is ever available.
package com.tapjoy;

import android.util.Log;

/** Stand-in for com.tapjoy.TJPlacement: a request succeeds with no content available. */
public class TJPlacement {
    private final String name;
    private final TJPlacementListener listener;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public void requestContent() {
        if (listener == null) return;
        if (!Tapjoy.isConnected()) {
            listener.onRequestFailure(this, new TJError(0, "Tapjoy is not connected"));
        } else {
            Log.i("TapjoyStandIn", name + ": no content available");
            listener.onRequestSuccess(this);
        }
    }

    public boolean isContentAvailable() {
        return false;
    }

    public boolean isContentReady() {
        return false;
    }

    public void showContent() {
    }

    @Override
    public String toString() {
        return "TJPlacement[" + name + "]";
    }
}
