/*
 * Checks the confirmation-code wait against a stored last-request time. A fresh store gives no
 * wait. Saving a request gives a wait of at most WAIT_MILLIS. A time older than the wait, or one
 * in the future, gives none. The tests move the stored time by writing that preference directly,
 * so nothing waits in real time.
 */
package com.ixvaza.android.throttle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A caller ID confirmation code may be requested again only after the wait has passed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfCodeThrottleTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private void setLastRequestTime(long time) {
        // commit() writes synchronously, so the very next getRemainingWaitTime call already sees
        // the new time.
        context.getSharedPreferences("dal_prefs", Context.MODE_PRIVATE).edit()
                .putLong("conf_code_last_request_time_key", time).commit();
    }

    @Test
    public void aRequestBlocksTheNextUntilTheWaitHasPassed() {
        assertEquals(0, ConfCodeThrottle.getRemainingWaitTime(context));

        ConfCodeThrottle.saveLastConfCodeRequestTime(context);
        long remaining = ConfCodeThrottle.getRemainingWaitTime(context);
        // The result is bounded rather than compared for equality, because a few milliseconds may
        // pass between saving and reading.
        assertTrue(remaining > 0 && remaining <= ConfCodeThrottle.WAIT_MILLIS);

        // WAIT_MILLIS + 1 ms ago is just past the end of the wait, so the remaining time must be
        // exactly 0.
        setLastRequestTime(System.currentTimeMillis() - ConfCodeThrottle.WAIT_MILLIS - 1);
        assertEquals(0, ConfCodeThrottle.getRemainingWaitTime(context));
    }

    @Test
    public void aRequestTimeInTheFutureDoesNotBlock() {
        // A stored time ten waits ahead of now must give 0, not a wait longer than WAIT_MILLIS.
        setLastRequestTime(System.currentTimeMillis() + 10 * ConfCodeThrottle.WAIT_MILLIS);
        assertEquals(0, ConfCodeThrottle.getRemainingWaitTime(context));
    }
}
