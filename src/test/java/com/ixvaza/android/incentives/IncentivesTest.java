/*
 * Logs in through StoreTestSupport, opens IncentivesActivity from the main menu, and waits for the
 * monthly list to show three rows. It then switches the radio group to lifetime and waits for two
 * rows. Clicking the first lifetime row must start IncentiveDetailsActivity; the test builds that
 * activity from the captured intent and checks its description. The lists load asynchronously, so
 * readiness is polled through callables rather than asserted at once.
 */
package com.ixvaza.android.incentives;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixvaza.android.R;
import com.ixvaza.android.incentives.ui.IncentiveDetailsActivity;
import com.ixvaza.android.incentives.ui.IncentivesActivity;
import com.ixvaza.android.stickers.StoreTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import standin.webapi.WebApiServer;

/** Monthly and lifetime incentives (incentive_list) list, and one opens (incentive_info). */
@RunWith(RobolectricTestRunner.class)
public class IncentivesTest {

    private WebApiServer server;

    @Before
    public void setUp() throws Exception {
        server = StoreTestSupport.startAndLogIn(RuntimeEnvironment.getApplication(), "rewards@example.org", null);
    }

    @After
    public void tearDown() {
        StoreTestSupport.stop(server);
    }

    /**
     * Returns null until the tagged fragment is added and its view is created; callers treat null
     * as "not ready yet".
     */
    private static ListView list(IncentivesActivity activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return (fragment == null || fragment.getView() == null) ? null : (ListView) fragment.getView().findViewById(R.id.incentivesListView);
    }

    /**
     * Polled by waitFor. It is true only when the list exists, has an adapter, and that adapter
     * holds exactly count rows, so a partly loaded list keeps the wait going.
     */
    private static Callable<Boolean> rows(final IncentivesActivity activity, final String tag, final int count) {
        return new Callable<Boolean>() {
            public Boolean call() {
                ListView list = list(activity, tag);
                return list != null && list.getAdapter() != null && list.getAdapter().getCount() == count;
            }
        };
    }

    @Test
    public void monthlyAndLifetimeListAndOneOpens() throws Exception {
        final IncentivesActivity activity = StoreTestSupport.openFromMainMenu(R.id.action_incentives, IncentivesActivity.class);
        StoreTestSupport.waitFor(rows(activity, "monthly", 3));

        ((RadioGroup) activity.findViewById(R.id.incentivesRadioGroup)).check(R.id.lifetimeRadioButton);
        StoreTestSupport.waitFor(rows(activity, "lifetime", 2));

        ListView lifetime = list(activity, "lifetime");
        // Fires the list's item-click handling for position 0 as if the row had been tapped.
        shadowOf(lifetime).performItemClick(0);
        // The shadow records the started intent instead of launching it, so the test can check the
        // target class.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(IncentiveDetailsActivity.class.getName(), opened.getComponent().getClassName());

        // The details activity is built from the recorded intent, and setup runs it through
        // create, start and resume so its views are filled in.
        IncentiveDetailsActivity details = Robolectric.buildActivity(IncentiveDetailsActivity.class, opened).setup().get();
        assertEquals("Make your first call", ((TextView) details.findViewById(R.id.incentiveDescriptionTextView)).getText().toString());
    }
}
