/*
 * Drives caller ID verification through DalWebQuery against a local WebApiServer, with a customer
 * registered before each test. The first test adds a number and reads back the code the server
 * last sent through its static accessors. It confirms that code after a wrong one is refused. The
 * second test shows the minimum interval between code requests, then sets that interval to zero to
 * reach the cap on their number. The interval is a static shared by all tests, so it is restored
 * in a finally block.
 */
package com.ixvaza.android.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ixvaza.android.http.DalWebQuery.QueryResult;
import com.ixvaza.android.http.DalWebQuery.WebQueryResponse;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.model.DalCustomer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.webapi.WebApiServer;

/** Caller ID: add, the code sent by SMS or call, confirm, and the throttle. */
@RunWith(RobolectricTestRunner.class)
public class CallerIdQueryTest {
    private WebApiServer server;
    private DalAccount account;

    @Before
    public void setUp() throws Exception {
        server = WebApiServer.start(0);
        account = (DalAccount) DalWebQuery.registerCustomer("dee@example.org", "Dee", "secret1", null, null, null, null, null).data;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void addedCallerIdIsConfirmedWithTheSentCode() {
        // Passing true as the fourth argument gives SMS delivery and passing false gives a voice
        // call, as the channel checks in both tests show. The number comes back without the plus
        // sign or spaces.
        QueryResult add = DalWebQuery.addCallerId(account.getUserName(), account.getPassword(), "+44 7700 900123", true, false);
        assertEquals(WebQueryResponse.SUCCESS, add.response);
        DalCustomer pending = (DalCustomer) add.data;
        assertEquals("447700900123", pending.getCallerId());
        assertNotNull(pending.getConfCode());
        assertEquals("sms", WebApiServer.lastConfirmationChannel());

        assertEquals(WebQueryResponse.SE_eCustConfirmationKeyInvalid,
                DalWebQuery.confirmCallerId(account.getUserName(), account.getPassword(), "wrong").response);
        // The correct code is read back from the server's record of what it last sent.
        QueryResult ok = DalWebQuery.confirmCallerId(account.getUserName(), account.getPassword(), WebApiServer.lastConfirmationCode());
        assertEquals(WebQueryResponse.SUCCESS, ok.response);
        assertEquals("447700900123", ((DalCustomer) ok.data).getNumber());
    }

    @Test
    public void codeRequestsAreThrottled() {
        DalWebQuery.addCallerId(account.getUserName(), account.getPassword(), "+447700900124", false, false);
        assertEquals("call", WebApiServer.lastConfirmationChannel());
        // Asking again straight after the add falls inside the minimum interval, so the request is
        // refused.
        assertEquals(WebQueryResponse.SE_eCallerIdVerificationAttemptsTooEarly,
                DalWebQuery.requestConfirmationSms(account.getUserName(), account.getPassword()).response);

        // Setting the interval to zero removes the time gap, so the loop can reach the request
        // limit.
        WebApiServer.confCodeMinIntervalMillis = 0;
        try {
            QueryResult call = DalWebQuery.requestConfirmationCall(account.getUserName(), account.getPassword());
            assertEquals(WebQueryResponse.SUCCESS, call.response);
            // Starting i at 2 sends CONF_CODE_MAX_REQUESTS minus 2 more SMS requests. With a limit
            // of 5 that would be 3, and the request after them is refused.
            for (int i = 2; i < WebApiServer.CONF_CODE_MAX_REQUESTS; i++) {
                DalWebQuery.requestConfirmationSms(account.getUserName(), account.getPassword());
            }
            assertEquals(WebQueryResponse.SE_eCallerIdVerificationAttemptsLimitExceeded,
                    DalWebQuery.requestConfirmationSms(account.getUserName(), account.getPassword()).response);
        } finally {
            // Puts back 30000 ms so later tests see the interval again, even if an assertion above
            // failed.
            WebApiServer.confCodeMinIntervalMillis = 30000;
        }
    }
}
