package com.ixvaza.android.chat.ptt;

/**
 * Gesture outcome of a {@link PttView}: a press started, was slid off to cancel, was released
 * after <code>time</code> milliseconds, or was released too soon.
 */
public interface PttViewListener {
    void onStart();

    void onCancel();

    /**
     * time is in milliseconds from press to release. It is at least 1000 unless releases under a
     * second are allowed.
     */
    void onFinish(long time);

    void onLessThanSecond();
}
