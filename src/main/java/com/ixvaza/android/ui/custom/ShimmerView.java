/*
 * Inflates shimmer_view into itself when built from XML; inflate with an attaching root returns
 * that root, so shimmerLayout refers to this view.
 */
package com.ixvaza.android.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixvaza.android.R;

public class ShimmerView extends RelativeLayout {

    private View shimmerLayout;

    public ShimmerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shimmerLayout = LayoutInflater.from(context).inflate(R.layout.shimmer_view, this);
    }

    public void stopShimmer() {
        // No-op.
    }

    public void startShimmer() {
        // No-op.
    }
}
