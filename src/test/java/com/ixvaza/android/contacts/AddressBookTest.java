/*
 * Tests that the app address book, kept as XMPP private data, survives a round trip. A DalContacts
 * list is serialised through PrivateDataIQ, cut down to its addressbook element, wrapped in a
 * result IQ and parsed back by Smack through the registered AddressBookIqParser. Other tests feed
 * hand-written XML to check what the parser drops, and call DalContacts directly to check
 * caller-ID lookup, ID rules, replacement of duplicates and removal. The parser must be registered
 * before any parse, which the @Before method does.
 */
package com.ixvaza.android.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.iqprivate.PrivateDataManager;
import org.jivesoftware.smackx.iqprivate.packet.PrivateDataIQ;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The app contacts are stored as XMPP private data: DalContacts writes the address book,
 * AddressBookIqParser reads it back, and the list's rules pick contacts by ID and caller ID.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AddressBookTest {

    /**
     * Without this provider Smack would not hand the addressbook element to AddressBookIqParser,
     * and the cast in parseResult would fail.
     */
    @Before
    public void registerProvider() {
        // As ContactManager does before every private data request.
        PrivateDataManager.addPrivateDataProvider("addressbook", "addressbook:contacts", new AddressBookIqParser());
    }

    /** The private data IQ a server returns, carrying the given address book payload. */
    private static DalContacts parseResult(String addressBookXml) throws Exception {
        // Wraps the payload in a jabber:iq:private result, the form in which a server returns
        // stored private data.
        String iq = "<iq type='result' id='a1' to='u1@example.org/app'>"
                + "<query xmlns='jabber:iq:private'>" + addressBookXml + "</query></iq>";
        IQ parsed = PacketParserUtils.parseStanza(iq);
        return (DalContacts) ((PrivateDataIQ) parsed).getPrivateData();
    }

    @Test
    public void addressBookSurvivesTheRoundTripThroughPrivateData() throws Exception {
        DalContacts contacts = new DalContacts();
        // The "&", "<" and quote characters check that the XML is escaped on write and unescaped
        // on read.
        DalContact ann = new DalContact("u100", "Ann", "Lee", "Ann & <Co>", "ann@example.org");
        ann.setCompanyName("Lee \"Ltd\"");
        ann.addPhone(new DalContactPhone("Mobile_Mobile", "+61 412 000 111", "MO", true));
        ann.addPhone(new DalContactPhone("Landline_office", "0299990000", "LO", false));
        contacts.add(ann);
        contacts.add(new DalContact("x200", "", "", "Support", ""));

        // What setPrivateData sends is what the server hands back in its result.
        String sent = new PrivateDataIQ(contacts).toXML(null).toString();
        String payload = sent.substring(sent.indexOf("<addressbook"), sent.indexOf("</addressbook>") + "</addressbook>".length());
        DalContacts back = parseResult(payload);

        // Comparing the key list shows that getAll keeps insertion order through the round trip.
        assertEquals(Arrays.asList("u100", "x200"), new ArrayList<>(back.getAll().keySet()));
        DalContact annBack = back.getContact("u100");
        assertEquals("Ann & <Co>", annBack.getScreenName());
        assertEquals("Ann", annBack.getFirstName());
        assertEquals("Lee", annBack.getLastName());
        assertEquals("Lee \"Ltd\"", annBack.getCompanyName());
        assertEquals("ann@example.org", annBack.getEmailAddress());
        List<DalContactPhone> phones = annBack.getPhones();
        assertEquals(2, phones.size());
        // Only Ann's first phone is flagged as caller ID, so its number is the one returned.
        assertEquals("+61 412 000 111", annBack.getCallerIdNumber());
        assertFalse(phones.get(1).isCallerId());
        assertEquals("LO", phones.get(1).getAbbr());
        // A contact stored without phones reads back with null phones, not with an empty list.
        assertNull(back.getContact("x200").getPhones());
    }

    @Test
    public void contactsWithoutIdAndPhonesWithoutNumberAreDropped() throws Exception {
        // The payload holds three cases: a contact with an empty ID, a phone with an empty number,
        // and caller_id values "T" and "yes".
        DalContacts back = parseResult("<addressbook xmlns='addressbook:contacts'><contacts>"
                + "<contact><id></id><screenname>Nobody</screenname></contact>"
                + "<contact><id>u7</id><screenname>Bo</screenname><phonenumbers>"
                + "<phonenumber caller_id='T'><description>Mobile</description><number>555 0107</number><abbr>MO</abbr></phonenumber>"
                + "<phonenumber caller_id='yes'><description>Work</description><number></number></phonenumber>"
                + "<phonenumber caller_id='yes'><description>Home</description><number>555 0200</number></phonenumber>"
                + "</phonenumbers></contact></contacts></addressbook>");

        // The contact with an empty ID is dropped, leaving only u7.
        assertEquals(1, back.size());
        List<DalContactPhone> phones = back.getContact("u7").getPhones();
        // The Work phone has an empty number and is dropped, so three phones become two: Mobile,
        // then Home.
        assertEquals(2, phones.size());
        // "t" in any case counts as true; any other word is false.
        assertTrue(phones.get(0).isCallerId());
        // Index 1 is now Home, whose caller_id is "yes", so it is read as false.
        assertFalse(phones.get(1).isCallerId());
    }

    @Test
    public void callerIdLookupMatchesOnlyUsersCallerIdPhonesByDigits() {
        DalContacts contacts = new DalContacts();
        DalContact user = new DalContact("u1", "", "", "User", "");
        user.addPhone(new DalContactPhone("Mobile", "+1 (555) 010-7788", "MO", true));
        user.addPhone(new DalContactPhone("Home", "555 020 0000", "HO", false));
        DalContact external = new DalContact("x2", "", "", "External", "");
        external.addPhone(new DalContactPhone("Mobile", "5550309999", "MO", true));
        contacts.add(user);
        contacts.add(external);

        // The stored number "+1 (555) 010-7788" has the digits 15550107788; the query 5550107788
        // still finds it, so the match is made on digits without punctuation.
        assertSame(user, contacts.findByPhoneNumber("5550107788"));
        // The Home number matches by digits, but it is not flagged as caller ID, so it is not
        // found.
        assertNull(contacts.findByPhoneNumber("5550200000"));
        // The x2 contact's phone is flagged as caller ID, yet the lookup returns null, as the test
        // name says only users' phones count.
        assertNull(contacts.findByPhoneNumber("5550309999"));
    }

    @Test
    public void listRejectsEmptyIdsAndReplacesDuplicatesInPlace() {
        DalContacts contacts = new DalContacts();
        // The literal string "null" is rejected as an ID, as is a real null.
        assertFalse(contacts.add(new DalContact("null", "", "", "x", "")));
        assertFalse(contacts.add(new DalContact(null, "", "", "x", "")));
        contacts.add(new DalContact("u1", "", "", "First", ""));
        contacts.add(new DalContact("u2", "", "", "Second", ""));
        // Adding a second u1 replaces the first entry in place, keeping its position before u2.
        contacts.add(new DalContact("u1", "", "", "Again", ""));

        assertEquals(Arrays.asList("u1", "u2"), new ArrayList<>(contacts.getAll().keySet()));
        assertEquals("Again", contacts.getContact("u1").getScreenName());
        // u9 is absent, and u2 comes before u1 in the argument list, so u2 is returned: the first
        // candidate present wins.
        assertEquals("u2", contacts.findContactId(Arrays.asList("u9", "u2", "u1")));
        assertTrue(contacts.containsContact("u2"));
        contacts.remove("u2");
        assertFalse(contacts.containsContact("u2"));
    }
}
