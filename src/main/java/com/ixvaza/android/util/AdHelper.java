/*
 * Creates Google Mobile Ads objects: ad requests, banner views and interstitials, each gated by
 * public static flags that callers set. The first createAdRequest call initializes the SDK, and
 * when initialization completes the context is handed to AdsUtil. Banner creation picks a size,
 * partly at random, and then an ad unit id string resource that matches that size.
 */
package com.ixvaza.android.util;

import android.content.Context;
import android.util.DisplayMetrics;

import com.ixvaza.android.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class AdHelper
  {
  /*
   * Ad state and feature flags
   */
  public static boolean mobileAdsInitialized = false;
  public static boolean personalizedAdsDisabled = false;
  public static boolean bannerDisabled = false;
  public static boolean interstitialDisabled = false;

  public static AdRequest createAdRequest(Context context)
    {
    // Initialization is tied to building a request; createBannerAd and createInterstitialAd do not
    // trigger it.
    if (!mobileAdsInitialized)
      initializeMobileAds(context);

    AdRequest.Builder adBuilder = new AdRequest.Builder();

    return adBuilder.build();
    }

  public static AdView createBannerAd(Context context)
    {
    // Returns null when banners are disabled, so callers must check the result before adding the
    // view.
    if (bannerDisabled)
      return null;

    AdView adView = new AdView(context);

    AdSize adSize = selectAdSize(context);

    String adUnitId = null;
    // SMART_BANNER sizes use the b1 ad unit; every other size uses the b2 unit.
    if (adSize.equals(AdSize.SMART_BANNER))
      adUnitId = context.getString(R.string.ad_unit_id_b1);
    else
      adUnitId = context.getString(R.string.ad_unit_id_b2);

    adView.setAdUnitId(adUnitId);
    adView.setAdSize(adSize);

    return adView;
    }

  public static InterstitialAd createInterstitialAd(Context context, String adMobId)
    {
    if (interstitialDisabled)
      return null;

    InterstitialAd ad = new InterstitialAd(context);

    ad.setAdUnitId(adMobId);

    return ad;
    }

  private static void initializeMobileAds(final Context context)
    {
    // The flag is set before initialize is called, so later requests skip this step even while
    // initialization is still running.
    mobileAdsInitialized = true;

    final RequestConfiguration.Builder builder = new RequestConfiguration.Builder();

    MobileAds.setRequestConfiguration(builder.build());

    MobileAds.initialize(context, new OnInitializationCompleteListener()
      {
      @Override
      public void onInitializationComplete(InitializationStatus status)
        {
        AdsUtil.initMoPubSdk(context);

        }
      });
    }

  private static AdSize selectAdSize(Context context)
    {
    double random = Math.random();

    // About one call in three returns SMART_BANNER regardless of screen size.
    if (random > .666)
      return (AdSize.SMART_BANNER);

    final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
    int screenWidthDp = (int) (displayMetrics.widthPixels / displayMetrics.density);
    int screenHeightDp = (int) (displayMetrics.heightPixels / displayMetrics.density);

    // Sizes are compared in dp; for example a 411x731 dp screen is taller than 720 but narrower
    // than FULL_BANNER's 468 width, so it gets BANNER.
    if (screenHeightDp > 720)
      {
      if (screenWidthDp >= AdSize.LEADERBOARD.getWidth())
        return (AdSize.LEADERBOARD);
      else if (screenWidthDp >= AdSize.FULL_BANNER.getWidth())
        return (AdSize.FULL_BANNER);
      else
        return AdSize.BANNER;
      }
    else
      {
      if (screenHeightDp >= 400)
        return (AdSize.BANNER);
      else
        return (AdSize.SMART_BANNER);
      }
    }
  }
