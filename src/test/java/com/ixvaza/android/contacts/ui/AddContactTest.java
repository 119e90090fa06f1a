package com.ixvaza.android.contacts.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.R;
import com.ixvaza.android.contact.ui.DalContactActivity;
import com.ixvaza.android.contacts.Contact;
import com.ixvaza.android.contacts.ContactManager;
import com.ixvaza.android.contacts.ContactsTestSupport;
import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.model.DalRate;
import com.ixvaza.android.ui.AppFlow;
import com.ixvaza.android.ui.DalMainActivity;
import com.ixvaza.android.xmpp.ChatTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.webapi.WebApiServer;
import standin.xmpp.ChatServers;

/**
 * Customers are added from the contacts page: by name through the chat server's search
 * service into the address book kept as private data on the chat server, and by phone number
 * through contact_add_by_number; a contact's options delete it from that book.
 */
@RunWith(RobolectricTestRunner.class)
public class AddContactTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private WebApiServer server;
    /**
     * Set by addFromTheContactsPage or by the test itself; contactsListView reads it, so it must
     * be set first.
     */
    private DalMainActivity activity;

    @Before
    public void setUp() throws Exception {
        ContactsTestSupport.setUp(app);
        server = ChatTestSupport.startServers();
        ChatTestSupport.resetChat(app);
        ContactsTestSupport.provideSipService(app);
        ChatTestSupport.newCustomer("mia@example.org", "Mia");
        // The login result is handed straight to connectApp, so the chat connection uses Mia's
        // session.
        ChatTestSupport.connectApp(app, ChatTestSupport.logIn(app, "mia@example.org"));
    }

    @After
    public void tearDown() {
        // Teardown undoes setUp in reverse: the service first, then the servers, then the session.
        AppFlow.unbindDalService();
        server.stop();
        DalSessionManager.clearInstance();
    }

    /**
     * Opens the main screen on the contacts page, opens the add-contact dialog, fills the query
     * and the search type, then presses the positive button. The looper is idled after each step
     * so the menu and the dialog exist before they are used.
     */
    private void addFromTheContactsPage(String query, int searchTypeId) {
        Intent intent = new Intent(app, DalMainActivity.class).putExtra("com.ixvaza.android.pageIndex", DalMainActivity.PAGE_CONTACTS);
        activity = Robolectric.buildActivity(DalMainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).clickMenuItem(R.id.action_add_dal_contact);
        shadowOf(Looper.getMainLooper()).idle();

        // Assumes the most recent dialog is the add-contact dialog opened by the menu click.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.addContactEditText)).setText(query);
        ((RadioGroup) dialog.findViewById(R.id.searchTypeRadioGroup)).check(searchTypeId);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** How many address book updates the app has broadcast so far. */
    private int contactsUpdates() {
        // Robolectric keeps every broadcast sent during the test, so callers compare this count
        // before and after an action.
        int count = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.ixvaza.android.ACTION_DAL_CONTACTS_UPDATED".equals(sent.getAction())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns null when no ContactsFragment has a view yet.
     */
    private ListView contactsListView() {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ContactsFragment && fragment.getView() != null) {
                return fragment.getView().findViewById(R.id.contactsListView);
            }
        }
        return null;
    }

    private boolean appContactsListShows(String name) {
        ListView listView = contactsListView();
        // An empty list is hidden behind a message, its adapter keeping the old rows.
        if (listView == null || listView.getVisibility() != android.view.View.VISIBLE) {
            return false;
        }
        // The adapter is checked on each pass because the list may not have one yet.
        for (int i = 0; listView.getAdapter() != null && i < listView.getAdapter().getCount(); i++) {
            Object row = listView.getAdapter().getItem(i);
            // Rows that are not Contact objects, such as section headers, are skipped.
            if (row instanceof Contact && name.equals(((Contact) row).getScreenName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aCustomerIsAddedByNameToTheAddressBookOnTheChatServer() throws Exception {
        // The ID comes from the clock modulo 100000000; for example, 1700000012345 ms gives
        // "u12345".
        String pat = "u" + (System.currentTimeMillis() % 100000000L);
        // Names are unique per run: the search directory outlives a test run.
        String name = "Pat Quinn " + pat;
        ChatServers.register(pat, "secret1", name, pat + "@example.org");

        addFromTheContactsPage(name, R.id.byNameRadioButton);

        ChatTestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.user_added_to_contacts_msg), ShadowToast.getTextOfLatestToast());
        // The toast can come before the list refreshes, so the row is waited for separately.
        ChatTestSupport.waitFor(() -> appContactsListShows(name));
        // The address book on the chat server holds the new contact.
        ContactManager.resetInstance();
        assertTrue(ContactManager.getInstance(app).fetchServerContacts().containsContact(pat));
    }

    @Test
    public void aContactIsDeletedThroughItsOptions() throws Exception {
        String pat = "u" + (System.currentTimeMillis() % 100000000L);
        ChatServers.register(pat, "secret1", "Pat Quinn", pat + "@example.org");
        // The call returns a string resource ID for its outcome; success is
        // user_added_to_contacts_msg.
        assertEquals(Integer.valueOf(R.string.user_added_to_contacts_msg), ContactManager.getInstance(app).addContactBySearch(pat, 1, true, null));
        // The count of book updates is taken before the page opens, so the later wait sees only
        // fetches the page starts.
        final int booksFetched = contactsUpdates();
        Intent intent = new Intent(app, DalMainActivity.class).putExtra("com.ixvaza.android.pageIndex", DalMainActivity.PAGE_CONTACTS);
        activity = Robolectric.buildActivity(DalMainActivity.class, intent).setup().get();
        ChatTestSupport.waitFor(() -> appContactsListShows("Pat Quinn"));
        // The page's connection check fetches the book again; that fetch is let finish first.
        ChatTestSupport.waitFor(() -> contactsUpdates() > booksFetched);

        // Long-press the contact, pick "delete contact", then confirm.
        ListView listView = contactsListView();
        // Skips the section header rows to the first contact. The earlier wait guarantees one
        // exists, so the loop ends.
        int row = 0;
        while (!(listView.getAdapter().getItem(row) instanceof Contact)) {
            row++;
        }
        listView.getOnItemLongClickListener().onItemLongClick(listView, null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Delete is expected to be the last option in the options dialog.
        int delete = options.getAdapter().getCount() - 1;
        assertEquals(app.getString(R.string.delete_contact), options.getAdapter().getItem(delete));
        options.performItemClick(null, delete, delete);
        shadowOf(Looper.getMainLooper()).idle();
        ((android.app.Dialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.button1).performClick();

        ChatTestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.contact_deleted_msg), ShadowToast.getTextOfLatestToast());
        ChatTestSupport.waitFor(() -> !appContactsListShows("Pat Quinn"));
        // A fresh fetch from the chat server must no longer contain the deleted contact.
        assertTrue(!ContactManager.getInstance(app).fetchServerContacts().containsContact(pat));
    }

    @Test
    public void aCustomerIsAddedByPhoneNumber() throws Exception {
        // The returned ID is what the address book is checked for at the end.
        String ned = ChatTestSupport.newCustomer("ned@example.org", "Ned");
        server.setCallerId("ned@example.org", "+44 7700 900888");
        // Mia is a customer in Canada.
        DalAccount mia = DalSessionManager.getInstance(app).getAccount();
        // Mia's caller ID is a Canadian number, so a bare "44" could wrongly be read under +1.
        DalWebQuery.addCallerId(mia.getUserName(), mia.getPassword(), "+1 514 555 0177", true, false);
        // The account is refreshed so the app sees the new caller ID before the add.
        DalSessionManager.getInstance(app).refreshAccount();

        addFromTheContactsPage("+44 7700 900888", R.id.byPhoneRadioButton);

        ChatTestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.user_added_to_contacts_msg), ShadowToast.getTextOfLatestToast());
        // Ned's page rates his number as a UK mobile (stand-in: 4 per minute), not as +1 44...
        ChatTestSupport.waitFor(() -> appContactsListShows("Ned"));
        // Opens Ned's contact page from his row in the list.
        AppFlow.clickRow(contactsListView(), "Ned");
        DalContactActivity page = AppFlow.followTo(DalContactActivity.class);
        ExpandableListView rows = page.findViewById(R.id.contactListView);
        // Rates load after the page opens, so the wait runs until some group row's text holds the
        // formatted price 4.
        ChatTestSupport.waitFor(() -> {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < rows.getExpandableListAdapter().getGroupCount(); i++) {
                AppFlow.collectText(rows.getExpandableListAdapter().getGroupView(i, false, null, rows), text);
            }
            return text.toString().contains(DalRate.formatPrice(app, 4));
        });
        // The web API stored Ned in the address book on the chat server; a second add finds him there.
        ContactManager.resetInstance();
        assertTrue(ContactManager.getInstance(app).fetchServerContacts().containsContact(ned));
        // Ned is already in the book, so a second add by the same number reports
        // user_already_in_contacts2.
        assertEquals(Integer.valueOf(R.string.user_already_in_contacts2),
                ContactManager.getInstance(app).searchAndAddByPhone("+44 7700 900888", null));
    }

    @Test
    public void aNumberNoCustomerUsesIsReported() throws Exception {
        // This number belongs to no customer, so the add reports user_not_found_phone.
        addFromTheContactsPage("+44 7700 900111", R.id.byPhoneRadioButton);

        ChatTestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.user_not_found_phone), ShadowToast.getTextOfLatestToast());
    }
}
