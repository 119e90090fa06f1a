/*
 * When paging is off, both touch hooks return false without calling ViewPager, so drags neither
 * page nor get intercepted from children. Paging starts enabled and can be toggled at any time.
 */
package com.ixvaza.android.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The ViewPager with the possibility to enable or disable swipes.
 */
public class SwitchableViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public SwitchableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Short-circuits, so ViewPager never sees the event while paging is off.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }
}
