package com.ixvaza.android.contact.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.R;
import com.ixvaza.android.chat.ui.DalChatActivity;
import com.ixvaza.android.contacts.DalContact;
import com.ixvaza.android.contacts.DalContactPhone;
import com.ixvaza.android.contacts.DeviceContact;
import com.ixvaza.android.contacts.DeviceContactsManager;
import com.ixvaza.android.contacts.TestContactsProvider;
import com.ixvaza.android.xmpp.ChatTestSupport;
import com.ixvaza.android.contacts.ContactsTestSupport;

import java.util.ArrayList;
import java.util.List;

import com.ixvaza.android.ui.AppFlow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.webapi.WebApiServer;

/**
 * Contact details: the rows of an app contact, the rate of each number (call_rate) and a
 * device contact's emails; a device contact is invited by SMS or email from its page.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactDetailsTest {

    /**
     * One application instance is shared by the test, the support helpers and every resource
     * lookup.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The phone book and contact singletons are reset before the service is bound, so each
        // test starts from an empty state.
        ContactsTestSupport.setUp(app);
        ContactsTestSupport.provideSipService(app);
    }

    /**
     * Runs the main looper about every 10 ms for roughly the given time, with millis / 10 passes:
     * 300 gives 30 passes, and anything under 10 gives none. The sleep lets background loaders
     * make progress between passes.
     */
    private static void idleFor(int millis) throws InterruptedException {
        for (int i = 0; i < millis / 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The group rows' titles, as the page lists them. */
    private static List<String> groupTitles(ContactListAdapter adapter) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            // Every group is cast to ContactGroupItem, so a group of another type would make this
            // helper throw.
            titles.add(((ContactListAdapter.ContactGroupItem) adapter.getGroup(i)).getTitle());
        }
        return titles;
    }

    private DeviceContact loadDeviceContact() throws Exception {
        // The phone book was reset in setUp, so Fay is its only entry and get(0) below returns
        // her.
        String id = TestContactsProvider.addContact("Fay", "555 0106");
        TestContactsProvider.addEmail(id, "fay@example.org");
        // A one-element array is used because the anonymous handler can only capture effectively
        // final locals, yet it must change the flag.
        final boolean[] loaded = new boolean[1];
        DeviceContactsManager.getInstance(app).loadContacts(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                loaded[0] = true;
            }
        });
        // The handler runs on the main looper, so waitFor has to keep idling it; the wait fails
        // with an AssertionError after 10 seconds.
        ContactsTestSupport.waitFor(() -> loaded[0]);
        return DeviceContactsManager.getInstance(app).getContacts().get(0);
    }

    @Test
    public void appContactPageListsMessagingCallsPerNumberAndEmail() throws Exception {
        DalContact contact = new DalContact("u5", "Gus", "Grey", "Gus", "gus@example.org");
        // The phone's description "Mobile" becomes part of the group title that is looked up below
        // as the call string plus " Mobile".
        contact.addPhone(new DalContactPhone("Mobile", "555 0107", "MO", true));
        Intent intent = new Intent(app, DalContactActivity.class).putExtra("contact", contact);
        DalContactActivity activity = Robolectric.buildActivity(DalContactActivity.class, intent).setup().get();

        ExpandableListView listView = activity.findViewById(R.id.contactListView);
        ContactListAdapter adapter = (ContactListAdapter) listView.getExpandableListAdapter();
        List<String> titles = groupTitles(adapter);
        assertTrue(titles.contains(app.getString(R.string.send_message)));
        assertTrue(titles.contains(app.getString(R.string.p2p_call)));
        int phoneRow = titles.indexOf(app.getString(R.string.call) + " Mobile");
        // The number's row expands to three children: a direct call and two callback options, as
        // the rate test below reads them.
        assertEquals(3, adapter.getChildrenCount(phoneRow));
        assertTrue(titles.contains(app.getString(R.string.email)));

        // Tapping "send message" opens the chat.
        listView.performItemClick(null, titles.indexOf(app.getString(R.string.send_message)), 0);
        // getNextStartedActivity removes the recorded intent it returns, so each start can be read
        // only once.
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(DalChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("u5", chat.getStringExtra("remote_entity"));
    }

    @Test
    public void eachNumberShowsItsRateFromCallRate() throws Exception {
        // The returned web API server is the one stopped in the finally block.
        WebApiServer server = ChatTestSupport.startServers();
        try {
            ChatTestSupport.newCustomer("hal@example.org", "Hal");
            ChatTestSupport.logIn(app, "hal@example.org");
            DalContact contact = new DalContact("u6", "", "", "Ida", "");
            contact.addPhone(new DalContactPhone("Mobile", "+44 7700 900123", "MO", false));
            Intent intent = new Intent(app, DalContactActivity.class).putExtra("contact", contact);
            DalContactActivity activity = Robolectric.buildActivity(DalContactActivity.class, intent).setup().get();

            final ExpandableListView listView = activity.findViewById(R.id.contactListView);
            final ContactListAdapter adapter = (ContactListAdapter) listView.getExpandableListAdapter();
            final int phoneRow = groupTitles(adapter).indexOf(app.getString(R.string.call) + " Mobile");
            // Rates arrive from call_rate after the screen is built, so this waits until the
            // group's side text is visible and not empty.
            ChatTestSupport.waitFor(() -> sideText(adapter.getGroupView(phoneRow, false, null, listView)).length() > 0);

            // The direct call shows the number's softphone rate, the callbacks its PSTN rate.
            String rate = sideText(adapter.getGroupView(phoneRow, false, null, listView));
            // Child 0, the direct call, must show exactly the rate on the group row.
            assertEquals(rate, sideText(adapter.getChildView(phoneRow, 0, false, null, listView)));
            assertTrue(sideText(adapter.getChildView(phoneRow, 1, false, null, listView)).length() > 0);
            // The third child is passed isLastChild true, as the list would pass it for the last
            // row, so it is built the same way it is on screen.
            assertTrue(sideText(adapter.getChildView(phoneRow, 2, true, null, listView)).length() > 0);
        } finally {
            server.stop();
            // Clearing the session keeps the logged-in customer from leaking into later tests.
            DalSessionManager.clearInstance();
        }
    }

    /**
     * Returns an empty string when the side view is not visible, so a hidden view with stale text
     * counts as no rate.
     */
    private static String sideText(android.view.View row) {
        android.widget.TextView side = row.findViewById(R.id.sideTextView);
        return side.getVisibility() == android.view.View.VISIBLE ? side.getText().toString() : "";
    }

    @Test
    public void deviceContactIsInvitedBySmsAndByEmail() throws Exception {
        DeviceContact contact = loadDeviceContact();
        Intent intent = new Intent(app, DevContactActivity.class).putExtra("contact", contact);
        DevContactActivity activity = Robolectric.buildActivity(DevContactActivity.class, intent).setup().get();
        // About 30 looper passes give the emails, which load after the screen opens, time to
        // arrive.
        idleFor(300);

        // The emails arrive after the page opens.
        ContactListAdapter adapter = (ContactListAdapter) ((ExpandableListView) activity.findViewById(R.id.contactListView)).getExpandableListAdapter();
        assertTrue(groupTitles(adapter).contains(app.getString(R.string.email) + " " + "Home"));

        shadowOf(activity).clickMenuItem(R.id.action_invite);
        idleFor(50);
        ListView targets = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The invite dialog offers two targets: item 0 is SMS and item 1 is email.
        assertEquals(2, targets.getAdapter().getCount());

        targets.performItemClick(null, 0, 0);
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertNotNull(sms);
        String smsTo = android.net.Uri.decode(sms.getDataString());
        // Removing non-digits turns "555 0106" into "5550106"; endsWith still passes if the URI
        // carries extra leading digits, such as a country code.
        assertTrue(smsTo, smsTo.replaceAll("\\D", "").endsWith("5550106"));

        targets.performItemClick(null, 1, 1);
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertNotNull(email);
        // The data URI and the EXTRA_EMAIL array are joined, so the check passes wherever the
        // address is carried.
        String recipient = android.net.Uri.decode(email.getDataString()) + " " + java.util.Arrays.toString(email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(recipient, recipient.contains("fay@example.org"));
    }

    @After
    public void endSipService() {
        // Unbinds the service bound in setUp, so no service is left bound for the next test.
        AppFlow.unbindDalService();
    }
}
