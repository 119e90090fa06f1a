/*
 * Drives the call log page end to end: setUp puts one finished callback call into the account's
 * history through the web queries, and the test opens the main screen on the call log page, waits
 * for the list to fill, opens the call's details from its row and confirms deletion in the dialog.
 * The last check reads the history again from the session manager, so it shows that the server hid
 * the call, not only that the list changed.
 */
package com.ixvaza.android.calllogs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.R;
import com.ixvaza.android.calllogs.ui.CallDetailsActivity;
import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.stickers.StoreTestSupport;
import com.ixvaza.android.ui.CallTestSupport;
import com.ixvaza.android.ui.DalMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The call log page lists the calls of the history (call_history); a call opens its details,
 * and deleting it there hides it on the server (call_hide).
 */
@RunWith(RobolectricTestRunner.class)
public class CallHistoryCallTest {

    private CallTestSupport calls;

    @Before
    public void setUp() throws Exception {
        // Started before anything else in the test; calls.stop in tearDown is its counterpart.
        calls = CallTestSupport.start();
        // One finished callback call in the history.
        DalAccount account = DalSessionManager.getInstance(RuntimeEnvironment.getApplication()).getAccount();
        DalWebQuery.QueryResult call = DalWebQuery.requestCallback(account.getCustomerPassword(), account.getPassword(), "+442071234567");
        assertEquals(DalWebQuery.WebQueryResponse.SUCCESS, call.response);
        // Terminating the call with the id that requestCallback returned in data ends it, so the
        // history holds one finished call for the list to show.
        DalWebQuery.terminateCall(account.getCustomerPassword(), account.getPassword(), (String) call.data);
    }

    @After
    public void tearDown() {
        calls.stop();
    }

    @Test
    public void callLogListsTheCallAndItsDetailsHideIt() throws Exception {
        DalMainActivity main = Robolectric.buildActivity(DalMainActivity.class,
                new Intent().putExtra("com.ixvaza.android.pageIndex", DalMainActivity.PAGE_CALL_LOG)).setup().get();
        // The page starts CallHistoryService, which broadcasts the history it fetched.
        final ListView list = CallTestSupport.fetchCallLog(main);
        // The count must reach two because the adapter puts a date header above the call row.
        StoreTestSupport.waitFor(() -> list.getAdapter().getCount() >= 2); // date header and the call

        // Header rows are disabled in the adapter, so the loop moves to the first enabled row, the
        // call; with one header first, that is row 1.
        int row = 0;
        while (!list.getAdapter().isEnabled(row)) row++;
        // performItemClick needs a row view, so one is built from the adapter for that position.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(CallDetailsActivity.class.getName(), details.getComponent().getClassName());

        final CallDetailsActivity screen = Robolectric.buildActivity(CallDetailsActivity.class, details).setup().get();
        screen.findViewById(R.id.deleteButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The confirmation is a DialogFragment found by its tag once the looper has run the work
        // the delete click posted; its positive button confirms.
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("confirmation_dialog_fragment");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The deletion finishes asynchronously, so the test waits until the details screen
        // finishes itself.
        StoreTestSupport.waitFor(() -> screen.isFinishing());

        DalAccount account = DalSessionManager.getInstance(main).getAccount();
        // A fresh history from the server must hold zero calls, which the list alone could not
        // prove.
        DalWebQuery.QueryResult history = DalSessionManager.getInstance(main).fetchCallHistory(account);
        assertEquals(0, ((List<?>) history.data).size());
    }
}
