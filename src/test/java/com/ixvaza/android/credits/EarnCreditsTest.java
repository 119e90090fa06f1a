/*
 * Checks that each earn-credits screen reports neither an offer wall nor a rewarded video as
 * available, with both action buttons disabled. setUp starts a local WebApiServer and logs in
 * through StoreTestSupport before any screen opens, and tearDown stops that server. The shared
 * helper polls the status texts until they settle, then checks the buttons.
 */
package com.ixvaza.android.credits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.widget.Button;
import android.widget.TextView;

import com.ixvaza.android.R;
import com.ixvaza.android.credits.ui.EarnCreditsActivity;
import com.ixvaza.android.credits.ui.EarnCreditsVer2Activity;
import com.ixvaza.android.credits.ui.EarnCreditsVer3Activity;
import com.ixvaza.android.stickers.StoreTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import android.app.Activity;

import standin.webapi.WebApiServer;

/**
 * The three earn-credits screens open (the current one from the main menu) and, as no ad fills,
 * show that none is available.
 */
@RunWith(RobolectricTestRunner.class)
public class EarnCreditsTest {

    private WebApiServer server;
    private Application context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = StoreTestSupport.startAndLogIn(context, "earn@example.org", null);
    }

    @After
    public void tearDown() {
        StoreTestSupport.stop(server);
    }

    /**
     * Waits until each status text equals its not-available string from resources, then asserts
     * that the matching button is disabled. Each button is checked only after its wait, so the
     * screen has already filled in that status.
     */
    private void showsNoAdAvailable(final Activity activity) throws Exception {
        final String noOffers = context.getString(R.string.offer_wall_not_available);
        StoreTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return noOffers.equals(((TextView) activity.findViewById(R.id.offerWallStatusTextView)).getText().toString());
            }
        });
        assertFalse(((Button) activity.findViewById(R.id.offerWallLaunchButton)).isEnabled());
        {
            // The rewarded-video status and button are checked the same way as the offer wall, in
            // their own block.
            final String noVideo = context.getString(R.string.rewarded_video_not_available);
            StoreTestSupport.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return noVideo.equals(((TextView) activity.findViewById(R.id.rewardedVideoStatusTextView)).getText().toString());
                }
            });
            assertFalse(((Button) activity.findViewById(R.id.rewardedVideoWatchButton)).isEnabled());
        }
    }

    @Test
    public void earnCreditsScreensShowNoAdAvailable() throws Exception {
        // Only the version 3 screen is reached through the main menu action. The two older screens
        // are built directly with Robolectric.
        showsNoAdAvailable(StoreTestSupport.openFromMainMenu(R.id.action_earn_credits, EarnCreditsVer3Activity.class));
        showsNoAdAvailable(Robolectric.buildActivity(EarnCreditsVer2Activity.class).setup().get());
        showsNoAdAvailable(Robolectric.buildActivity(EarnCreditsActivity.class).setup().get());
    }
}
