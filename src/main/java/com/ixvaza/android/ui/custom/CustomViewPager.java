/*
 * A ViewPager that passes horizontal drags over a HorizontalScrollView in a page to that view
 * instead of changing pages.
 */
package com.ixvaza.android.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View view, boolean checkV, int dx, int x, int y) {

        // Allow for scrolling horizontal scrollview
        if (view instanceof HorizontalScrollView) {
            return true;
        } else {
            return super.canScroll(view, checkV, dx, x, y);
        }
    }

}
