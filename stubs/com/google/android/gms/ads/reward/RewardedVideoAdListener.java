// Stand-in for Google Mobile Ads (play-services-ads), which no registry serves: ads never fill.
package com.google.android.gms.ads.reward;

/** Stand-in for com.google.android.gms.ads.reward.RewardedVideoAdListener. */
public interface RewardedVideoAdListener {
    void onRewarded(RewardItem reward);

    void onRewardedVideoAdClosed();

    void onRewardedVideoAdFailedToLoad(int errorCode);

    void onRewardedVideoAdLeftApplication();

    void onRewardedVideoAdLoaded();

    void onRewardedVideoAdOpened();

    void onRewardedVideoCompleted();

    void onRewardedVideoStarted();
}
