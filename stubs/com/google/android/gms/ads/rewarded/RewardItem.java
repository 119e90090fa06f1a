// Stand-in for Google Mobile Ads (play-services-ads), which no registry serves: ads never fill.
package com.google.android.gms.ads.rewarded;

/** Stand-in for com.google.android.gms.ads.rewarded.RewardItem. */
public interface RewardItem {
    String getType();

    int getAmount();
}
