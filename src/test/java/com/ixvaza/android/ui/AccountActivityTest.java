package com.ixvaza.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.DalUpdateService;
import com.ixvaza.android.R;
import com.ixvaza.android.model.DalAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.webapi.WebApiServer;

/**
 * The account screen shows balance, caller ID and referral code; logging out from it;
 * buying credit opens the purchase page, which answers unpaid, so the balance stays.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

    private WebApiServer server;

    @Before
    public void setUp() throws Exception {
        server = WebApiServer.start(0);
        DalSessionManager.clearInstance();
        AppFlow.startLoggedIn(server, "ann@example.org", "secret123");
    }

    @After
    public void tearDown() {
        AppFlow.unbindDalService();
        server.stop();
        DalSessionManager.clearInstance();
    }

    private String balance(int hundredths) {
        return DalAccount.amountFormat.format(hundredths / 100.0) + " " + '\u00D0';
    }

    @Test
    public void accountScreenShowsBalanceCallerIdAndReferralCode() throws Exception {
        AccountActivity account = AppFlow.openFromMain(AccountActivity.class);
        String rows = AppFlow.listText((ListView) account.findViewById(R.id.accountListView));

        // A newly registered customer's balance is the server's sign-up credit.
        assertTrue(rows, rows.contains(balance(WebApiServer.SIGN_UP_CREDIT)));
        assertTrue(rows, rows.contains("15145550100"));
        String referralCode = DalSessionManager.getInstance(RuntimeEnvironment.getApplication()).getAccount().getCustomerDisplayName();
        // The null check comes first, so a missing display name fails the assertion instead of
        // throwing from contains(null).
        assertTrue(rows, referralCode != null && rows.contains(referralCode));
    }

    @Test
    public void logOutEndsTheSessionAndReturnsToLoginOptions() throws Exception {
        AccountActivity account = AppFlow.openFromMain(AccountActivity.class);
        AppFlow.clickRow((ListView) account.findViewById(R.id.accountListView), AppFlow.string(R.string.action_log_out));
        // Log out first asks in the confirmation dialog fragment; confirmDialog taps its positive
        // button and idles the looper.
        AppFlow.confirmDialog(account, "confirmation_dialog_fragment");

        // followTo skips any other activity starts until the login options screen.
        AppFlow.followTo(LoginOptionsActivity.class);
        assertNull(DalSessionManager.getInstance(RuntimeEnvironment.getApplication()).getAccount());
    }

    @Test
    public void buyingCreditIsUnpaidAndTheBalanceStays() throws Exception {
        // A controller is kept, unlike AppFlow.open, so the test can later run the screen back
        // through its lifecycle.
        ActivityController<AccountActivity> controller = Robolectric.buildActivity(AccountActivity.class).setup();
        AccountActivity account = controller.get();
        // Each getNextStartedService call removes one queued start, so this drains the starts of
        // the first setup. The search below then sees only those from the return.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // the start's own refreshes
        }
        AppFlow.clickRow((ListView) account.findViewById(R.id.accountListView), AppFlow.string(R.string.purchase_dii_coins_text));
        AddToBalanceActivity purchase = AppFlow.follow(AddToBalanceActivity.class);
        // The purchase page is closed without paying anything.
        purchase.finish();

        // Back on the account screen the account is refreshed; nothing was paid.
        controller.pause().stop().restart().start().resume();
        Intent refresh = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Other services started on resume are skipped until a DalUpdateService start is found.
        while (refresh != null && !DalUpdateService.class.getName().equals(refresh.getComponent().getClassName())) {
            refresh = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        // The refresh on return asks for the account only, with exclude_call_history set.
        assertTrue(refresh != null && refresh.getBooleanExtra("exclude_call_history", false));
        // Robolectric does not run the started service, so the account is fetched directly.
        // getCustomerStatus must still equal SIGN_UP_CREDIT.
        DalSessionManager.getInstance(RuntimeEnvironment.getApplication()).refreshAccount();
        assertEquals(WebApiServer.SIGN_UP_CREDIT, DalSessionManager.getInstance(RuntimeEnvironment.getApplication()).getAccount().getCustomerStatus());
    }
}
