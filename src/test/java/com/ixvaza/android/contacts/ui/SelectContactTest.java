/*
 * Drives SelectContactActivity under Robolectric against a contact list saved to app storage, then
 * checks the list it builds, the chat a click opens and the empty state. setUp prepares contact
 * support and a SIP service binding, and endSipService unbinds it after every test so no binding
 * carries into the next one. Each test has its saved "dalcontacts" object in place before the
 * activity is built, because the list comes from that object.
 */
package com.ixvaza.android.contacts.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.R;
import com.ixvaza.android.chat.ui.DalChatActivity;
import com.ixvaza.android.contacts.ContactManager;
import com.ixvaza.android.contacts.DalContact;
import com.ixvaza.android.contacts.DalContacts;
import com.ixvaza.android.contacts.ContactsTestSupport;

import com.ixvaza.android.ui.AppFlow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Picking an app user in SelectContactActivity opens a chat with them. */
@RunWith(RobolectricTestRunner.class)
public class SelectContactTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ContactsTestSupport.setUp(app);
        ContactsTestSupport.provideSipService(app);

        // Three contacts are saved out of order. The first test expects only u1 and u2 in the
        // list, sorted as Ann then Bob, and the x9 entry must not appear.
        DalContacts saved = new DalContacts();
        saved.add(new DalContact("u2", "", "", "Bob", ""));
        saved.add(new DalContact("x9", "", "", "Bank helpline", ""));
        saved.add(new DalContact("u1", "", "", "Ann", ""));
        DalSessionManager.writeObjectToFile(saved, "dalcontacts", app);
    }

    @Test
    public void pickingAUserOpensAChatWithThem() throws Exception {
        SelectContactActivity activity = Robolectric.buildActivity(SelectContactActivity.class).setup().get();
        ListView listView = activity.findViewById(R.id.contactsListView);
        // The adapter may still be null right after setup, so the test polls until it exists
        // rather than reading it at once.
        ContactsTestSupport.waitFor(() -> listView.getAdapter() != null);

        // Only user IDs are offered, one section per first letter.
        ListAdapter adapter = listView.getAdapter();
        // The count of 4 is two section headers plus two contacts: header at 0, Ann (u1) at 1,
        // header at 2, Bob (u2) at 3.
        assertEquals(4, adapter.getCount());
        assertEquals("u1", ((DalContact) adapter.getItem(1)).getId());
        assertEquals("u2", ((DalContact) adapter.getItem(3)).getId());

        // Position 1 is Ann's row, not a header, so the chat that opens must be for u1.
        listView.performItemClick(null, 1, 1);

        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(DalChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("u1", chat.getStringExtra("remote_entity"));
        // The picker must be finishing once the chat has been started.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutUsersTheEmptyLabelShows() throws Exception {
        // Replaces the list saved in setUp with one holding no user IDs, before the activity is
        // built.
        DalContacts saved = new DalContacts();
        saved.add(new DalContact("x9", "", "", "Bank helpline", ""));
        DalSessionManager.writeObjectToFile(saved, "dalcontacts", app);

        SelectContactActivity activity = Robolectric.buildActivity(SelectContactActivity.class).setup().get();
        // With no adapter to wait on, the test waits for ContactManager's cache to be filled. It
        // then drains the main looper so the visibility changes posted there run before the
        // checks.
        ContactsTestSupport.waitFor(() -> ContactManager.getInstance(app).getCachedContacts() != null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.noPeerContactsTextView).getVisibility());
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.contactsListView).getVisibility());
    }

    @After
    public void endSipService() {
        // Undoes the binding made by provideSipService in setUp, and runs even when the test
        // fails.
        AppFlow.unbindDalService();
    }
}
