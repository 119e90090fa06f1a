/*
 * Runs DalSessionManager against a WebApiServer started for each test, with one customer
 * registered in setUp. DalSessionManager is a singleton. clearInstance drops the in-memory
 * session, so the next getInstance rebuilds it from storage, which is how these tests imitate a
 * new app start. Asynchronous calls report on the main looper, through either a ResponseCallback
 * or a Handler, and await keeps idling that looper until a result arrives.
 */
package com.ixvaza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.http.DalWebQuery.QueryResult;
import com.ixvaza.android.http.DalWebQuery.WebQueryResponse;
import com.ixvaza.android.model.DalAccount;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.webapi.WebApiServer;

/**
 * The session logs in against the web API, stores the account so that the next start logs in
 * again with it, keeps profile changes and ends on logout.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DalSessionManagerTest {

    private static final String EMAIL = "ann@example.org";
    private static final String PASSWORD = "secret1";

    private Application context;
    private WebApiServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = WebApiServer.start(0);
        // Cleared before registering so no session from an earlier test carries over.
        DalSessionManager.clearInstance();
        // Registration calls DalWebQuery directly, bypassing the session manager, so each test
        // starts without a logged-in account.
        assertEquals(WebQueryResponse.SUCCESS,
                DalWebQuery.registerCustomer(EMAIL, "Ann", PASSWORD, null, "UTC", "android", "device-1", null).response);
    }

    @After
    public void tearDown() {
        server.stop();
        DalSessionManager.clearInstance();
    }

    /** Runs the main looper until the callback or handler has had the result. */
    private static QueryResult await(AtomicReference<QueryResult> result) throws InterruptedException {
        // Waits at most 20 seconds of wall time. Each pass runs the main-looper messages that are
        // due, then sleeps 20 ms so work on other threads can progress.
        long end = System.currentTimeMillis() + 20000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Failing here separates "no result in time" from a wrong result.
        assertNotNull("no result in time", result.get());
        return result.get();
    }

    private QueryResult login(String email, String password) throws InterruptedException {
        final AtomicReference<QueryResult> result = new AtomicReference<>();
        // The callback only records the result; the test thread waits in await for it.
        DalSessionManager.getInstance(context).asyncLogin(email, password, null, DalAccount.Type.DAL_AUTH,
                new DalSessionManager.ResponseCallback() {
                    @Override
                    public void onResponse(QueryResult r) {
                        result.set(r);
                    }
                });
        return await(result);
    }

    private static Handler handlerInto(final AtomicReference<QueryResult> result) {
        // A main-looper handler, so the message is handled when await idles that looper. msg.obj
        // is cast to the QueryResult.
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                result.set((QueryResult) msg.obj);
            }
        };
    }

    @Test
    public void loggedInAccountIsStoredAndLogsInAgainOnTheNextStart() throws Exception {
        assertEquals(WebQueryResponse.SUCCESS, login(EMAIL, PASSWORD).response);

        // A new start: the session is read from storage.
        DalSessionManager.clearInstance();
        // After clearInstance, this instance can only have the account from what the login stored.
        DalSessionManager session = DalSessionManager.getInstance(context);
        DalAccount stored = session.getAccount();
        assertNotNull(stored);
        assertEquals(EMAIL, stored.getCustomerAddress());
        // The restored account also answers isCreditLow; for this newly registered customer it is
        // expected to be true.
        assertTrue(session.isCreditLow());

        // reloginStoredAccount returns its QueryResult directly, unlike asyncLogin.
        assertEquals(WebQueryResponse.SUCCESS, session.reloginStoredAccount().response);
        assertNotNull(session.getAccount());

        // Logging out must clear the stored account too. After the next clearInstance nothing is
        // restored, and reloginStoredAccount returns null instead of a server result.
        session.logout();
        DalSessionManager.clearInstance();
        assertNull(DalSessionManager.getInstance(context).getAccount());
        assertNull(DalSessionManager.getInstance(context).reloginStoredAccount());
    }

    @Test
    public void wrongPasswordIsRefusedAndLeavesNoAccount() throws Exception {
        // The server's refusal code comes back unchanged, and the failed login leaves no account
        // in the session.
        assertEquals(WebQueryResponse.SE_eCustAuthorizationFailed, login(EMAIL, "wrong-one").response);
        assertNull(DalSessionManager.getInstance(context).getAccount());
    }

    @Test
    public void storedAccountTheServerNoLongerAcceptsEndsTheSession() throws Exception {
        login(EMAIL, PASSWORD);
        // The account is disabled only after login, so the stored relogin is the first call to
        // meet the refusal.
        server.setDisabled(EMAIL, true);

        DalSessionManager.clearInstance();
        DalSessionManager session = DalSessionManager.getInstance(context);
        // The server's SE_eCustDisabled reaches the caller, and the session is ended: the next
        // start finds no stored account.
        assertEquals(WebQueryResponse.SE_eCustDisabled, session.reloginStoredAccount().response);
        DalSessionManager.clearInstance();
        assertNull(DalSessionManager.getInstance(context).getAccount());
    }

    @Test
    public void changedPasswordAndEmailAreKeptForTheNextLogin() throws Exception {
        login(EMAIL, PASSWORD);
        DalSessionManager session = DalSessionManager.getInstance(context);

        AtomicReference<QueryResult> result = new AtomicReference<>();
        // Each change is awaited before the next is sent, so they reach the server one after
        // another.
        session.changePassword("secret2", handlerInto(result));
        assertEquals(WebQueryResponse.SUCCESS, await(result).response);

        result = new AtomicReference<>();
        session.changeEmail("ann.lee@example.org", handlerInto(result));
        assertEquals(WebQueryResponse.SUCCESS, await(result).response);

        result = new AtomicReference<>();
        session.changeName("Ann Lee", handlerInto(result));
        assertEquals(WebQueryResponse.SUCCESS, await(result).response);

        // After a new start, the stored account has the new address and name. The relogin succeeds
        // only if the stored password is the changed one.
        DalSessionManager.clearInstance();
        session = DalSessionManager.getInstance(context);
        assertEquals("ann.lee@example.org", session.getAccount().getCustomerAddress());
        assertEquals("Ann Lee", session.getAccount().getCustomerFullName());
        assertEquals(WebQueryResponse.SUCCESS, session.reloginStoredAccount().response);
    }

    @Test
    public void countryListIsFetchedOnceAndKeptForADay() {
        DalSessionManager session = DalSessionManager.getInstance(context);
        // Checked before and after the first getCountryList call; the flag is expected to go from
        // true to false once the list is loaded.
        assertTrue(session.isCountryListCached());
        assertEquals("1", session.getCountryList().get("United States").getE164());
        assertFalse(session.isCountryListCached());

        // The next start reads it from storage, without the server.
        server.stop();
        DalSessionManager.clearInstance();
        // The server is stopped, so this list can only come from what the first call stored.
        assertEquals("44", DalSessionManager.getInstance(context).getCountryList().get("United Kingdom").getE164());
    }
}
