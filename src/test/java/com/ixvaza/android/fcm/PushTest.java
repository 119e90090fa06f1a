/*
 * Tests push-token bookkeeping against a local WebApiServer, and the delivery of an incoming push
 * message. setUp starts the server and logs in with EMAIL, and tearDown stops it. The first test
 * logs in again after giving the account a caller ID. It polls until both the server and the
 * stored account hold the token, then clears the token and polls until the server drops it. The
 * second test feeds a messaging intent straight to DalFcmService and inspects the service it
 * starts.
 */
package com.ixvaza.android.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.sip.DalService;
import com.ixvaza.android.ui.AppFlow;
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

/**
 * The device registers its push token (device_register) once logged in and unregisters it
 * (device_unregister) at logout; a push poke reaches DalService.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static final String EMAIL = "push@example.org";
    private WebApiServer server;
    private Application context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = StoreTestSupport.startAndLogIn(context, EMAIL, null);
    }

    @After
    public void tearDown() {
        StoreTestSupport.stop(server);
    }

    @Test
    public void tokenIsRegisteredAtLoginAndUnregisteredAtLogout() throws Exception {
        // Set before logIn so that this login is one that registers the token.
        server.setCallerId(EMAIL, "15145550100");
        AppFlow.logIn(EMAIL, StoreTestSupport.PASSWORD);
        final String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        // An email login of a customer with a caller ID registers the token; the app stores it on
        // its account once the server has accepted it.
        StoreTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.deviceTokens(EMAIL).contains(token)
                        && token.equals(DalSessionManager.getInstance(context).getAccount().getGcmRegId());
            }
        });

        // Clearing the token is what removes it from the server here. The wait ends only once the
        // server's token list for EMAIL no longer contains it.
        FcmManager.clearStaleToken(context);
        StoreTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() { return !server.deviceTokens(EMAIL).contains(token); }
        });
    }

    @Test
    public void pushPokeReachesDalService() {
        // The extras imitate an FCM data message: a sender, a poke type and a group room ID.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("from", "1234567890").putExtra("poke", "msg").putExtra("room_id", "room7");
        // The service is created and given the intent directly, with no wait afterwards. The
        // forwarding must therefore have happened by the time startCommand returns.
        Robolectric.buildService(DalFcmService.class, push).create().startCommand(0, 1);

        Intent started = shadowOf(context).getNextStartedService();
        assertNotNull(started);
        assertEquals(DalService.class.getName(), started.getComponent().getClassName());
        assertEquals("msg", started.getStringExtra("incoming_poke"));
        // The room ID is read from a static field on DalFcmService, which keeps its value after
        // the service call returns.
        assertEquals("room7", DalFcmService.lastGroupRoomId);
    }
}
