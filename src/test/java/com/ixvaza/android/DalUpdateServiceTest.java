/*
 * Tests the refresh in DalUpdateService by calling onHandleIntent directly on a service that
 * Robolectric builds, against a WebApiServer whose balance the test sets. setUp registers a
 * customer, logs out, logs in again through asyncLogin and polls until the session has an account.
 * Each refresh turns off the call-history and sticker work through extras, and the test counts the
 * ACTION_ACCOUNT_UPDATED broadcasts the application has sent.
 */
package com.ixvaza.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.http.DalWebQuery.WebQueryResponse;
import com.ixvaza.android.model.DalAccount;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.webapi.WebApiServer;

/**
 * The background refresh logs the stored account in again, so the account screen shows the
 * balance the server has now, and tells the screens by ACTION_ACCOUNT_UPDATED; a refresh
 * asked for with cancel_if_recent is skipped right after another.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DalUpdateServiceTest {

    private static final String EMAIL = "bob@example.org";

    private Application context;
    private WebApiServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = WebApiServer.start(0);
        DalSessionManager.clearInstance();
        // The result is not checked; if registration fails, the wait below ends after 20 seconds
        // with no account.
        DalWebQuery.registerCustomer(EMAIL, "Bob", "secret1", null, "UTC", "android", "device-1", null);
        // Logging out first means the account can come only from the login below.
        DalSessionManager.getInstance(context).logout();
        // As the splash does on the next start: the stored account logs in.
        DalSessionManager.getInstance(context).asyncLogin(EMAIL, "secret1", null, DalAccount.Type.DAL_AUTH,
                new DalSessionManager.ResponseCallback() {
                    @Override
                    public void onResponse(DalWebQuery.QueryResult result) {
                    }
                });
        // Polls every 20 ms without idling the main looper. It gives up after 20 seconds without
        // failing.
        long end = System.currentTimeMillis() + 20000;
        while (DalSessionManager.getInstance(context).getAccount() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    @After
    public void tearDown() {
        server.stop();
        DalSessionManager.clearInstance();
    }

    private void runRefresh(boolean cancelIfRecent) {
        Intent intent = new Intent(context, DalUpdateService.class);
        // These two extras keep call history and the sticker list out of the refresh, so only the
        // account part runs.
        intent.putExtra("exclude_call_history", true);
        intent.putExtra("exclude_owned_sticker_list", true);
        intent.putExtra("cancel_if_recent", cancelIfRecent);
        // onHandleIntent runs on the test thread, so the refresh has finished by the time
        // runRefresh returns.
        DalUpdateService service = Robolectric.buildService(DalUpdateService.class, intent).create().get();
        service.onHandleIntent(intent);
    }

    private int accountUpdatedBroadcasts() {
        int count = 0;
        // The shadow keeps every broadcast sent during the test, so the count adds up across
        // refreshes.
        List<Intent> sent = shadowOf(context).getBroadcastIntents();
        for (Intent intent : sent) {
            if (DalUpdateService.ACTION_ACCOUNT_UPDATED.equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void refreshBringsTheServersBalanceAndTellsTheScreens() {
        // getCustomerStatus is expected to carry the balance the server reports.
        server.setBalance(EMAIL, 1234);
        runRefresh(false);
        assertEquals(1234, DalSessionManager.getInstance(context).getAccount().getCustomerStatus());
        assertEquals(1, accountUpdatedBroadcasts());

        // Right after a refresh, one asked for with cancel_if_recent does nothing.
        server.setBalance(EMAIL, 99);
        runRefresh(true);
        assertEquals(1234, DalSessionManager.getInstance(context).getAccount().getCustomerStatus());
        assertEquals(1, accountUpdatedBroadcasts());

        // Without the flag the refresh runs however recent the last one was, so the balance
        // becomes 99 and the count reaches 2.
        runRefresh(false);
        assertEquals(99, DalSessionManager.getInstance(context).getAccount().getCustomerStatus());
        assertEquals(2, accountUpdatedBroadcasts());
    }
}
