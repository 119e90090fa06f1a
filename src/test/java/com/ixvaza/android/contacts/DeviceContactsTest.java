/*
 * Fills TestContactsProvider with device contacts, loads them through DeviceContactsManager the
 * way the contacts page does, and checks the results. The tests cover which contacts are listed
 * and in what order, how duplicate numbers collapse, favourites that survive a start without
 * contacts access, caller-name lookup by number, and the linking of device numbers to an app
 * contact saved in the "dalcontacts" file.
 */
package com.ixvaza.android.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixvaza.android.DalSessionManager;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Device contacts come from ContactsContract and are indexed by number for caller names and
 * for the phone-book matching against app contacts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceContactsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ContactsTestSupport.setUp(app);
    }

    /** Loads the phone book the way the contacts page does and waits for the answer. */
    static List<DeviceContact> loadDeviceContacts(Application app) throws Exception {
        // A one-element array because the anonymous Handler can only capture effectively final
        // locals. Any Message posted to it marks loadContacts as answered; the list itself is then
        // read from the manager.
        final Object[] answer = new Object[1];
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                answer[0] = msg;
            }
        };
        DeviceContactsManager.getInstance(app).loadContacts(handler);
        ContactsTestSupport.waitFor(() -> answer[0] != null);
        return DeviceContactsManager.getInstance(app).getContacts();
    }

    @Test
    public void onlyContactsWithNumbersAreListedByName() throws Exception {
        TestContactsProvider.addContact("zoe", "555 0101");
        TestContactsProvider.addContact("No Number");
        TestContactsProvider.addContact("Adam", "555-0102", "(555) 0102", "555 0103");

        List<DeviceContact> contacts = loadDeviceContacts(app);

        // "No Number" is left out because the provider gives it HAS_PHONE_NUMBER "0". The
        // provider's case-insensitive sort puts "Adam" before "zoe".
        assertEquals(2, contacts.size());
        assertEquals("Adam", contacts.get(0).getScreenName());
        assertEquals("zoe", contacts.get(1).getScreenName());
        // The same digits under the same label count once.
        assertEquals(Arrays.asList("555-0102", "555 0103"), contacts.get(0).getPhoneNumbers());
        // All numbers, in list order: Adam's two kept numbers, then zoe's. "(555) 0102" is absent
        // because it reduces to the same digits, 5550102, as "555-0102".
        assertEquals(Arrays.asList("555-0102", "555 0103", "555 0101"),
                DeviceContactsManager.getInstance(app).getAllPhoneNumbers());
    }

    @Test
    public void deviceFavouritesOutlastATimeWithoutContactsAccess() throws Exception {
        TestContactsProvider.addContact("Ann", "555 0101");
        DeviceContact ann = loadDeviceContacts(app).get(0);
        ann.addToFavourites(app);
        // Adding the favourite may complete asynchronously, so the test waits until the manager
        // reports it.
        ContactsTestSupport.waitFor(() -> FavouritesManager.getInstance(app).isDevFavourite(ann.getId()));

        // The app starts again while contacts access is withdrawn, and once more after it is given back.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        // Clearing the instance and getting it again stands for an app start. The first start
        // happens while the provider throws SecurityException on every query, and the second
        // happens after access is back; Ann's id must still be a favourite.
        FavouritesManager.clearInstance();
        FavouritesManager.getInstance(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        FavouritesManager.clearInstance();
        assertTrue(FavouritesManager.getInstance(app).isDevFavourite(ann.getId()));
    }

    @Test
    public void callerNamesAreFoundByDigitsAndByNationalNumber() throws Exception {
        TestContactsProvider.addContact("Ann", "555 0101");
        TestContactsProvider.addContact("Ben", "5550101");
        TestContactsProvider.addContact("Carl", "412 000 111");
        loadDeviceContacts(app);
        DeviceContactsManager manager = DeviceContactsManager.getInstance(app);

        // Ann's "555 0101" and Ben's "5550101" both reduce to 5550101. The result is the first
        // match, Ann, with "(+1)" for the one other contact that has the same digits.
        assertEquals("Ann (+1)", manager.determineDisplayNameForNumber("(555) 01-01"));
        // A "+" number that misses is tried again without its country code.
        assertEquals("Carl", manager.determineDisplayNameForNumber("+61 412 000 111"));
        // No contact has the digits 5559999, so there is no name.
        assertNull(manager.determineDisplayNameForNumber("555 9999"));
    }

    @Test
    public void numbersMatchingAnAppContactsCallerIdAreLinkedToIt() throws Exception {
        DalContacts saved = new DalContacts();
        DalContact user = new DalContact("u42", "", "", "Dora", "");
        user.addPhone(new DalContactPhone("Mobile", "+1 555 0104", "MO", true));
        saved.add(user);
        // Stores one app contact, u42, whose phone "+1 555 0104" is the caller id the device
        // numbers are matched against.
        DalSessionManager.writeObjectToFile(saved, "dalcontacts", app);

        TestContactsProvider.addContact("Dora Home", "555 0104", "555 0199");
        TestContactsProvider.addContact("Eve", "555 0105");
        List<DeviceContact> contacts = loadDeviceContacts(app);

        DeviceContact dora = contacts.get(0);
        // "Dora Home" sorts before "Eve". Only her "555 0104" matches u42, so she has view type 1
        // and one linked number, while her "555 0199" stays unlinked.
        assertEquals(1, dora.getViewType());
        assertEquals(1, dora.getLinkedNumbers().size());
        assertEquals("u42", dora.getLinkedNumbers().get(0).getLinkedDalContactId());
        // Eve's number matches no app contact, so she keeps view type 0.
        assertEquals(0, contacts.get(1).getViewType());
    }
}
