/*
 * Registers two customers, gives one of them a caller ID, and asks, as the other, which numbers in
 * a list belong to customers. Only the number with a caller ID comes back. It is keyed by the
 * number exactly as it was sent, with the owner's user name as the contact ID.
 */
package com.ixvaza.android.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvaza.android.contacts.CallerIdRecord;
import com.ixvaza.android.model.DalAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;

import standin.webapi.WebApiServer;

/** contact_add_by_number finds registered customers by their caller ID. */
@RunWith(RobolectricTestRunner.class)
public class ContactQueryTest {
    private WebApiServer server;

    @Before
    public void setUp() throws Exception {
        server = WebApiServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void numbersOfCustomersAreFound() {
        DalAccount ivy = (DalAccount) DalWebQuery.registerCustomer("ivy@example.org", "Ivy", "secret1", null, null, null, null, null).data;
        DalAccount jon = (DalAccount) DalWebQuery.registerCustomer("jon@example.org", "Jon", "secret1", null, null, null, null, null).data;
        // Only Jon gets a caller ID, so +447700900000 matches nobody.
        server.setCallerId("jon@example.org", "+447700900777");

        Map<String, CallerIdRecord> found = (Map<String, CallerIdRecord>) DalWebQuery.addContactsByNumber(
                ivy.getUserName(), ivy.getPassword(), Arrays.asList("+44 7700 900777", "+447700900000")).data;
        assertEquals(1, found.size());
        // The key is the spaced form that was sent, while the caller ID was set without spaces.
        // Matching therefore ignores the formatting, but the map is keyed by the input.
        CallerIdRecord record = found.get("+44 7700 900777");
        assertEquals(jon.getUserName(), record.getContactId());
        assertTrue(record.isAdded());
    }
}
