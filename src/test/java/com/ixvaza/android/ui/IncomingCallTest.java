/*
 * Exercises incoming SIP calls through the simulated pjsua layer that CallTestSupport starts and
 * stops around each test. A call is injected with simulate_incoming_call, and ringingScreen builds
 * IncomingCallActivity from the full-screen intent of the service's foreground notification, the
 * same route the system would take. Call events arrive asynchronously, so every step waits for a
 * SipControl state before acting or asserting. The missed-call test then follows the missed-call
 * notification into DalMainActivity's call log and on to the call's details.
 */
package com.ixvaza.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixvaza.android.R;
import com.ixvaza.android.calllogs.ui.CallDetailsActivity;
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

import java.util.concurrent.atomic.AtomicReference;

/**
 * An incoming SIP call rings with its notification; the incoming call screen it opens accepts
 * the call (answered, in-call screen), and declines another (hung up with 603). A call
 * the caller gave up on leaves a notification that opens the Calls page, where it is listed as missed.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

    private CallTestSupport calls;

    @Before
    public void setUp() throws Exception {
        calls = CallTestSupport.start();
        // Microphone access is granted before any call so the call path runs without a permission
        // request in the way.
        shadowOf(calls.context).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        calls.stop();
    }

    @Test
    public void incomingCallIsAcceptedAndAnotherDeclined() throws Exception {
        // The main activity is set up before the call arrives and stays running while it rings.
        Robolectric.buildActivity(DalMainActivity.class).setup();

        // The string is a SIP From value, a quoted display name followed by the caller's URI.
        pjsua.simulate_incoming_call("\"Bob\" <sip:bob7@sip.ixvaza.test>");
        IncomingCallActivity screen = ringingScreen();
        screen.findViewById(R.id.acceptButton).performClick();
        calls.waitForState(SipControl.State.INV_CONFIRMED);
        Intent started = shadowOf(calls.context).getNextStartedActivity();
        // Other activities may be started around the answer, so intents are skipped until the
        // in-call screen's intent turns up.
        while (!ActiveCallActivity.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(calls.context).getNextStartedActivity();
        }
        // The first call is hung up and fully disconnected before the second arrives, so the two
        // calls do not overlap.
        calls.binder.hangUp();
        calls.waitForState(SipControl.State.INV_DISCONNECTED);

        // The returned call id is kept to read the call's final status after declining.
        final int second = pjsua.simulate_incoming_call("\"Dan\" <sip:dan3@sip.ixvaza.test>");
        ringingScreen().findViewById(R.id.declineButton).performClick();
        calls.waitForState(SipControl.State.INV_DISCONNECTED);
        pjsua_call_info info = new pjsua_call_info();
        pjsua.call_get_info(second, info);
        // PJSIP_SC_DECLINE is SIP status 603, the code a decline sends.
        assertEquals(pjsip_status_code.PJSIP_SC_DECLINE, info.getLast_status());
    }

    @Test
    public void missedCallNotificationOpensTheCallsPageThatListsTheCallAsMissed() throws Exception {
        Robolectric.buildActivity(DalMainActivity.class).setup();
        int callId = pjsua.simulate_incoming_call("\"Eve\" <sip:eve9@sip.ixvaza.test>");
        // Waiting for the ringing state before the caller hangs up makes the call an unanswered
        // incoming call rather than one that never arrived.
        calls.waitForState(SipControl.State.INCOMING_CALL);
        pjsua.simulate_remote_hangup(callId);
        calls.waitForState(SipControl.State.INV_DISCONNECTED);

        final NotificationManager nm = (NotificationManager) calls.context.getSystemService(Context.NOTIFICATION_SERVICE);
        final AtomicReference<Notification> missed = new AtomicReference<>();
        // Polls every posted notification for one whose text is "Missed call"; if several match,
        // the last one seen is kept.
        StoreTestSupport.waitFor(() -> {
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                if ("Missed call".equals(String.valueOf(n.extras.getCharSequence("android.text")))) missed.set(n);
            }
            return missed.get() != null;
        });
        // Starting main with the notification's saved content intent reproduces tapping the
        // notification.
        DalMainActivity main = Robolectric.buildActivity(DalMainActivity.class,
                shadowOf(missed.get().contentIntent).getSavedIntent()).setup().get();
        final ListView list = CallTestSupport.fetchCallLog(main);
        // At least two rows are needed, a date header and the missed call.
        StoreTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);

        int row = 0;
        while (!list.getAdapter().isEnabled(row)) row++;
        View call = list.getAdapter().getView(row, null, list);
        assertEquals(R.drawable.call_missed,
                shadowOf(((ImageView) call.findViewById(R.id.callTypeImageView)).getDrawable()).getCreatedFromResId());
        list.performItemClick(call, row, list.getAdapter().getItemId(row));
        CallDetailsActivity details = AppFlow.followTo(CallDetailsActivity.class);
        String rows = AppFlow.listText(details.findViewById(R.id.callDetailsListView));
        // The rows' text is passed as the failure message so a failing run shows what was listed.
        assertTrue(rows, rows.contains(details.getString(R.string.call_term_class_no_answer)));
    }

    // The ringing notification's full-screen intent opens the incoming call screen.
    private IncomingCallActivity ringingScreen() throws Exception {
        // Waits for ringing, then polls until the foreground notification exists and carries a
        // full-screen intent.
        calls.waitForState(SipControl.State.INCOMING_CALL);
        StoreTestSupport.waitFor(() -> shadowOf(calls.service.get()).getLastForegroundNotification() != null
                && shadowOf(calls.service.get()).getLastForegroundNotification().fullScreenIntent != null);
        Notification ringing = shadowOf(calls.service.get()).getLastForegroundNotification();
        Intent intent = shadowOf(ringing.fullScreenIntent).getSavedIntent();
        assertNotNull(intent);
        assertEquals(IncomingCallActivity.class.getName(), intent.getComponent().getClassName());
        // Builds the screen from that intent, as launching it from the notification would.
        return Robolectric.buildActivity(IncomingCallActivity.class, intent).setup().get();
    }
}
