/*
 * For each of the three callback labels, CallbackButtonOrderFactory.create returns an order whose
 * labels put the given label last, with the other two in a fixed arrangement. An empty label
 * matches none of them, so the factory returns null instead of an order.
 */
package com.ixvaza.android.keypad.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The keypad's three call buttons are reordered by the label that was pressed last. */
@RunWith(RobolectricTestRunner.class)
public class CallbackButtonOrderFactoryTest {

    @Test
    public void eachLabelGivesItsOrderAndAnyOtherNone() {
        // The activity is built but not set up, which is enough to pass in as the factory's
        // context.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        String call = "Call", sms = "SMS callback", internet = "Internet callback";

        assertArrayEquals(new String[] {internet, call, sms},
                CallbackButtonOrderFactory.create(activity, sms).getButtonLabels());
        assertArrayEquals(new String[] {sms, call, internet},
                CallbackButtonOrderFactory.create(activity, internet).getButtonLabels());
        assertArrayEquals(new String[] {sms, internet, call},
                CallbackButtonOrderFactory.create(activity, call).getButtonLabels());
        assertNull(CallbackButtonOrderFactory.create(activity, ""));
    }
}
