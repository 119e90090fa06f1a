// Stand-in for the MoPub SDK (com.mopub 5.13.1). The served SDK loads under Robolectric, but starting
// it contacts ads.mopub.com (m/gdpr_sync, m/open), and nothing may leave this machine: this stand-in
// starts at once and never fills (no native ad is ever placed).
package com.mopub.nativeads;

/** Stand-in for com.mopub.nativeads.MoPubStaticNativeAdRenderer. */
public class MoPubStaticNativeAdRenderer {
    private final ViewBinder viewBinder;

    public MoPubStaticNativeAdRenderer(ViewBinder viewBinder) {
        this.viewBinder = viewBinder;
    }
}
