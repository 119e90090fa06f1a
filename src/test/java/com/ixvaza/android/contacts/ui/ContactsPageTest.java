/*
 * Robolectric tests of the main screen's contacts page. Before each test, setUp resets contacts,
 * binds the SIP service, writes three app contacts to the saved "dalcontacts" file and adds three
 * phone-book entries. Each test opens the page, switches tabs with the radio buttons and reads the
 * rendered rows through the rows helper, which turns section headers into "#X". The favourites
 * test goes through a contact's long-press options before it checks the favourites tab.
 */
package com.ixvaza.android.contacts.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.R;
import com.ixvaza.android.contacts.Contact;
import com.ixvaza.android.contacts.DalContact;
import com.ixvaza.android.contacts.DalContacts;
import com.ixvaza.android.contacts.FavouritesManager;
import com.ixvaza.android.contacts.TestContactsProvider;
import com.ixvaza.android.contacts.ContactsTestSupport;
import com.ixvaza.android.ui.DalMainActivity;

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

/**
 * The contacts page of the main screen: app contacts and device contacts in sections, and a
 * contact made a favourite through its options dialog shows on the favourites tab.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsPageTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ContactsTestSupport.setUp(app);
        ContactsTestSupport.provideSipService(app);

        // The contacts are saved as bob, Ann, Andy, so the expected order Andy, Ann, bob comes
        // from the page's sorting. Lowercase "bob" under "#B" shows the sections ignore case.
        DalContacts saved = new DalContacts();
        saved.add(new DalContact("u2", "", "", "bob", ""));
        saved.add(new DalContact("u1", "", "", "Ann", ""));
        saved.add(new DalContact("u3", "", "", "Andy", ""));
        DalSessionManager.writeObjectToFile(saved, "dalcontacts", app);

        // Three device contacts, so the device tab has sections C and D.
        TestContactsProvider.addContact("Carol", "555 0101");
        TestContactsProvider.addContact("Cid", "555 0102");
        TestContactsProvider.addContact("Dan", "555 0103");
    }

    private ContactsFragment startContactsPage() throws Exception {
        Intent intent = new Intent(app, DalMainActivity.class).putExtra("com.ixvaza.android.pageIndex", DalMainActivity.PAGE_CONTACTS);
        DalMainActivity activity = Robolectric.buildActivity(DalMainActivity.class, intent).setup().get();
        // Keeps the last ContactsFragment found; the assert below fails if there is none.
        ContactsFragment page = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ContactsFragment) {
                page = (ContactsFragment) fragment;
            }
        }
        assertNotNull(page);
        return page;
    }

    /** The rows shown: section titles as "#X", contacts by screen name. */
    private static List<String> rows(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Contact) {
                rows.add(((Contact) item).getScreenName());
            } else {
                // Any row that is not a Contact is cast to a ListRow header and bound, so its
                // title text can be read.
                View header = ((SectionedContactsAdapter.ListRow) item).bindView(listView.getContext(), null, listView);
                rows.add("#" + ((TextView) header.findViewById(R.id.list_header_title)).getText());
            }
        }
        return rows;
    }

    private static void checkTab(ContactsFragment page, int radioButtonId) {
        ((RadioButton) page.getView().findViewById(radioButtonId)).performClick();
        // Idling lets the tab change reach the list before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void appAndDeviceContactsAreListedInSections() throws Exception {
        ContactsFragment page = startContactsPage();
        final ListView listView = page.getView().findViewById(R.id.contactsListView);

        checkTab(page, R.id.dalContactsRadioButton);
        // App contacts load in the background, so the test waits until the list has rows.
        ContactsTestSupport.waitFor(() -> listView.getAdapter().getCount() > 0);
        assertEquals(List.of("#A", "Andy", "Ann", "#B", "bob"), rows(listView));

        checkTab(page, R.id.devContactsRadioButton);
        // The adapter can still hold the app rows, so the test waits for a device contact before
        // comparing.
        ContactsTestSupport.waitFor(() -> rows(listView).contains("Carol"));
        assertEquals(List.of("#C", "Carol", "Cid", "#D", "Dan"), rows(listView));
    }

    @Test
    public void aContactMadeFavouriteInItsOptionsShowsOnTheFavouritesTab() throws Exception {
        ContactsFragment page = startContactsPage();
        final ListView listView = page.getView().findViewById(R.id.contactsListView);
        checkTab(page, R.id.dalContactsRadioButton);
        ContactsTestSupport.waitFor(() -> listView.getAdapter().getCount() > 0);

        // Long-press "Ann" and pick the first option, add to favourites.
        listView.getOnItemLongClickListener().onItemLongClick(listView, null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView options = ((AlertDialog) dialog).getListView();
        assertEquals(app.getString(R.string.add_to_favourites_text), options.getAdapter().getItem(0));
        options.performItemClick(null, 0, 0);
        // u1 is Ann's ID; the favourite is saved in the background, so the test waits for it.
        ContactsTestSupport.waitFor(() -> FavouritesManager.getInstance(app).isDalFavourite("u1"));

        checkTab(page, R.id.favContactsRadioButton);
        ContactsTestSupport.waitFor(() -> rows(listView).contains("Ann"));
        // Only Ann is a favourite, so the tab shows her alone under "#A".
        assertEquals(List.of("#A", "Ann"), rows(listView));
    }

    @After
    public void endSipService() {
        // Unbinds the SIP service bound in setUp.
        AppFlow.unbindDalService();
    }
}
