package com.ixvaza.android.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Pair;
import android.widget.ListView;

import com.ixvaza.android.R;
import com.ixvaza.android.calllogs.CallHistoryService;
import com.ixvaza.android.calls.CallLauncher;
import com.ixvaza.android.sip.DalService;
import com.ixvaza.android.sip.SipControl;
import com.ixvaza.android.stickers.StoreTestSupport;
import com.ixvaza.android.util.CallDeviceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import standin.webapi.WebApiServer;

/**
 * Shared by the call jobs' tests: the web API stand-in with a logged-in customer who has credit and
 * a caller ID, and DalService running on the pjsua stand-in, bound by the call screens the way the
 * system binds it. src/test/resources/robolectric.properties instruments the sip package for every
 * test, so that the native SIP library load becomes a no-op.
 */
public final class CallTestSupport {

    public static final String EMAIL = "caller@example.org";
    public static final String CALLER_ID = "14155550100";

    public final Application context = RuntimeEnvironment.getApplication();
    public WebApiServer server;
    public ServiceController<DalService> service;
    public DalService.LocalBinder binder;
    /** Every state DalService reported to its clients since start, in order. */
    public final List<SipControl.State> states = Collections.synchronizedList(new ArrayList<SipControl.State>());
    /**
     * Index in states just past the last state a wait consumed.
     */
    private int seen;
    /**
     * Messages arrive only while the main looper runs, which waitForState does.
     */
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            // msg.obj is a Pair whose first element is the state; the second is ignored.
            states.add(((Pair<SipControl.State, ?>) msg.obj).first);
        }
    });

    public static CallTestSupport start() throws Exception {
        // System properties last for the whole JVM, so later tests see these values too.
        System.setProperty("pjsua.stub.answer_ms", "50");
        // The chat connection DalService starts goes to this machine, with no DNS lookup.
        System.setProperty("ixvaza.xmpp.host", "127.0.0.1");
        CallTestSupport s = new CallTestSupport();
        s.server = StoreTestSupport.startAndLogIn(s.context, EMAIL, null);
        // Set after sign-up: the customer has to exist on the server first.
        s.server.setBalance(EMAIL, 5000);
        s.server.setCallerId(EMAIL, CALLER_ID);
        // A call an earlier test left unfinished must not make this one look started or ended.
        CallLauncher.active = CallLauncher.callStarted = CallLauncher.callEnded = false;
        // The app's one call audio manager (SipControl's, one a process too) reads this test's settings.
        java.lang.reflect.Field audio = CallDeviceManager.class.getDeclaredField("context");
        audio.setAccessible(true);
        audio.set(CallDeviceManager.getInstance(s.context), s.context);
        s.service = AppFlow.bindDalService();
        // A second onBind on the same service, for the client registered below.
        s.binder = (DalService.LocalBinder) s.service.get().onBind(new Intent(s.context, DalService.class));
        // The first client activates the service: SIP registers this session's account.
        s.binder.registerClient(s.messenger, "CallTestSupport");
        // Returns only once SIP is registered, so a test never starts before that.
        s.waitForState(SipControl.State.REGISTRATION_COMPLETE);
        return s;
    }

    /**
     * Runs the history fetch the Calls page of this main screen started (not the delayed refresh a
     * finished call asks for) and returns the page's list.
     */
    public static ListView fetchCallLog(DalMainActivity main) {
        // Each call removes the intent it returns, so skipped starts are lost; if no fetch was
        // started, fetch becomes null and the loop fails.
        Intent fetch = shadowOf(main).getNextStartedService();
        // A positive delay_time marks the delayed refresh a finished call asks for.
        while (!CallHistoryService.class.getName().equals(fetch.getComponent().getClassName())
                || fetch.getIntExtra("delay_time", 0) > 0) {
            fetch = shadowOf(main).getNextStartedService();
        }
        // flags 0 and start id 1.
        Robolectric.buildService(CallHistoryService.class, fetch).create().startCommand(0, 1);
        return main.findViewById(R.id.callLogListView);
    }

    public void stop() {
        // Unregistered before the service is destroyed, so this handler gets nothing from it
        // afterwards.
        binder.unregisterClient(messenger);
        StoreTestSupport.stop(server); // destroys the service too
    }

    /** Runs the main looper until DalService reports the state (after the last one waited for). */
    public void waitForState(final SipControl.State state) throws Exception {
        StoreTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                synchronized (states) {
                    // Only states after seen are searched: with states [A, B, A] and seen 1,
                    // waiting for A finds index 1 in the sublist and seen becomes 3.
                    int i = states.subList(seen, states.size()).indexOf(state);
                    if (i < 0) return false;
                    // Each reported state satisfies one wait only.
                    seen += i + 1;
                    return true;
                }
            }
        });
    }
}
