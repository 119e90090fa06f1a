/*
 * Arms the feedback ticker and adds one tick so the prompt is due. It then shows
 * RateAppDialogFragment in a bare AppCompatActivity and presses its rate button. The test checks
 * that a store view intent was started and that the prompt is no longer due.
 */
package com.ixvaza.android.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.ixvaza.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Once the ticker reaches the threshold the rate prompt is due; rating opens the store and ends prompting. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RateAppPromptTest {

    @Test
    public void duePromptShowsAndRatingOpensTheStore() {
        Application context = RuntimeEnvironment.getApplication();
        // AppCompat views need an AppCompat theme, and the plain Application set by @Config has
        // none of its own.
        context.setTheme(R.style.AppTheme);
        // The prompt is made due first, so the final check shows that rating turned it off, not
        // that it was never on.
        FeedbackTicker.armFeedbackPrompt(context);
        FeedbackTicker.incrementTicker(context);
        assertTrue(FeedbackTicker.shouldShowRateDialog(context));

        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        new RateAppDialogFragment().show(activity.getSupportFragmentManager(), "rate-app-dialog");
        // show commits its fragment transaction asynchronously. Idling the main looper runs that
        // commit, so the fragment and its view exist before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        RateAppDialogFragment shown = (RateAppDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("rate-app-dialog");
        shown.getView().findViewById(R.id.rateAppButton).performClick();

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Only the scheme and path prefix are checked, which leaves the package ID free.
        assertTrue(store.getDataString().startsWith("market://details?id="));
        assertFalse(FeedbackTicker.shouldShowRateDialog(context));
    }
}
