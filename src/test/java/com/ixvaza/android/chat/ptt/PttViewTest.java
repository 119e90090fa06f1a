/*
 * Wires a PttButton to a PttView with a cancel bound of 30 and short presses not allowed, then
 * replays touch gestures on the button and records each listener callback, in order, in events.
 * Tests compare the whole string, so both which callbacks ran and their order are checked. The
 * shadow system clock is advanced between events to set how long a press lasts.
 */
package com.ixvaza.android.chat.ptt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The push-to-talk gesture as DalChatActivity wires it: pressing the button starts, releasing
 * after a second finishes, releasing sooner is too short, sliding left cancels, and a press
 * without the microphone permission only asks for it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PttViewTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private PttButton button;
    private PttView view;
    /**
     * Each callback appends one token ending in ';', such as "finish 1500;" for a hold of 1500 ms.
     */
    private final StringBuilder events = new StringBuilder();

    @Before
    public void wireUp() {
        button = new PttButton(context);
        view = new PttView(context);
        button.setmPttView(view);
        button.setButtonListener(new PttButtonListener() {
            @Override
            public void onPermissionCheck() {
                events.append("permission;");
            }
        });
        view.setmCancelBounds(30);
        // With short presses disallowed, a release that comes too early reports onLessThanSecond
        // instead of onFinish.
        view.setmLessThanSecondAllowed(false);
        view.setPttViewListener(new PttViewListener() {
            @Override
            public void onStart() {
                events.append("start;");
            }

            @Override
            public void onCancel() {
                events.append("cancel;");
            }

            @Override
            public void onFinish(long time) {
                events.append("finish ").append(time).append(';');
            }

            @Override
            public void onLessThanSecond() {
                events.append("short;");
            }
        });
    }

    private void grant() {
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void touch(int action, float x) {
        // Both times come from SystemClock, which ShadowSystemClock.advanceBy moves, so the gap
        // between down and up is the press length.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, 10f, 0);
        button.dispatchTouchEvent(event);
        // The event is recycled after dispatch because MotionEvent.obtain takes it from a pool.
        event.recycle();
    }

    @Test
    public void holdingForOneAndAHalfSecondsFinishesTheRecording() {
        grant();
        touch(MotionEvent.ACTION_DOWN, 500f);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        touch(MotionEvent.ACTION_UP, 500f);

        // A 1500 ms hold passes the one-second minimum and is reported with that elapsed time.
        assertEquals("start;finish 1500;", events.toString());
    }

    @Test
    public void releasingWithinASecondIsTooShort() {
        grant();
        touch(MotionEvent.ACTION_DOWN, 500f);
        ShadowSystemClock.advanceBy(Duration.ofMillis(400));
        touch(MotionEvent.ACTION_UP, 500f);

        assertEquals("start;short;", events.toString());
    }

    @Test
    public void slidingLeftPastTheHintCancelsAndTheReleaseIsIgnored() {
        grant();
        touch(MotionEvent.ACTION_DOWN, 500f);
        // A 10 px slide left to 490 does not cancel; the slide to 100, 400 px from the press,
        // does, and the later release adds no finish.
        touch(MotionEvent.ACTION_MOVE, 490f);
        touch(MotionEvent.ACTION_MOVE, 100f);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        touch(MotionEvent.ACTION_UP, 100f);

        assertEquals("start;cancel;", events.toString());
    }

    @Test
    public void pressWithoutMicrophonePermissionOnlyAsksForIt() {
        // Without a grant, the press only triggers onPermissionCheck, and neither start nor finish
        // follows.
        touch(MotionEvent.ACTION_DOWN, 500f);
        touch(MotionEvent.ACTION_UP, 500f);

        assertEquals("permission;", events.toString());
    }
}
