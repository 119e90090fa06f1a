// Stand-in for Google Mobile Ads (play-services-ads), which no registry serves: ads never fill.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdStandIn;

/** Stand-in for com.google.android.gms.ads.MobileAds. */
public class MobileAds {
    private static RequestConfiguration requestConfiguration;
    private static RewardedVideoAd rewardedVideoAd;

    private MobileAds() {
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    /** Initialization finishes at once: the listener is called on the main thread. */
    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The status passed to the listener is an empty object, unlike the real
                // InitializationStatus, which reports a status for each mediation adapter.
                listener.onInitializationComplete(new InitializationStatus() {
                });
            }
        });
    }

    public static synchronized RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        if (rewardedVideoAd == null) rewardedVideoAd = new RewardedVideoAdStandIn();
        return rewardedVideoAd;
    }
}
