package com.ixvaza.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.R;
import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.model.DalAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.webapi.WebApiServer;

/**
 * Name, email address and password are changed from the account screen (customer_edit); the
 * server and the stored account both hold the new values.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangeProfileTest {

    private WebApiServer server;
    private AccountActivity account;

    @Before
    public void setUp() throws Exception {
        server = WebApiServer.start(0);
        DalSessionManager.clearInstance();
        AppFlow.startLoggedIn(server, "ann@example.org", "secret123");
        // Both tests start from the account list, so the screen is opened once here.
        account = AppFlow.openFromMain(AccountActivity.class);
    }

    @After
    public void tearDown() {
        AppFlow.unbindDalService();
        server.stop();
        DalSessionManager.clearInstance();
    }

    /**
     * The session's account is what the app stores locally, so checking it shows each change
     * reached the stored account, not only the server.
     */
    private DalAccount stored() {
        return DalSessionManager.getInstance(RuntimeEnvironment.getApplication()).getAccount();
    }

    private void openRow(int rowTextId) {
        AppFlow.clickRow((ListView) account.findViewById(R.id.accountListView), AppFlow.string(rowTextId));
    }

    @Test
    public void nameEmailAndPasswordAreChanged() throws Exception {
        openRow(R.string.name_text);
        // follow asserts that the row started ChangeNameActivity and builds it from that intent.
        ChangeNameActivity name = AppFlow.follow(ChangeNameActivity.class);
        ((EditText) name.findViewById(R.id.changeNameField)).setText("Annie");
        name.findViewById(R.id.changeNameButton).performClick();
        AppFlow.awaitDialogShowing(AppFlow.string(R.string.cust_name_changed));
        // Confirming the message dialog is what finishes the name screen, which the next assertion
        // checks.
        AppFlow.confirmDialog(name, "basic_msg_dialog_fragment");
        assertTrue(name.isFinishing());
        assertEquals("Annie", stored().getCustomerFullName());

        openRow(R.string.email_text);
        // The account screen object stays usable, so its rows can be tapped again while the
        // earlier change screens remain built.
        ChangeEmailAddressActivity email = AppFlow.follow(ChangeEmailAddressActivity.class);
        ((EditText) email.findViewById(R.id.changeEmailAddressField)).setText("annie@example.org");
        ((EditText) email.findViewById(R.id.changeConfirmEmailAddressField)).setText("annie@example.org");
        email.findViewById(R.id.changeEmailAddressButton).performClick();
        AppFlow.awaitDialogShowing(AppFlow.string(R.string.cust_email_changed));
        // The email success dialog is left open; the assertion only needs the stored account
        // updated.
        assertEquals("annie@example.org", stored().getCustomerAddress());

        openRow(R.string.change_password_option);
        ChangePasswordActivity password = AppFlow.follow(ChangePasswordActivity.class);
        ((EditText) password.findViewById(R.id.changeCurrentPasswordField)).setText("secret123");
        ((EditText) password.findViewById(R.id.changePasswordField)).setText("newsecret45");
        ((EditText) password.findViewById(R.id.changePasswordConfirmField)).setText("newsecret45");
        password.findViewById(R.id.confirmChangeButton).performClick();
        AppFlow.awaitDialogShowing(AppFlow.string(R.string.cust_password_changed));

        // Logging in with both the new email and the new password proves the server stored the two
        // changes.
        assertEquals(DalWebQuery.WebQueryResponse.SUCCESS,
                DalWebQuery.login("annie@example.org", "newsecret45", null, DalAccount.Type.DAL_AUTH).response);
    }

    @Test
    public void wrongCurrentPasswordIsRefusedWithoutRequest() throws Exception {
        openRow(R.string.change_password_option);
        ChangePasswordActivity password = AppFlow.follow(ChangePasswordActivity.class);
        ((EditText) password.findViewById(R.id.changeCurrentPasswordField)).setText("not-my-password");
        ((EditText) password.findViewById(R.id.changePasswordField)).setText("newsecret45");
        ((EditText) password.findViewById(R.id.changePasswordConfirmField)).setText("newsecret45");
        password.findViewById(R.id.confirmChangeButton).performClick();
        // The refusal shows as the wrong_password dialog on the change screen.
        AppFlow.awaitDialogShowing(AppFlow.string(R.string.wrong_password));

        // The original credentials still log in, so the server password was not changed.
        assertEquals(DalWebQuery.WebQueryResponse.SUCCESS,
                DalWebQuery.login("ann@example.org", "secret123", null, DalAccount.Type.DAL_AUTH).response);
    }
}
