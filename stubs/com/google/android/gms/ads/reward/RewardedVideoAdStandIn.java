// Stand-in for Google Mobile Ads (play-services-ads), which no registry serves: ads never fill.
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NoFill;

/** The RewardedVideoAd that MobileAds hands out: every load reports no fill. */
public class RewardedVideoAdStandIn implements RewardedVideoAd {
    private RewardedVideoAdListener listener;
    private String userId;

    @Override
    public void loadAd(String adUnitId, AdRequest request) {
        // Every load ends in onRewardedVideoAdFailedToLoad with the no-fill code, posted to the
        // main thread. The real ad fetches over the network and can call onRewardedVideoAdLoaded.
        NoFill.report("rewarded video " + adUnitId + " for " + userId, new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    @Override
    public boolean isLoaded() {
        return false;
    }

    @Override
    public void show() {
    }

    @Override
    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void pause(Context context) {
    }

    @Override
    public void resume(Context context) {
    }

    @Override
    public void destroy(Context context) {
        listener = null;
    }
}
