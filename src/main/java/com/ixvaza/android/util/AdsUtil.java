package com.ixvaza.android.util;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvaza.android.R;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;

/**
 * Starts the MoPub SDK (after Google Mobile Ads, see AdHelper) and tells waiting ad adapters by the
 * local broadcast MOPUB_SDK_INITIALIZED once it is ready.
 */
public class AdsUtil {

    private static boolean moPubInitStarted = false;

    public static boolean isMoPubSdkInitialized() {
        return MoPub.isSdkInitialized();
    }

    public static void initMoPubSdk(final Context context) {
        if (moPubInitStarted) {
            return;
        }
        moPubInitStarted = true;

        final Context appContext = context.getApplicationContext();
        SdkConfiguration sdkConfiguration =
                new SdkConfiguration.Builder(context.getString(R.string.mopub_ad_unit_id)).build();

        MoPub.initializeSdk(appContext, sdkConfiguration, new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("MOPUB_SDK_INITIALIZED"));
            }
        });
    }
}
