/*
 * Checks customer registration, login, info and edit against a local WebApiServer, plus each error
 * code the login screens act on. setUp installs a static onCustomerCreated hook that records the
 * user and password of every chat account the server creates. tearDown clears that hook before
 * stopping the server, since the static would otherwise outlive the test. The external login test
 * first registers a provider token on the server.
 */
package com.ixvaza.android.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvaza.android.http.DalWebQuery.QueryResult;
import com.ixvaza.android.http.DalWebQuery.WebQueryResponse;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.model.DalCustomer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.webapi.WebApiServer;

/** Customer queries: register, log in, info, edit, and the errors the login screens branch on. */
@RunWith(RobolectricTestRunner.class)
public class CustomerQueryTest {
    private WebApiServer server;
    private final List<String> chatAccounts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = WebApiServer.start(0);
        // Each entry is stored as user/password, so the first test can compare it with the account
        // that login returns.
        WebApiServer.onCustomerCreated = (user, password, name, email) -> chatAccounts.add(user + "/" + password);
    }

    @After
    public void tearDown() {
        WebApiServer.onCustomerCreated = null;
        server.stop();
    }

    @Test
    public void registerThenLogInGivesTheChatAccount() {
        QueryResult reg = DalWebQuery.registerCustomer("ann@example.org", "Ann", "secret1", null, "UTC", null, null, null);
        assertEquals(WebQueryResponse.SUCCESS, reg.response);

        QueryResult login = DalWebQuery.login("ann@example.org", "secret1", null, DalAccount.Type.DAL_AUTH);
        assertEquals(WebQueryResponse.SUCCESS, login.response);
        DalAccount account = (DalAccount) login.data;
        // The expected domain comes from a system property, with ixvaza.local as the default.
        assertEquals(System.getProperty("standin.xmpp.domain", "ixvaza.local"), account.getDomain());
        assertTrue(account.isValid());
        assertEquals("Ann", account.getCustomerFullName());
        // A new account's status equals the sign-up credit.
        assertEquals(WebApiServer.SIGN_UP_CREDIT, account.getCustomerStatus());
        // Registration created exactly one chat account, and its credentials are the ones login
        // returns.
        assertEquals(List.of(account.getUserName() + "/" + account.getPassword()), chatAccounts);

        QueryResult edit = DalWebQuery.editCustomer(account.getCustomerPassword(), account.getPassword(), "Ann B", null, null, null);
        assertEquals(WebQueryResponse.SUCCESS, edit.response);
        QueryResult info = DalWebQuery.getCustomerInfo(account.getCustomerPassword(), account.getPassword());
        assertEquals("Ann B", ((DalCustomer) info.data).getName());
    }

    @Test
    public void externalCustomerIsNotFoundUntilRegistered() {
        // Registers fb-token as valid for provider facebook with id fb-42, so a login with that
        // token can be attempted.
        server.addProviderToken("facebook", "fb-token", "fb-42");
        QueryResult before = DalWebQuery.login("fb-42", "facebook", "fb-token", DalAccount.Type.EXT_AUTH);
        // A valid provider token alone is not an account: login fails as not found until
        // registration.
        assertEquals(WebQueryResponse.SE_eCustNotFound, before.response);

        QueryResult reg = DalWebQuery.registerExternalCustomer("facebook", "fb-token", null, "UTC", null, null, null);
        assertEquals(WebQueryResponse.SUCCESS, reg.response);
        QueryResult after = DalWebQuery.login("fb-42", "facebook", "fb-token", DalAccount.Type.EXT_AUTH);
        assertEquals(WebQueryResponse.SUCCESS, after.response);
        assertEquals(((DalAccount) reg.data).getUserName(), ((DalAccount) after.data).getUserName());

        // Registering with the same provider token a second time is refused as a duplicate.
        QueryResult again = DalWebQuery.registerExternalCustomer("facebook", "fb-token", null, null, null, null, null);
        assertEquals(WebQueryResponse.SE_eCustAlreadyExists, again.response);
    }

    @Test
    public void loginErrorsMapToTheirResponses() {
        DalWebQuery.registerCustomer("bob@example.org", "Bob", "secret1", null, null, null, null, null);
        assertEquals(WebQueryResponse.SE_eCustAuthorizationFailed,
                DalWebQuery.login("bob@example.org", "wrong!", null, DalAccount.Type.DAL_AUTH).response);
        assertEquals(WebQueryResponse.SE_eCustNotFound,
                DalWebQuery.login("nobody@example.org", "secret1", null, DalAccount.Type.DAL_AUTH).response);
        QueryResult dup = DalWebQuery.registerCustomer("bob@example.org", "Bob", "secret1", null, null, null, null, null);
        assertEquals(WebQueryResponse.SE_eCustAlreadyExists, dup.response);
        // On failure the data carries a ServerError whose code is the response name without the
        // SE_ prefix.
        assertEquals("eCustAlreadyExists", ((DalWebQuery.ServerError) dup.data).code);
        assertEquals(WebQueryResponse.SE_eUserReferralCodeInvalid,
                DalWebQuery.registerCustomer("cy@example.org", "Cy", "secret1", "NOSUCH", null, null, null, null).response);
        // Disabling comes last, after the wrong-password and not-found cases, and the login here
        // uses the correct password. It must still be refused.
        server.setDisabled("bob@example.org", true);
        assertEquals(WebQueryResponse.SE_eCustDisabled,
                DalWebQuery.login("bob@example.org", "secret1", null, DalAccount.Type.DAL_AUTH).response);
    }
}
