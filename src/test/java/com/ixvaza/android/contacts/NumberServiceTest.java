package com.ixvaza.android.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.xmpp.ChatTestSupport;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.webapi.WebApiServer;

/**
 * The phone book is matched against registered customers: NumberService sends the numbers
 * due for a check to contact_add_by_number in batches of 100 and remembers which matched.
 */
@RunWith(RobolectricTestRunner.class)
public class NumberServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private WebApiServer server;

    @Before
    public void setUp() throws Exception {
        ContactsTestSupport.setUp(app);

        // startServers returns the web API server. setCallerId below gives Lou the number planted
        // in the phone book.
        server = ChatTestSupport.startServers();
        ChatTestSupport.resetChat(app);
        ChatTestSupport.newCustomer("kim@example.org", "Kim");
        ChatTestSupport.logIn(app, "kim@example.org");
        DalWebQuery.registerCustomer("lou@example.org", "Lou", "secret1", null, null, null, null, null);
        server.setCallerId("lou@example.org", "+44 7700 900777");
    }

    /**
     * Stops the server and clears the session, so the next test starts logged out.
     */
    @After
    public void tearDown() {
        server.stop();
        DalSessionManager.clearInstance();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void everyBatchOfThePhoneBookIsMatchedAgainstCustomers() throws Exception {
        // 250 numbers go out as three batches; the customer's number is in the last one.
        for (int i = 0; i < 250; i++) {
            String name = String.format("Contact %03d", i);
            // Index 230 gets Lou's number. The others are unique through i, e.g. i = 0 gives "+1
            // 555 0100 000".
            TestContactsProvider.addContact(name, i == 230 ? "+44 7700 900777" : String.format("+1 555 01%02d %03d", i % 100, i));
        }
        // The phone book must be loaded before the service runs, or it has no numbers to send.
        DeviceContactsTest.loadDeviceContacts(app);

        Robolectric.buildService(NumberService.class).create().startCommand(0, 1);
        // The wait ends once checkednumbers has been stored.
        ChatTestSupport.waitFor(() -> DalSessionManager.readObjectFromFile("checkednumbers", app) != null);

        Map<String, Long> checked = (Map<String, Long>) DalSessionManager.readObjectFromFile("checkednumbers", app);
        assertEquals(250, checked.size());
        // A customer's number is never checked again; the others are due again after a day.
        assertEquals(Long.valueOf(3000000000000L), checked.get("+44 7700 900777"));
        long other = checked.get("+1 555 0100 000");
        // Every other number stores the time it was checked, within the last minute here.
        assertTrue(other <= System.currentTimeMillis() && other > System.currentTimeMillis() - 60000);
    }
}
