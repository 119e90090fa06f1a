/*
 * Drives the long-press message menu of DalChatActivity against the real chat database. Setup
 * stores one incoming message for u200, opens that conversation and waits for its list to fill.
 * Each test long-presses row 0 and picks a menu entry by its visible label. One test checks the
 * clipboard; the other confirms deletion and checks both the list and the stored messages. The
 * database singleton is released after each test.
 */
package com.ixvaza.android.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.ixvaza.android.R;
import com.ixvaza.android.chat.ChatDatabaseHelper;
import com.ixvaza.android.sip.DalService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The message menu: a long press on a message of the open conversation offers its
 * options; "Copy text" puts the text on the clipboard and "Delete" removes the message after
 * confirmation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChatMessageMenuTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private DalChatActivity activity;
    private ListView list;

    @Before
    public void openConversationWithOneMessage() throws Exception {
        // The activity binds DalService when it starts, so a Robolectric-created service's binder
        // is registered with the shadow application for that component and is what the activity's
        // bind receives.
        IBinder binder = Robolectric.setupService(DalService.class).onBind(new Intent(app, DalService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DalService.class), binder);
        // Inserted before the activity is built, so the first load of the u200 conversation
        // already holds this one message.
        ChatDatabaseHelper.getInstance(app).insertMessage("u200", true, "m1", "meet at noon",
                System.currentTimeMillis(), 0, false, null, null, null, null);

        Intent intent = new Intent(app, DalChatActivity.class).putExtra("remote_entity", "u200");
        activity = Robolectric.buildActivity(DalChatActivity.class, intent).setup().get();
        list = activity.findViewById(R.id.chatListView);
        // The conversation is loaded by a background task.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // If the load did not finish in time, setup fails here instead of some later step inside a
        // test.
        assertEquals(1, list.getAdapter().getCount());
    }

    @After
    public void closeDatabase() {
        ChatDatabaseHelper.releaseInstance();
    }

    private AlertDialog longPressFirstMessage() {
        ListAdapter adapter = list.getAdapter();
        // Calls the list's long-click listener directly with a freshly bound view of row 0 and its
        // id, rather than simulating a touch. Idling afterwards lets the menu dialog show.
        list.getOnItemLongClickListener().onItemLongClick(list, adapter.getView(0, null, list), 0, adapter.getItemId(0));
        ShadowLooper.idleMainLooper();
        // The menu is taken to be the most recently shown dialog, so nothing else may open a
        // dialog in between.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> items(AlertDialog dialog) {
        List<String> labels = new ArrayList<>();
        ListAdapter adapter = dialog.getListView().getAdapter();
        // Labels are read from the dialog's own list adapter, so matching assumes each item's
        // string form is its visible label.
        for (int i = 0; i < adapter.getCount(); i++) labels.add(String.valueOf(adapter.getItem(i)));
        return labels;
    }

    private void choose(AlertDialog dialog, String label) {
        // indexOf returns the first equal label, or -1, which fails the assertion below with the
        // offered labels in its message.
        int position = items(dialog).indexOf(label);
        assertTrue(label + " in " + items(dialog), position >= 0);
        // The position doubles as the id, and a null view is passed because only the position is
        // needed to pick the action.
        dialog.getListView().performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void copyTextPutsTheMessageOnTheClipboard() {
        AlertDialog menu = longPressFirstMessage();

        choose(menu, app.getString(R.string.msg_copy_text));

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("meet at noon", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void deleteRemovesTheMessageAfterConfirmation() throws Exception {
        AlertDialog menu = longPressFirstMessage();
        choose(menu, app.getString(R.string.msg_delete));

        // The confirmation dialog replaces the menu as the latest dialog.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Same bounded polling as setup, this time until the list is empty.
        for (int i = 0; i < 100 && list.getAdapter().getCount() > 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }

        assertEquals(0, list.getAdapter().getCount());
        // The stored rows are checked too, so a message that only vanished from the list would
        // still fail the test.
        Cursor stored = ChatDatabaseHelper.getInstance(app).getMessagesCursor("u200");
        assertEquals(0, stored.getCount());
        stored.close();
    }
}
