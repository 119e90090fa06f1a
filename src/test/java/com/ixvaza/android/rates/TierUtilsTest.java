/*
 * Sets four bounds in unsorted order and checks that each bound is the inclusive upper limit of
 * its tier: 2 gives T0, 3 gives T1, 10 gives T2, 20 gives T3, and 21, above the last bound, gives
 * TX. A list of only three bounds is then passed, and the earlier bounds stay in force.
 */
package com.ixvaza.android.rates;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

/** The tier a rate falls in: bounds are inclusive, sorted, and kept for the next start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TierUtilsTest {

    @Test
    public void boundsAreSortedInclusiveAndKept() {
        Application context = RuntimeEnvironment.getApplication();
        // Given as 20, 2, 10, 5, the bounds are used in the order 2, 5, 10, 20.
        TierUtils.setTiers(context, new ArrayList<>(Arrays.asList(20, 2, 10, 5)));
        assertEquals(TierUtils.Tier.T0, TierUtils.getTier(context, 2));
        assertEquals(TierUtils.Tier.T1, TierUtils.getTier(context, 3));
        assertEquals(TierUtils.Tier.T2, TierUtils.getTier(context, 10));
        assertEquals(TierUtils.Tier.T3, TierUtils.getTier(context, 20));
        assertEquals(TierUtils.Tier.TX, TierUtils.getTier(context, 21));

        // Too few bounds are ignored.
        TierUtils.setTiers(context, new ArrayList<>(Arrays.asList(1, 2, 3)));
        // Under bounds 1, 2, 3 a rate of 3 would be T2, so T1 here shows the earlier bounds are
        // still used.
        assertEquals(TierUtils.Tier.T1, TierUtils.getTier(context, 3));
    }
}
