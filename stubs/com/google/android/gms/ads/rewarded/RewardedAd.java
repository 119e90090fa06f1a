// Stand-in for Google Mobile Ads (play-services-ads), which no registry serves: ads never fill.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.NoFill;

/** Stand-in for com.google.android.gms.ads.rewarded.RewardedAd: every load reports no fill. */
public class RewardedAd {
    private final String adUnitId;
    private ServerSideVerificationOptions options;

    public RewardedAd(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setServerSideVerificationOptions(ServerSideVerificationOptions options) {
        this.options = options;
    }

    public void loadAd(AdRequest request, final RewardedAdLoadCallback callback) {
        // Every load reports no fill to the callback as a LoadAdError, posted to the main thread.
        // The real RewardedAd requests an ad and can report onRewardedAdLoaded.
        NoFill.report("rewarded " + adUnitId + (options != null ? " for " + options.getUserId() : ""), new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.onRewardedAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads"));
            }
        });
    }

    public boolean isLoaded() {
        return false;
    }

    public void show(Activity activity, RewardedAdCallback callback) {
    }
}
