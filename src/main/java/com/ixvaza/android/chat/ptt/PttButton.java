/*
 * Turns raw touches on the image into the press, move and release calls of the attached PttView. A
 * pressed flag makes sure moves and releases are passed on only for a press that passed the
 * permission check. The PttView and the listener are set after construction; while either is null,
 * its calls are skipped.
 */
package com.ixvaza.android.chat.ptt;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

/**
 * The push-to-talk button: pressing it starts the gesture of its {@link PttView}, sliding and
 * releasing are passed on to it. Without the microphone permission (and, below Android 10, the
 * storage permission) a press only asks the {@link PttButtonListener} to check permissions.
 */
public class PttButton extends AppCompatImageView implements View.OnTouchListener {

    private PttView mPttView;
    private PttButtonListener buttonListener;
    private boolean pressed;

    public PttButton(Context context) {
        this(context, null);
    }

    public PttButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The button listens to its own touches, so no outside listener is needed to drive the
        // PttView.
        setOnTouchListener(this);
    }

    public void setmPttView(PttView pttView) {
        this.mPttView = pttView;
    }

    public void setButtonListener(PttButtonListener listener) {
        this.buttonListener = listener;
    }

    private boolean hasPermissions() {
        final Context c = getContext();
        if (ContextCompat.checkSelfPermission(c, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        // From Android 10 (Q) the microphone permission is enough; below it WRITE_EXTERNAL_STORAGE
        // must also be granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(c, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A refused press still consumes the gesture, but pressed stays false, so the
                // moves and release that follow are ignored.
                if (!hasPermissions()) {
                    if (buttonListener != null) buttonListener.onPermissionCheck();
                    return true;
                }
                pressed = true;
                if (mPttView != null) mPttView.onActionDown(this, event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressed && mPttView != null) mPttView.onActionMove(this, event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressed && mPttView != null) mPttView.onActionUp(this);
                // A cancel from the parent ends the press like a release, so PttView still decides
                // between finished and too short.
                pressed = false;
                break;
            default:
        }
        // Returning true for every action keeps the rest of the gesture coming to this view.
        return true;
    }
}
