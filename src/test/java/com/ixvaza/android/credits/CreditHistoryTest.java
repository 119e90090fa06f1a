/*
 * Checks the credit history screen against the web API server. setUp starts the server, logs in a
 * store account and adds the "WELCOME" promotion, so the history holds two entries: the sign-up
 * credit and the promotion. One test waits for the list and opens the promotion entry. The other
 * holds the history request until the screen is stopped and checks that the entries are shown once
 * it resumes.
 */
package com.ixvaza.android.credits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;

import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.R;
import com.ixvaza.android.credits.ui.CreditHistoryActivity;
import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.promos.ui.PromotionsActivity;
import com.ixvaza.android.stickers.StoreTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.webapi.WebApiServer;

/** The credit history (credit_history) lists the entries, and an entry opens its details. */
@RunWith(RobolectricTestRunner.class)
public class CreditHistoryTest {

    private WebApiServer server;

    @Before
    public void setUp() throws Exception {
        server = StoreTestSupport.startAndLogIn(RuntimeEnvironment.getApplication(), "credits@example.org", null);
        DalAccount account = DalSessionManager.getInstance(RuntimeEnvironment.getApplication()).getAccount();
        // The promo call takes the account's getCustomerPassword and getPassword values in that
        // order.
        DalWebQuery.addPromo(account.getCustomerPassword(), account.getPassword(), "WELCOME");
    }

    @After
    public void tearDown() {
        StoreTestSupport.stop(server);
    }

    @Test
    public void historyListsEntriesAndAPromoEntryOpensPromotions() throws Exception {
        final CreditHistoryActivity activity = Robolectric.buildActivity(CreditHistoryActivity.class).setup().get();
        final ListView[] list = new ListView[1];
        // The view and its adapter are looked up on every check, because the list fills only after
        // the request returns. The array lets the anonymous Callable hand the view back.
        StoreTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                list[0] = activity.findViewById(R.id.historyListView);
                return list[0] != null && list[0].getAdapter() != null && list[0].getAdapter().getCount() == 2;
            }
        });
        // Newest first: the promotion, then the sign-up credit.
        shadowOf(list[0]).performItemClick(0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertNotNull(opened);
        // Clicking the promotion entry must start PromotionsActivity.
        assertEquals(PromotionsActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void historyThatArrivesWhileTheUserIsAwayIsShownOnReturn() throws Exception {
        // The history request is held until the user has left the screen.
        List<Runnable> held = new ArrayList<>();
        // With the executor replaced by held::add, AsyncTasks started by the activity are queued
        // instead of run.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<CreditHistoryActivity> controller;
        try {
            controller = Robolectric.buildActivity(CreditHistoryActivity.class).setup();
            // The screen is paused, its state is saved and it is stopped while its request is
            // still queued.
            controller.pause().saveInstanceState(new Bundle()).stop();
        } finally {
            // The executor is restored in finally, so later AsyncTasks run normally even if the
            // setup throws.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        for (Runnable task : held) task.run();
        // Running the held tasks and idling the main looper delivers the history to the screen
        // while it is stopped.
        shadowOf(Looper.getMainLooper()).idle();

        controller.start().resume();
        ListView list = controller.get().findViewById(R.id.historyListView);
        assertEquals(2, list.getAdapter().getCount());
    }
}
