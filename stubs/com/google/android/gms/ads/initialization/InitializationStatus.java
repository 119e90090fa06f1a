// Stand-in for Google Mobile Ads (play-services-ads), which no registry serves: ads never fill.
package com.google.android.gms.ads.initialization;

/** Stand-in for com.google.android.gms.ads.initialization.InitializationStatus. */
public interface InitializationStatus {
}
