/*
 * Exercises DalService's call actions against the pjsua Java binding. Each test starts a call,
 * either by simulating an incoming one or through the binder, and waits for SipControl to report
 * the matching state. It then acts and reads pjsua's own call info to check the result. setUp
 * takes the application context and the LocalBinder from CallTestSupport.start, and tearDown stops
 * it. Every test drives its call to INV_DISCONNECTED before returning, so no call is left for the
 * next test on the shared SIP stack.
 */
package com.ixvaza.android.sip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import com.ixvaza.android.calls.CallLauncher;
import com.ixvaza.android.stickers.StoreTestSupport;
import com.ixvaza.android.ui.ActiveCallActivity;
import com.ixvaza.android.ui.CallTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.pjsip_inv_state;
import org.pjsip.pjsua.pjsip_status_code;
import org.pjsip.pjsua.pjsua;
import org.pjsip.pjsua.pjsua_call_info;
import org.pjsip.pjsua.pjsua_call_media_status;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;


/**
 * DalService's call actions, each reaching pjsua (the stand-in) through SipControl: answering an
 * incoming call (CallLauncher.showCall -> releaseSipLine), declining it (dismissCall -> endCall), ending a call, holding, toggling hold (a muted
 * microphone stays muted), and placing a P2P call from the binder.
 */
@RunWith(RobolectricTestRunner.class)
public class DalServiceTest {

    /**
     * Started once per test; the context and binder below are taken from it.
     */
    private CallTestSupport calls;
    private Application context;
    private DalService.LocalBinder binder;

    @Before
    public void setUp() throws Exception {
        // The tests act on the service CallTestSupport started, so the context and binder must
        // come from the same instance.
        calls = CallTestSupport.start();
        context = calls.context;
        binder = calls.binder;
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so what start set up is still released.
        calls.stop();
    }

    @Test
    public void acceptingAnIncomingCallAnswersIt() throws Exception {
        // The returned id indexes pjsua's call table; info(callId) uses it later to read the
        // invite state and last status.
        int callId = pjsua.simulate_incoming_call("\"Bob\" <sip:bob7@sip.ixvaza.test>");
        // SipControl learns of the call asynchronously, so the test waits for INCOMING_CALL before
        // accepting it.
        waitForState(SipControl.State.INCOMING_CALL);

        // Accepting (incoming call screen or notification) releases the SIP line: the call is
        // answered and the in-call screen opens.
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO);
        CallLauncher.showCall(context, false, "Bob");

        // SipControl's state is checked first, then pjsua's own invite state, so the test fails if
        // either side has not reached confirmed.
        waitForState(SipControl.State.INV_CONFIRMED);
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, info(callId).getState());
        // getNextStartedActivity returns the oldest activity started and not yet read, so the
        // in-call screen must be the first one launched.
        assertEquals(ActiveCallActivity.class.getName(),
                shadowOf(context).getNextStartedActivity().getComponent().getClassName());
        // Ending the call and waiting for the disconnect keeps it from reaching later tests that
        // share the same SIP stack.
        DalService.endCall();
        waitForState(SipControl.State.INV_DISCONNECTED);
    }

    @Test
    public void declinedIncomingCallIsHungUp() throws Exception {
        int callId = pjsua.simulate_incoming_call("\"Bob\" <sip:bob7@sip.ixvaza.test>");
        waitForState(SipControl.State.INCOMING_CALL);

        // Unlike the accept path, no audio permission is granted here.
        CallLauncher.dismissCall(context);

        waitForState(SipControl.State.INV_DISCONNECTED);
        // getLast_status is the final SIP status of the call; PJSIP_SC_DECLINE (603) sets a
        // decline apart from a plain hang-up.
        assertEquals(pjsip_status_code.PJSIP_SC_DECLINE, info(callId).getLast_status());
    }

    @Test
    public void callerGivingUpLeavesAMissedCallNotification() throws Exception {
        int callId = pjsua.simulate_incoming_call("\"Eve\" <sip:eve9@sip.ixvaza.test>");
        waitForState(SipControl.State.INCOMING_CALL);

        // The remote side ends the call while it is still ringing, before it is answered.
        pjsua.simulate_remote_hangup(callId);

        waitForState(SipControl.State.INV_DISCONNECTED);
        // The notification may be posted after the disconnect event, so it is polled for instead
        // of read once.
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        StoreTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // "android.title" and "android.text" are the keys Notification.EXTRA_TITLE and
                // EXTRA_TEXT use. The title is expected to be the caller's display name from the
                // From header.
                for (android.app.Notification n : shadowOf(nm).getAllNotifications()) {
                    if ("Eve".equals(String.valueOf(n.extras.getCharSequence("android.title")))
                            && "Missed call".equals(String.valueOf(n.extras.getCharSequence("android.text")))) return true;
                }
                return false;
            }
        });
    }

    @Test
    public void endCallHangsUpAnOutgoingCall() throws Exception {
        binder.makeCall("15551234567");
        waitForState(SipControl.State.INV_CONFIRMED);
        // activeCall asserts that exactly one call exists, so this id is the outgoing call.
        int callId = activeCall();

        DalService.endCall();

        waitForState(SipControl.State.INV_DISCONNECTED);
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, info(callId).getState());
    }

    @Test
    public void makeP2pCallCallsTheUserAndToggleHoldTurnsHoldOnAndOff() throws Exception {
        binder.makeP2pCall("carol");
        waitForState(SipControl.State.INV_CONFIRMED);
        final int callId = activeCall();
        // getRemote_info gives a pj_str_t whose getPtr is the URI: the user name joined with the
        // account's realm, for example sip:carol@ plus the value domain() returns.
        assertEquals("sip:carol@" + domain(), info(callId).getRemote_info().getPtr());
        // Mute and hold are checked only once the call's media is active.
        waitForMedia(callId, pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE);
        // The call's conference port; a transmit level of 0 on it is read as a muted microphone.
        final int port = pjsua.call_get_conf_port(callId);
        binder.setMute(true);
        // setMute may take effect asynchronously, so the level is polled.
        StoreTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() { return pjsua.conf_get_tx_level(port) == 0f; }
        });

        binder.toggleHold();
        // Each toggle is awaited before the next, so the second toggle starts from LOCAL_HOLD and
        // must return the call to ACTIVE.
        waitForMedia(callId, pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD);
        binder.toggleHold();
        waitForMedia(callId, pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE);

        DalService.holdCall();
        waitForMedia(callId, pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD);
        // Hold changes only the media status; the invite stays CONFIRMED.
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, info(callId).getState());
        // The microphone muted before the hold stayed muted when the call came off hold.
        assertEquals(0f, pjsua.conf_get_tx_level(port), 0f);
        binder.hangUp();
        waitForState(SipControl.State.INV_DISCONNECTED);
    }

    private String domain() {
        // The realm of the logged-in account, used as the expected host of the P2P URI.
        return com.ixvaza.android.DalSessionManager.getInstance(context).getAccount().getRealm();
    }

    /**
     * Fills a new struct on each call, so every result is a fresh snapshot that is not shared
     * between polls.
     */
    private static pjsua_call_info info(int callId) {
        pjsua_call_info info = new pjsua_call_info();
        pjsua.call_get_info(callId, info);
        return info;
    }

    private static int activeCall() {
        // The capacity is passed in count[0] (4) and replaced by the number of calls; with one
        // call, count[0] becomes 1 and ids[0] holds its id.
        int[] ids = new int[4];
        long[] count = {4};
        pjsua.enum_calls(ids, count);
        assertEquals(1, count[0]);
        return ids[0];
    }

    private void waitForState(SipControl.State state) throws Exception {
        calls.waitForState(state);
    }

    /**
     * StoreTestSupport.waitFor runs the main looper between checks and fails after 20 seconds if
     * the status never matches.
     */
    private static void waitForMedia(final int callId, final pjsua_call_media_status media) throws Exception {
        StoreTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() { return info(callId).getMedia_status() == media; }
        });
    }
}
