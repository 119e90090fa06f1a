/*
 * A ListView that acts as a nested-scrolling child, offering mostly vertical drags to a
 * nested-scrolling parent before scrolling itself. Both touch hooks track the active pointer and
 * the last touch point, start a vertical nested scroll on down, and stop it on up or cancel. On a
 * move, onTouchEvent sends the delta through dispatchNestedPreScroll. If the parent takes it, the
 * event is consumed and the parent's window shift is added to nestedOffsets, which is applied to
 * later events. The other NestedScrollingChild methods delegate to NestedScrollingChildHelper.
 */
package com.ixvaza.android.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.core.view.MotionEventCompat;
import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;

public class NestedScrollingListView extends ListView implements NestedScrollingChild {

    /**
     * Angle of the vector from point 2 to point 1 in degrees, in -180..180; e.g. from (100,60) to
     * (100,100) gives atan2(40, 0) = 90.
     */
    private float angleBetween(float x1, float y1, float x2, float y2) {
        return (float) Math.toDegrees(Math.atan2(y1 - y2, x1 - x2));
    }

    /**
     * Pointer whose coordinates drive move deltas; replaced on each down and secondary pointer
     * down.
     */
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;
    /**
     * Reference point for deltas, rounded to the nearest pixel by adding 0.5 before truncating.
     */
    private int lastTouchX, lastTouchY;
    /**
     * Filled by the helper during dispatchNestedPreScroll with the view's window shift and the
     * parent's consumed amount.
     */
    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];
    /**
     * Total window shift from parent pre-scrolls since the last down, added to each event so
     * coordinates follow the moved view.
     */
    private final int[] nestedOffsets = new int[2];
    private final NestedScrollingChildHelper childHelper;

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Applied before any coordinate is read, so every case works in offset-corrected
        // coordinates.
        event.offsetLocation(nestedOffsets[0], nestedOffsets[1]);
        final int action = MotionEventCompat.getActionMasked(event);
        final int pointerIndex = MotionEventCompat.getActionIndex(event);
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                activePointerId = MotionEventCompat.getPointerId(event, 0);
                lastTouchX = (int)(event.getX() + 0.5f);
                lastTouchY = (int)(event.getY() + 0.5f);
                nestedOffsets[0]= nestedOffsets[1]= 0;
                event.offsetLocation(nestedOffsets[0], nestedOffsets[1]);
                // The helper looks up the view tree for a parent that accepts vertical nested
                // scrolling.
                startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                break;
            }
            // The new pointer takes over tracking, and its position becomes the reference so the
            // delta does not jump.
            case MotionEvent.ACTION_POINTER_DOWN: {
                activePointerId = MotionEventCompat.getPointerId(event, pointerIndex);
                lastTouchX = (int)(MotionEventCompat.getX(event, pointerIndex)
                        + 0.5f);
                lastTouchY = (int)(MotionEventCompat.getY(event, pointerIndex)
                        + 0.5f);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                final int index = MotionEventCompat.findPointerIndex(event, activePointerId);
                // The active pointer is missing from this event, so it is logged and the event is
                // rejected.
                if (index < 0) {
                    Log.e("NestedScrollingListView", "Error processing scroll; pointer index for id "
                            + activePointerId + " not found. Did any MotionEvents get skipped?");
                    return false;
                }
                final int x = (int) (MotionEventCompat.getX(event, index) + 0.5f);
                final int y = (int) (MotionEventCompat.getY(event, index) + 0.5f);
                // Previous minus current, so the deltas are positive when the finger moves left or
                // up.
                int dx = lastTouchX - x;
                int dy = lastTouchY - y;
                // An absolute angle strictly between 45 and 135 means the vertical part is larger;
                // e.g. (100,100) to (130,90) gives about 161.6, so the move is treated as
                // horizontal and passed to ListView. The reference point is only moved when the
                // parent consumes.
                float angle = Math.abs(angleBetween(lastTouchX, lastTouchY,x, y ));
                if (angle <= 45 || angle >= 135) {
                    break;
                }
                // True when a parent consumed part of the delta; the reference point is then
                // shifted by the window offset so the next delta is measured in the view's new
                // position, and returning true keeps ListView from also scrolling.
                if (dispatchNestedPreScroll(dx, dy, scrollConsumed, scrollOffset)) {
                    event.offsetLocation(scrollOffset[0], scrollOffset[1]);
                    nestedOffsets[0] += scrollOffset[0];
                    nestedOffsets[1] += scrollOffset[1];
                    lastTouchX = (x - scrollOffset[0]);
                    lastTouchY = (y - scrollOffset[1]);
                    return true;
                }
                break;
            }

            // Ends the nested scroll so the parent stops tracking this gesture.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                stopNestedScroll();
                break;
            }
        }
        // Everything not consumed above gets normal ListView scrolling and click handling.
        return super.onTouchEvent(event);
    }

    public NestedScrollingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Created before setNestedScrollingEnabled, which delegates to the helper.
        childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean startNestedScroll(int axis) {
        return childHelper.startNestedScroll(axis);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Lets the helper end any nested scroll still running when the view leaves the window.
        childHelper.onDetachedFromWindow();
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Mirrors the down, pointer-down and up handling of onTouchEvent so tracking starts even
        // when a child takes the down event; moves are left to ListView.
        final int action = MotionEventCompat.getActionMasked(ev);
        final int pointerIndex = MotionEventCompat.getActionIndex(ev);
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                activePointerId = MotionEventCompat.getPointerId(ev, 0);
                lastTouchX = (int)(ev.getX() + 0.5f);
                lastTouchY = (int)(ev.getY() + 0.5f);
                // Unlike onTouchEvent, the event itself is not offset here.
                nestedOffsets[0]= nestedOffsets[1]= 0;
                startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                activePointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
                lastTouchX = (int)(MotionEventCompat.getX(ev, pointerIndex)
                        + 0.5f);
                lastTouchY = (int)(MotionEventCompat.getY(ev, pointerIndex)
                        + 0.5f);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                stopNestedScroll();
                break;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void onStopNestedScroll(View target) {
        childHelper.onStopNestedScroll(target);
    }
}
