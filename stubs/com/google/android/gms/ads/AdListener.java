// Stand-in for Google Mobile Ads (play-services-ads), which no registry serves: ads never fill.
package com.google.android.gms.ads;

/** Stand-in for com.google.android.gms.ads.AdListener. */
public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
