/*
 * Drives MyStickerSetsActivity for a logged-in customer against WebApiServer. setUp acquires two
 * sets through StickerSetService, waits for both downloads, then marks smiles as not downloaded.
 * The test drags rows, picks long-press options and confirms a delete, checking StickerStore after
 * each step. ownedOrder reads the stored owned list for userId, the key StickerStore uses per
 * account.
 */
package com.ixvaza.android.stickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.R;
import com.ixvaza.android.stickers.ui.MyStickerSetsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import standin.webapi.WebApiServer;

/** My sticker sets reorders the owned sets, hides one from the chat tabs and deletes one. */
@RunWith(RobolectricTestRunner.class)
public class MyStickerSetsTest {

    private WebApiServer server;
    private Application context;
    /**
     * The key under which StickerStore keeps this account's owned sets, taken from the account's
     * getCustomerPassword.
     */
    private String userId;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Null means no referral code at sign-up.
        server = StoreTestSupport.startAndLogIn(context, "mine@example.org", null);
        userId = DalSessionManager.getInstance(context).getAccount().getCustomerPassword();
        // Two free sets, the first one downloaded.
        for (String set : new String[] {"cats", "smiles"}) {
            // purchase_first makes the service acquire the set before it downloads it.
            Intent intent = new Intent(context, StickerSetService.class).putExtra("sticker_set", set).putExtra("purchase_first", true);
            // startCommand(0, 1) calls the service's command directly, with no flags and start id
            // 1.
            Robolectric.buildService(StickerSetService.class, intent).create().startCommand(0, 1);
            final String id = set;
            StoreTestSupport.waitFor(new Callable<Boolean>() {
                // The service works in the background, so each set is waited for before the next
                // one starts.
                public Boolean call() { return StickerStore.getDownloadedSetIds(context).contains(id); }
            });
        }
        // Done after the waits, so a download still in progress cannot mark smiles as downloaded
        // again.
        StickerStore.setDownloaded(context, "smiles", false);
    }

    @After
    public void tearDown() {
        // Unbinds DalService, stops the server and clears the session, even when the test failed.
        StoreTestSupport.stop(server);
    }

    private List<String> ownedOrder() {
        List<String> order = new ArrayList<>();
        // The names come back in the stored order, which the drag below changes.
        for (OwnedSet set : StickerStore.getOwnedSets(context, userId)) order.add(set.setName);
        return order;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The coordinates are relative to the view, and the event goes straight to
        // dispatchTouchEvent; recycle then returns it to MotionEvent's pool.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Long-presses the row and picks the option with the given text. */
    private void chooseOption(MyStickerSetsActivity activity, ListView list, int row, int optionId) {
        // The row number is passed as both position and id.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
        // Runs the main looper so the dialog fragment is committed before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("my-sticker-dialog");
        ListView options = ((AlertDialog) dialog.getDialog()).getListView();
        String wanted = context.getString(optionId);
        // Clicks every entry whose text matches; if none matches nothing is clicked and the test's
        // later assertions fail.
        for (int i = 0; i < options.getCount(); i++) {
            if (wanted.equals(options.getItemAtPosition(i))) {
                shadowOf(options).performItemClick(i);
            }
        }
        // Lets the work the chosen option posted run before the test checks the store.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsAreReorderedHiddenFromChatAndDeleted() throws Exception {
        // visible() attaches the window so the rows are laid out and have positions for the drag.
        final MyStickerSetsActivity activity = Robolectric.buildActivity(MyStickerSetsActivity.class).setup().visible().get();
        final ListView list = activity.findViewById(R.id.myStickerSetsListView);
        StoreTestSupport.waitFor(new Callable<Boolean>() {
            // The drag needs laid-out child rows, not only adapter items, so both counts are
            // awaited.
            public Boolean call() { return list.getAdapter() != null && list.getCount() == 2 && list.getChildCount() == 2; }
        });
        assertEquals(Arrays.asList("cats", "smiles"), ownedOrder());

        // Drag the second row above the first by its left edge.
        View second = list.getChildAt(1);
        View first = list.getChildAt(0);
        // x = 5 stays on the left edge and y is the row's centre. With 100 px rows, the press
        // lands at y = 150 on the second row and moves to y = 50 on the first.
        touch(list, MotionEvent.ACTION_DOWN, 5, second.getTop() + second.getHeight() / 2f);
        touch(list, MotionEvent.ACTION_MOVE, 5, first.getTop() + first.getHeight() / 2f);
        touch(list, MotionEvent.ACTION_UP, 5, first.getTop() + first.getHeight() / 2f);
        // The new order is saved by the time ACTION_UP is handled, with no wait.
        assertEquals(Arrays.asList("smiles", "cats"), ownedOrder());

        // Hide smiles (now first) from the chat's sticker tabs: still owned, not shown.
        chooseOption(activity, list, 0, R.string.remove_from_sticker_tabs);
        // findOwnedSet still finds smiles, so it stays in the list, only marked as not owned.
        assertFalse(StickerStore.findOwnedSet("smiles", StickerStore.getOwnedSets(context, userId)).owned);

        // Delete the downloaded cats set, confirming the question.
        chooseOption(activity, list, 1, R.string.delete_sticker_pack);
        // Deleting asks for confirmation in a separate dialog fragment, found by its own tag.
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("confirmation_dialog_fragment");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The files are removed in the background, so the test waits for the download to
        // disappear.
        StoreTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() { return !StickerStore.getDownloadedSetIds(context).contains("cats"); }
        });
        // Deleting removes only the download; the set stays owned.
        assertTrue(StickerStore.isOwned(context, userId, "cats"));
    }
}
