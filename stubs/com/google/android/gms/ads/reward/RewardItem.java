// Stand-in for Google Mobile Ads (play-services-ads), which no registry serves: ads never fill.
package com.google.android.gms.ads.reward;

/** Stand-in for com.google.android.gms.ads.reward.RewardItem. */
public interface RewardItem {
    String getType();

    int getAmount();
}
