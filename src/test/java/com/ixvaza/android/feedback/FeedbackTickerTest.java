package com.ixvaza.android.feedback;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rate prompt is due at 50 ticks, counted at most once in 5 minutes, and not once declined. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FeedbackTickerTest {

    @Test
    public void promptIsDueAtFiftyTicksUnlessDeclined() {
        Application context = RuntimeEnvironment.getApplication();
        // Starting at 48, one arm and one tick reach exactly 50.
        FeedbackTicker.setTicker(context, 48);
        FeedbackTicker.armFeedbackPrompt(context);   // 49, and the next tick counts
        assertFalse(FeedbackTicker.shouldShowRateDialog(context));

        // 49 becomes 50, the threshold.
        FeedbackTicker.incrementTicker(context);
        assertTrue(FeedbackTicker.shouldShowRateDialog(context));

        // "Later" sets the count back, and a tick within 5 minutes does not count.
        FeedbackTicker.resetTicker(context);
        // Right after a counted tick, this one falls inside the 5 minutes and the count stays at
        // 49.
        FeedbackTicker.setTicker(context, 49);
        FeedbackTicker.incrementTicker(context);
        assertFalse(FeedbackTicker.shouldShowRateDialog(context));

        // "No": prompting is off even past the threshold.
        FeedbackTicker.setTicker(context, 60);
        FeedbackTicker.setPromptingEnabled(context, false);
        assertFalse(FeedbackTicker.shouldShowRateDialog(context));
    }
}
