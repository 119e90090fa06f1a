package com.ixvaza.android.callinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ixvaza.android.R;
import com.ixvaza.android.callinfo.ui.CallInfoActivity;
import com.ixvaza.android.keypad.ui.CallOptionsOverlayActivity;
import com.ixvaza.android.stickers.StoreTestSupport;
import com.ixvaza.android.ui.CallTestSupport;
import com.ixvaza.android.ui.DalMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The keypad's call options show their help overlay, with the options open behind it, until
 * "do not show again", and open the call info pages, which page through all five.
 */
@RunWith(RobolectricTestRunner.class)
public class CallInfoCallTest {

    private CallTestSupport calls;

    @Before
    public void setUp() throws Exception {
        calls = CallTestSupport.start();
    }

    @After
    public void tearDown() {
        calls.stop();
    }

    @Test
    public void callOptionsShowTheOverlayUntilTurnedOffAndOpenTheCallInfoPages() throws Exception {
        ActivityController<DalMainActivity> controller = Robolectric.buildActivity(DalMainActivity.class).setup();
        DalMainActivity main = controller.get();
        // The first opening shows the overlay. Closing it with the cross leaves it on for the next
        // opening.
        closeOverlay(controller, R.id.closeCrossImageView);
        // The panel stays open behind the overlay, and a tap on Call closes it as it does without the overlay.
        shadowOf(Looper.getMainLooper()).idle(); // the panel is drawn
        assertTrue(main.findViewById(R.id.moreInfoButton).isShown());
        main.findViewById(R.id.callButton).performClick();
        // Call closes the options panel, so its more-info button is no longer shown.
        assertFalse(main.findViewById(R.id.moreInfoButton).isShown());

        // The cross did not turn the overlay off, so this opening shows it again.
        closeOverlay(controller, R.id.closeCrossImageView);
        // Its second option becomes the call button.
        shadowOf(Looper.getMainLooper()).idle(); // the panel is drawn
        String option = ((TextView) main.findViewById(R.id.callbackOptionButton2TextView)).getText().toString();
        main.findViewById(R.id.callbackOptionButton2).performClick();
        // Choosing the second option copies its label onto the call button.
        assertEquals(option, ((TextView) main.findViewById(R.id.callTextView)).getText().toString());

        // Do-not-show-again turns the overlay off for every later opening.
        closeOverlay(controller, R.id.doNotShowAgainTextView);
        main.findViewById(R.id.shimmerButton).performClick(); // closes the call options
        main.findViewById(R.id.shimmerButton).performClick(); // opens them again, now without the overlay
        // With the overlay off, opening the options starts no activity.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle(); // the panel is drawn
        main.findViewById(R.id.moreInfoButton).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(CallInfoActivity.class.getName(), started.getComponent().getClassName());

        CallInfoActivity info = Robolectric.buildActivity(CallInfoActivity.class, started).setup().get();
        ViewPager pager = info.findViewById(R.id.viewPager);
        assertEquals(5, pager.getAdapter().getCount());
        // Jumps to the last page, index 4 of 5, without animation. Its text exists only once the
        // pager has built that page, hence the wait.
        pager.setCurrentItem(4, false);
        final String lastPage = info.getString(R.string.call_info_page_5);
        StoreTestSupport.waitFor(() -> shows(pager, lastPage));
    }

    // Opens the call options, whose help overlay covers the main screen, and closes it with the given control.
    private static void closeOverlay(ActivityController<DalMainActivity> main, int control) {
        // The call options must be closed on entry, since this click opens them and the overlay.
        main.get().findViewById(R.id.shimmerButton).performClick();
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(CallOptionsOverlayActivity.class.getName(), started.getComponent().getClassName());
        // The main screen is paused and then resumed around the overlay, as it is when another
        // activity covers it and then finishes.
        main.pause();
        CallOptionsOverlayActivity overlay = Robolectric.buildActivity(CallOptionsOverlayActivity.class, started).setup().get();
        overlay.findViewById(control).performClick();
        // The chosen control must finish the overlay, or the resumed main screen would still be
        // covered.
        assertTrue(overlay.isFinishing());
        main.resume();
    }

    private static boolean shows(View view, String text) {
        // contentEquals compares characters only, so styled text still matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
