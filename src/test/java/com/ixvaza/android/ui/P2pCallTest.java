/*
 * Places an app-to-app call from a contact page and takes a call back from the same customer. Both
 * go through the simulated pjsua layer CallTestSupport runs, with waits on SipControl states
 * between steps. activeCallRemote reads the remote URI of the current call from pjsua, so each
 * placed call can be compared with the address built from Bea's user id and the account's realm.
 * The test then opens the Calls page directly, checks both calls are listed under Bea, and redials
 * from a call's details screen.
 */
package com.ixvaza.android.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.R;
import com.ixvaza.android.calllogs.ui.CallDetailsActivity;
import com.ixvaza.android.calls.CallLauncher;
import com.ixvaza.android.contact.ui.ContactListAdapter;
import com.ixvaza.android.contact.ui.DalContactActivity;
import com.ixvaza.android.contacts.DalContact;
import com.ixvaza.android.sip.SipControl;
import com.ixvaza.android.stickers.StoreTestSupport;
import com.ixvaza.android.xmpp.ChatTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.pjsua;
import org.pjsip.pjsua.pjsua_call_info;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Customer Ann calls customer Bea from Bea's contact page: the call goes to Bea's SIP address,
 * her user id (the one her app registers with), and connects. Bea then calls Ann back. Both
 * calls, recorded as they end, are listed under Bea on Ann's Calls page, and the details of the
 * call Ann received redial Bea.
 */
@RunWith(RobolectricTestRunner.class)
public class P2pCallTest {

    private CallTestSupport calls;

    @Before
    public void setUp() throws Exception {
        calls = CallTestSupport.start();
        shadowOf(calls.context).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        calls.stop();
    }

    @Test
    public void appToAppCallsAreListedUnderTheOtherCustomerAndRedialled() throws Exception {
        String bea = ChatTestSupport.newCustomer("bea@example.org", "Bea");
        // The expected address is the new customer's id as the SIP user part and the logged-in
        // account's realm as the domain.
        String beaAddress = "sip:" + bea + "@" + DalSessionManager.getInstance(calls.context).getAccount().getRealm();

        // The contact is built directly, with Bea's user id as its first argument, rather than
        // fetched from a contact list.
        DalContact contact = new DalContact(bea, "Bea", "", "Bea", "bea@example.org");
        DalContactActivity page = Robolectric.buildActivity(DalContactActivity.class,
                new Intent(calls.context, DalContactActivity.class).putExtra("contact", contact)).setup().get();
        ExpandableListView rows = page.findViewById(R.id.contactListView);
        ContactListAdapter adapter = (ContactListAdapter) rows.getExpandableListAdapter();
        int p2pRow = 0;
        while (!page.getString(R.string.p2p_call).equals(((ContactListAdapter.ContactGroupItem) adapter.getGroup(p2pRow)).getTitle())) p2pRow++;
        // Clicking the group at that position with no view places the call.
        rows.performItemClick(null, p2pRow, 0);
        calls.waitForState(SipControl.State.INV_CONFIRMED);
        assertEquals(beaAddress, activeCallRemote());
        calls.binder.hangUp();
        calls.waitForState(SipControl.State.INV_DISCONNECTED);

        // The incoming call's From carries Bea's own address, so the app can match it to her.
        pjsua.simulate_incoming_call("\"Bea\" <" + beaAddress + ">");
        calls.waitForState(SipControl.State.INCOMING_CALL);
        CallLauncher.showCall(calls.context, true, "Bea"); // accepted
        calls.waitForState(SipControl.State.INV_CONFIRMED);
        calls.binder.hangUp();
        calls.waitForState(SipControl.State.INV_DISCONNECTED);

        // The page-index extra opens the main activity straight on the call log.
        DalMainActivity main = Robolectric.buildActivity(DalMainActivity.class,
                new Intent().putExtra("com.ixvaza.android.pageIndex", DalMainActivity.PAGE_CALL_LOG)).setup().get();
        final ListView list = CallTestSupport.fetchCallLog(main);
        StoreTestSupport.waitFor(() -> list.getAdapter().getCount() == 3); // date header and the two calls
        // Rows 1 and 2 are the two calls; row 0 is the date header.
        for (int row = 1; row < 3; row++) {
            TextView party = list.getAdapter().getView(row, null, list).findViewById(R.id.remotePartyTextView);
            assertEquals("Bea", party.getText().toString());
        }

        // Row 1 is the first call row under the header.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));
        Intent details = shadowOf(main).getNextStartedActivity();
        CallDetailsActivity screen = Robolectric.buildActivity(CallDetailsActivity.class, details).setup().get();
        screen.findViewById(R.id.redialButton).performClick();
        calls.waitForState(SipControl.State.INV_CONFIRMED);
        // Redialling must reach the same SIP address as the first call.
        assertEquals(beaAddress, activeCallRemote());
        calls.binder.hangUp();
        calls.waitForState(SipControl.State.INV_DISCONNECTED);
    }

    private static String activeCallRemote() {
        // Room for up to four calls; count is passed in as the array size and pjsua updates it
        // with the number found.
        int[] ids = new int[4];
        long[] count = {4};
        pjsua.enum_calls(ids, count);
        pjsua_call_info info = new pjsua_call_info();
        // Only the first call is read, since each test step has at most one call up.
        pjsua.call_get_info(ids[0], info);
        return info.getRemote_info().getPtr();
    }
}
