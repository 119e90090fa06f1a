/*
 * Moves with the calls PttButton passes on. onActionDown saves the button's x, the finger's raw x
 * and the start time, shows the strip and starts the chronometer. onActionMove drags the button
 * left with the finger, and onActionUp measures how long the press lasted. Once a slide crosses
 * the cancel line, the canceled flag makes the remaining moves and the release do nothing until
 * the next press. reset stops the timer, puts the button back and hides the strip; it runs before
 * every listener call except onStart.
 */
package com.ixvaza.android.chat.ptt;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvaza.android.R;

/**
 * The strip shown while a push-to-talk message is recorded: a small microphone, the elapsed time
 * and the slide-to-cancel hint. It follows the gesture of its {@link PttButton}: sliding the
 * button left past the hint by the cancel bounds cancels, releasing finishes; a release within
 * the first second counts as too short unless allowed.
 */
public class PttView extends LinearLayout {

    private final ImageView smallMic;
    private final Chronometer counterTime;
    private final TextView slideToCancel;

    private PttViewListener pttViewListener;
    /**
     * Held in pixels; it starts at 8 dp, and the setter converts its dp argument.
     */
    private float mCancelBoundsPx;
    private boolean mLessThanSecondAllowed;

    private long startTime;
    private float initialButtonX;
    private float downRawX;
    private boolean canceled;

    public PttView(Context context) {
        this(context, null);
    }

    public PttView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // The children are built in code: the mic, the chronometer, then the hint, which takes the
        // remaining width by weight 1.
        setGravity(Gravity.CENTER_VERTICAL);

        smallMic = new ImageView(context);
        smallMic.setImageResource(R.drawable.ic_ptt_mic_small);
        addView(smallMic, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        counterTime = new Chronometer(context);
        counterTime.setPadding(dp(8), 0, dp(8), 0);
        addView(counterTime, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        slideToCancel = new TextView(context);
        slideToCancel.setText(R.string.ptt_slide_to_cancel);
        slideToCancel.setGravity(Gravity.CENTER);
        addView(slideToCancel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        mCancelBoundsPx = dp(8);
        // The strip stays hidden until a press starts.
        setVisibility(View.GONE);
    }

    private int dp(float value) {
        // Converts dp to pixels, dropping the fraction: 8 dp at density 2.0 gives 16 px, and at
        // 1.5 gives 12 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setPttViewListener(PttViewListener listener) {
        this.pttViewListener = listener;
    }

    /**
     * @param cancelBounds how far, in dp, the button must be slid past the start of the hint.
     */
    public void setmCancelBounds(float cancelBounds) {
        this.mCancelBoundsPx = dp(cancelBounds);
    }

    public void setSmallMicColor(int color) {
        smallMic.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public void setmLessThanSecondAllowed(boolean allowed) {
        this.mLessThanSecondAllowed = allowed;
    }

    public void setSlideToCancelText(String text) {
        slideToCancel.setText(text);
    }

    void onActionDown(PttButton button, MotionEvent event) {
        canceled = false;
        initialButtonX = button.getX();
        downRawX = event.getRawX();
        // The same elapsedRealtime value is the chronometer base and the start for the length in
        // onActionUp, so the time shown and the time reported use one clock.
        startTime = SystemClock.elapsedRealtime();
        setVisibility(View.VISIBLE);
        counterTime.setBase(startTime);
        counterTime.start();
        if (pttViewListener != null) pttViewListener.onStart();
    }

    void onActionMove(PttButton button, MotionEvent event) {
        if (canceled) {
            return;
        }
        // Screen (raw) x is used so that moving the button itself doesn't change the finger's
        // offset.
        final float dx = event.getRawX() - downRawX;
        // Moves right of the starting point snap the button back; it can only be dragged left.
        if (dx >= 0) {
            button.setX(initialButtonX);
            return;
        }
        button.setX(initialButtonX + dx);
        // Slid left past the start of the hint by the cancel bounds
        if (initialButtonX + dx <= getX() + slideToCancel.getLeft() - mCancelBoundsPx) {
            canceled = true;
            reset(button);
            if (pttViewListener != null) pttViewListener.onCancel();
        }
    }

    void onActionUp(PttButton button) {
        if (canceled) {
            return;
        }
        final long time = SystemClock.elapsedRealtime() - startTime;
        reset(button);
        // A release after 800 ms gives onLessThanSecond unless short presses are allowed; one
        // after exactly 1000 ms gives onFinish(1000).
        if (time < 1000 && !mLessThanSecondAllowed) {
            if (pttViewListener != null) pttViewListener.onLessThanSecond();
        } else {
            if (pttViewListener != null) pttViewListener.onFinish(time);
        }
    }

    private void reset(PttButton button) {
        counterTime.stop();
        button.setX(initialButtonX);
        setVisibility(View.GONE);
    }
}
