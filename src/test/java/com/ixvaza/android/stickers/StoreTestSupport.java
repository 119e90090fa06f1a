package com.ixvaza.android.stickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.http.DalWebQuery.QueryResult;
import com.ixvaza.android.http.DalWebQuery.WebQueryResponse;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.ui.AppFlow;
import com.ixvaza.android.ui.DalMainActivity;

import org.robolectric.Robolectric;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import standin.webapi.WebApiServer;

/**
 * Shared by the store's tests (stickers, rates, credits, promos, check-in, incentives, referrals,
 * push): the web API stand-in with a signed-up customer logged in through the session, and a wait
 * that runs the main looper while background tasks finish.
 */
public final class StoreTestSupport {

    public static final String PASSWORD = "secret1";

    private StoreTestSupport() {
    }

    /**
     * Starts the web API stand-in, signs the customer up and logs the session in; the screens,
     * built on BaseCallActivity, find DalService to bind.
     */
    public static WebApiServer startAndLogIn(Context context, String email, String referralCode) throws Exception {
        WebApiServer server = WebApiServer.start(0);
        // Bound before the login so the screens opened later find DalService to bind.
        AppFlow.bindDalService();
        // A session an earlier test left behind must not carry over; getInstance below builds a
        // new one.
        DalSessionManager.clearInstance();
        assertEquals(WebQueryResponse.SUCCESS, DalWebQuery.registerCustomer(email, "Ann", PASSWORD, referralCode,
                "UTC", "android", "device-1", null).response);
        // The callback fills this while waitFor runs the main looper, so the test sees the result
        // only after waiting.
        final AtomicReference<QueryResult> result = new AtomicReference<>();
        DalSessionManager.getInstance(context).asyncLogin(email, PASSWORD, null, DalAccount.Type.DAL_AUTH,
                new DalSessionManager.ResponseCallback() {
                    @Override
                    public void onResponse(QueryResult r) {
                        result.set(r);
                    }
                });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result.get() != null;
            }
        });
        // Asserted only after the wait: until then the result may still be null.
        assertEquals(WebQueryResponse.SUCCESS, result.get().response);
        return server;
    }

    /** Opens a screen the way a user does: the main screen's menu item starts it. */
    public static <T extends Activity> T openFromMainMenu(int menuItemId, Class<T> screen) throws Exception {
        // setup() runs create, start and resume, so the menu exists before the click.
        DalMainActivity main = Robolectric.buildActivity(DalMainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(menuItemId);
        // The main screen may start other screens first; followTo skips them.
        return AppFlow.followTo(screen);
    }

    /** Destroys the DalService the screens bound, stops the server and forgets the session. */
    public static void stop(WebApiServer server) {
        AppFlow.unbindDalService();
        // Null when startAndLogIn failed before returning a server, so teardown still runs.
        if (server != null) server.stop();
        DalSessionManager.clearInstance();
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 20000 ms deadline, with 20 ms sleeps: at most about 1000 rounds.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Runs the tasks queued on the main thread, including results that worker threads
            // posted back.
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) return;
            Thread.sleep(20);
        }
        // A last check after the deadline, so a condition met during the final sleep still passes.
        assertTrue("condition not met in time", condition.call());
    }
}
