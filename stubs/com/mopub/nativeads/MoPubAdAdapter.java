// Stand-in for the MoPub SDK (com.mopub 5.13.1). The served SDK loads under Robolectric, but starting
// it contacts ads.mopub.com (m/gdpr_sync, m/open), and nothing may leave this machine: this stand-in
// starts at once and never fills (no native ad is ever placed).
package com.mopub.nativeads;

import android.app.Activity;
import android.database.DataSetObserver;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

/**
 * Stand-in for com.mopub.nativeads.MoPubAdAdapter: wraps the original adapter and would place ads
 * among its rows; as no ad ever fills, every row is the original adapter's.
 */
public class MoPubAdAdapter extends BaseAdapter {
    private final Adapter originalAdapter;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public MoPubAdAdapter(Activity activity, Adapter originalAdapter, MoPubNativeAdPositioning.MoPubServerPositioning positioning) {
        this.originalAdapter = originalAdapter;
        originalAdapter.registerDataSetObserver(observer);
    }

    /**
     * Ignored here. The real adapter adds the renderer's ad view type, so getViewTypeCount here
     * stays the original adapter's count.
     */
    public final void registerAdRenderer(MoPubStaticNativeAdRenderer renderer) {
    }

    public void loadAds(String adUnitId, RequestParameters requestParameters) {
        Log.i("MoPubStandIn", "native ads " + adUnitId + ": no fill");
    }

    public void destroy() {
        originalAdapter.unregisterDataSetObserver(observer);
    }

    @Override
    public int getCount() {
        return originalAdapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return originalAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return originalAdapter.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return originalAdapter.hasStableIds();
    }

    @Override
    public int getItemViewType(int position) {
        return originalAdapter.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return originalAdapter.getViewTypeCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return originalAdapter.getView(position, convertView, parent);
    }

    @Override
    public boolean isEmpty() {
        return originalAdapter.isEmpty();
    }
}
