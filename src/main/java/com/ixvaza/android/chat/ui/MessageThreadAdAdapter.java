/*
 * Inserts native ads into the message-thread list by wrapping a MsgThreadsAdapter in a
 * MoPubAdAdapter. create builds the wrapped adapter, the server-side ad positioning and a static
 * renderer bound to the ad row layout. refresh loads ads at once if the MoPub SDK is already
 * initialized; otherwise it waits for a local "MOPUB_SDK_INITIALIZED" broadcast and then loads
 * them. Cursor calls are passed through to the wrapped adapter, and destroy drops any pending
 * broadcast receiver before tearing down the ad adapter.
 */
package com.ixvaza.android.chat.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.R;
import com.ixvaza.android.util.AdsUtil;
import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;

import java.util.EnumSet;

public class MessageThreadAdAdapter extends MoPubAdAdapter implements ThreadsCursorAdapter {
    private Activity activity;
    private MsgThreadsAdapter cursorAdapter;
    /**
     * Assets asked for in every ad request; they match the icon, title and text views bound in
     * create.
     */
    private static final EnumSet<RequestParameters.NativeAdAsset> REQUIRED_ASSETS = EnumSet.of(
            RequestParameters.NativeAdAsset.TITLE,
            RequestParameters.NativeAdAsset.TEXT,
            RequestParameters.NativeAdAsset.ICON_IMAGE
    );
    /**
     * Set only while a refresh is waiting for SDK initialization, and reset to null once it is
     * unregistered.
     */
    private BroadcastReceiver sdkInitReceiver;

    public MessageThreadAdAdapter(Activity activity, MsgThreadsAdapter wrappedCursorAdapter, MoPubNativeAdPositioning.MoPubServerPositioning adPositioning) {
        super(activity, wrappedCursorAdapter, adPositioning);

        cursorAdapter = wrappedCursorAdapter;
        this.activity = activity;
    }

    private void loadNativeAds() {
        loadAds("YOUR_NATIVE_AD_UNIT_ID", new RequestParameters.Builder().desiredAssets(REQUIRED_ASSETS).build());
    }

    public static MessageThreadAdAdapter create(Activity activity, Cursor cursor) {
        // Maps each ad field to a view in the ad row layout, so each of these ids must exist in
        // msg_threads_native_ad_row.
        final ViewBinder viewBinder = new ViewBinder.Builder(R.layout.msg_threads_native_ad_row)
                .iconImageId(R.id.native_ad_icon_image)
                .titleId(R.id.native_ad_title)
                .textId(R.id.native_ad_text)
                .privacyInformationIconImageId(R.id.native_ad_privacy_information_icon_image)
                .build();

        final MoPubNativeAdPositioning.MoPubServerPositioning moPubServerPositioning =
                MoPubNativeAdPositioning.serverPositioning();

        // Kept in a field as well as passed to super, so that changeCursor and getCursor can reach
        // the thread adapter directly.
        MsgThreadsAdapter cursorAdapter = new MsgThreadsAdapter(activity, cursor);

        final MessageThreadAdAdapter moPubAdAdapter = new MessageThreadAdAdapter(
                activity, cursorAdapter, moPubServerPositioning);

        MoPubStaticNativeAdRenderer staticNativeAdRenderer = new MoPubStaticNativeAdRenderer(viewBinder);
        moPubAdAdapter.registerAdRenderer(staticNativeAdRenderer);

        return moPubAdAdapter;
    }

    /**
     * Setting the field to null makes later calls do nothing, so onReceive and destroy can both
     * call this without unregistering twice.
     */
    private void unregisterSdkReceiver() {
        if (sdkInitReceiver != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(sdkInitReceiver);

            sdkInitReceiver = null;
        }
    }

    @Override
    public void refresh() {
        if (AdsUtil.isMoPubSdkInitialized()) {
            loadNativeAds();
        } else {
            // Wait for the SDK before loading ads
            unregisterSdkReceiver();
            sdkInitReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (DalApplication.DEBUG) {
                        String message = Thread.currentThread()
                                + " intent action: " + intent.getAction();
                    }

                    // Loads once, then unregisters, so a later broadcast does not trigger another
                    // load.
                    loadNativeAds();

                    unregisterSdkReceiver();
                }
            };

            final IntentFilter filter = new IntentFilter();
            filter.addAction("MOPUB_SDK_INITIALIZED");

            // If refresh is called again before the SDK is ready, the earlier receiver is
            // unregistered above before this one is registered.
            LocalBroadcastManager.getInstance(activity).registerReceiver(sdkInitReceiver, filter);
        }
    }

    @Override
    public void changeCursor(Cursor cursor) {
        // Only the wrapped thread adapter's cursor is swapped; the ad adapter itself is not
        // rebuilt.
        cursorAdapter.changeCursor(cursor);
    }

    @Override
    public void destroy() {
        // Unregistering first keeps a late SDK broadcast from loading ads into an adapter that has
        // been destroyed.
        unregisterSdkReceiver();

        super.destroy();
    }

    @Override
    public Cursor getCursor() {
        return cursorAdapter.getCursor();
    }
}
