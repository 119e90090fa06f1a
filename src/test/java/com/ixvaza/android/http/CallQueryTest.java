/*
 * Exercises the call-related DalWebQuery calls against a local WebApiServer. setUp registers a
 * fresh customer and tearDown stops the server. Each call returns a QueryResult; its response code
 * is checked and its data is cast to the type that query yields. The callback test depends on
 * order: a callback fails until a caller ID is set, and history and hiding are checked only after
 * the call has ended.
 */
package com.ixvaza.android.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixvaza.android.http.DalWebQuery.QueryResult;
import com.ixvaza.android.http.DalWebQuery.WebQueryResponse;
import com.ixvaza.android.model.CallRateSet;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.model.DalCallDetails;
import com.ixvaza.android.model.DalCountry;
import com.ixvaza.android.model.RateTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.SortedMap;

import standin.webapi.WebApiServer;

/** Countries and rates, the rate of a number, and a callback call with its history. */
@RunWith(RobolectricTestRunner.class)
public class CallQueryTest {
    private WebApiServer server;
    private DalAccount account;

    @Before
    public void setUp() throws Exception {
        // Port 0 asks for any free port.
        server = WebApiServer.start(0);
        // The registered account supplies the user name and password that every query below
        // authenticates with.
        account = (DalAccount) DalWebQuery.registerCustomer("eve@example.org", "Eve", "secret1", null, null, null, null, null).data;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void countriesAndRatesAreListed() {
        QueryResult countries = DalWebQuery.getCountryList();
        assertEquals(WebQueryResponse.SUCCESS, countries.response);
        // The country list data is a SortedMap keyed by display name, so the lookup uses "United
        // Kingdom", not the code.
        DalCountry uk = ((SortedMap<String, DalCountry>) countries.data).get("United Kingdom");
        assertEquals("gb", uk.getCc());
        assertEquals("44", uk.getE164());

        QueryResult rates = DalWebQuery.getRateList("gb");
        RateTable table = (RateTable) rates.data;
        // The expected counts come from the server's fixed rate data: four tiers, and two rates
        // for gb.
        assertEquals(4, table.tiers.size());
        assertEquals(2, table.rateMap.get("gb").size());
    }

    @Test
    public void rateOfANumberCarriesTheCalledPhone() {
        // The number is sent with a plus sign and spaces. The result splits it into country code
        // 44 and national number 7700900555.
        QueryResult rate = DalWebQuery.getCallRate(account.getUserName(), account.getPassword(), "+44 7700 900555");
        assertEquals(WebQueryResponse.SUCCESS, rate.response);
        CallRateSet set = (CallRateSet) rate.data;
        assertEquals("gb", set.getPotsPhoneId());
        assertEquals("44", set.getCountryCode());
        assertEquals("7700900555", set.getNationalNumber());
        assertTrue(set.getCallbackCallRate().getCredit() >= 60);
        assertTrue(set.getDialedCallRate().getRate() > 0);

        // A blocked destination still returns data, with a rate whose description code is
        // eRateBlocked. An unknown country code fails outright with SE_eRateNotFound.
        CallRateSet blocked = (CallRateSet) DalWebQuery.getCallRate(account.getUserName(), account.getPassword(), "+850 2 1234567").data;
        assertEquals("eRateBlocked", blocked.getPstnRate().getResourceDescription().code);
        assertEquals(WebQueryResponse.SE_eRateNotFound,
                DalWebQuery.getCallRate(account.getUserName(), account.getPassword(), "+999 1234567").response);
    }

    @Test
    public void callbackCallEndsInTheHistoryAndCanBeHidden() {
        // Without a caller ID the server refuses a callback, so this check has to come before
        // setCallerId.
        assertEquals(WebQueryResponse.SE_eCallUnconfirmedId,
                DalWebQuery.requestCallback(account.getUserName(), account.getPassword(), "+447700900555").response);
        server.setCallerId("eve@example.org", "+447700900001");

        QueryResult call = DalWebQuery.requestCallback(account.getUserName(), account.getPassword(), "+447700900555");
        assertEquals(WebQueryResponse.SUCCESS, call.response);
        // On success the data is the call's UUID, which is used below to end, find and hide the
        // call.
        String uuid = (String) call.data;
        assertNotNull(uuid);
        assertEquals(WebQueryResponse.SUCCESS, DalWebQuery.terminateCall(account.getUserName(), account.getPassword(), uuid).response);
        // Ending the same call a second time fails, because the ended call is no longer found.
        assertEquals(WebQueryResponse.SE_eCallNotFound,
                DalWebQuery.terminateCall(account.getUserName(), account.getPassword(), uuid).response);

        // The history holds exactly the one call placed above, with a charge applied.
        List<DalCallDetails> history = (List<DalCallDetails>) DalWebQuery.getCallHistory(account.getUserName(), account.getPassword(), "", "", 10).data;
        assertEquals(1, history.size());
        assertEquals(uuid, history.get(0).getUuid());
        assertTrue(history.get(0).getCharge() > 0);

        // hideCall with false hides the entry and with true shows it again, so the history size
        // goes from 1 to 0 and back to 1.
        assertEquals(WebQueryResponse.SUCCESS, DalWebQuery.hideCall(account.getUserName(), account.getPassword(), uuid, false).response);
        assertEquals(0, ((List<?>) DalWebQuery.getCallHistory(account.getUserName(), account.getPassword(), "", "", 10).data).size());
        DalWebQuery.hideCall(account.getUserName(), account.getPassword(), uuid, true);
        assertEquals(1, ((List<?>) DalWebQuery.getCallHistory(account.getUserName(), account.getPassword(), "", "", 10).data).size());
    }
}
