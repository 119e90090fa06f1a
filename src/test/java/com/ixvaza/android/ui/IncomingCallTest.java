package com.ixvaza.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;

import com.ixvaza.android.R;
import com.ixvaza.android.sip.SipControl;
import com.ixvaza.android.stickers.StoreTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.pjsip_status_code;
import org.pjsip.pjsua.pjsua;
import org.pjsip.pjsua.pjsua_call_info;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * C4: an incoming SIP call rings with its notification; the incoming call screen it opens accepts
 * the call (answered, in-call screen), and declines another (hung up with 603).
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

    private CallTestSupport calls;

    @Before
    public void setUp() throws Exception {
        calls = CallTestSupport.start();
        shadowOf(calls.context).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        calls.stop();
    }

    @Test
    public void incomingCallIsAcceptedAndAnotherDeclined() throws Exception {
        Robolectric.buildActivity(DalMainActivity.class).setup();

        pjsua.simulate_incoming_call("\"Bob\" <sip:bob7@sip.ixvaza.test>");
        IncomingCallActivity screen = ringingScreen();
        screen.findViewById(R.id.acceptButton).performClick();
        calls.waitForState(SipControl.State.INV_CONFIRMED);
        Intent started = shadowOf(calls.context).getNextStartedActivity();
        while (!ActiveCallActivity.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(calls.context).getNextStartedActivity();
        }
        calls.binder.hangUp();
        calls.waitForState(SipControl.State.INV_DISCONNECTED);

        final int second = pjsua.simulate_incoming_call("\"Dan\" <sip:dan3@sip.ixvaza.test>");
        ringingScreen().findViewById(R.id.declineButton).performClick();
        calls.waitForState(SipControl.State.INV_DISCONNECTED);
        pjsua_call_info info = new pjsua_call_info();
        pjsua.call_get_info(second, info);
        assertEquals(pjsip_status_code.PJSIP_SC_DECLINE, info.getLast_status());
    }

    // The ringing notification's full-screen intent opens the incoming call screen.
    private IncomingCallActivity ringingScreen() throws Exception {
        calls.waitForState(SipControl.State.INCOMING_CALL);
        StoreTestSupport.waitFor(() -> shadowOf(calls.service.get()).getLastForegroundNotification() != null
                && shadowOf(calls.service.get()).getLastForegroundNotification().fullScreenIntent != null);
        Notification ringing = shadowOf(calls.service.get()).getLastForegroundNotification();
        Intent intent = shadowOf(ringing.fullScreenIntent).getSavedIntent();
        assertNotNull(intent);
        assertEquals(IncomingCallActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(IncomingCallActivity.class, intent).setup().get();
    }
}
