/*
 * Registers a customer on a local WebApiServer, registers one push token, replaces it by passing
 * the first token as the old one, and unregisters the second, checking the server's stored list
 * after each change. The server is started before each test and stopped after it, so tokens do not
 * carry over between tests.
 */
package com.ixvaza.android.http;

import static org.junit.Assert.assertEquals;

import com.ixvaza.android.http.DalWebQuery.WebQueryResponse;
import com.ixvaza.android.model.DalAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.webapi.WebApiServer;

/** Push token registration: a new token replaces the old one, and unregistering drops it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceQueryTest {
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
    public void tokenIsReplacedAndUnregistered() {
        // Registration returns the account as untyped data; its user name and password
        // authenticate the device calls that follow.
        DalAccount kim = (DalAccount) DalWebQuery.registerCustomer("kim@example.org", "Kim", "secret1", null, null, null, null, null).data;
        assertEquals(WebQueryResponse.SUCCESS, DalWebQuery.registerDevice(kim.getUserName(), kim.getPassword(), "tok-1", null).response);
        DalWebQuery.registerDevice(kim.getUserName(), kim.getPassword(), "tok-2", "tok-1");
        // Only tok-2 is left, so passing tok-1 as the old token removed it rather than adding a
        // second entry.
        assertEquals(List.of("tok-2"), server.deviceTokens("kim@example.org"));

        // Unregistering takes just the token, with no account credentials.
        assertEquals(WebQueryResponse.SUCCESS, DalWebQuery.unregisterDevice("tok-2").response);
        assertEquals(List.of(), server.deviceTokens("kim@example.org"));
    }
}
