/*
 * Runs the screen where a signed-in user replaces the account's email address: the address read
 * from the session's account is shown, and the two entered addresses are checked against each
 * other before the request is sent. The request goes through the session manager with a static
 * EmailChangeHandler. That handler outlives a recreated activity and is re-attached to the new
 * instance in onCreate, then answers on the result message. Each result code becomes a message id
 * for onCallFailed or an error text for onCallError. onDialogConfirmed finishes the screen only
 * when the confirmed reference is the changed-address id.
 */
package com.ixvaza.android.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.R;
import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.model.DalAccount;

import java.lang.ref.WeakReference;

public class ChangeEmailAddressActivity extends CallbackActivity implements View.OnClickListener {

    /**
     * Static so that a request still running when the activity is recreated can reach the new
     * instance; it is non-null only from startEmailChange until a reply arrives or a finishing
     * activity is destroyed.
     */
    private static EmailChangeHandler activeHandler;
    private TextView currentEmailView;
    private EditText newEmailField;
    private EditText confirmEmailField;
    private Button submitButton;

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.change_email_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(R.string.change_email_address_title);

        currentEmailView = findViewById(R.id.currentEmailValue);
        newEmailField = findViewById(R.id.changeEmailAddressField);
        confirmEmailField = findViewById(R.id.changeConfirmEmailAddressField);
        submitButton = findViewById(R.id.changeEmailAddressButton);
        submitButton.setOnClickListener(this);

        newEmailField.requestFocus();

        // A saved state together with a live handler means the previous instance was destroyed
        // mid-request, so the new instance takes over the reply and shows the progress dialog
        // again.
        if ((savedInstanceState != null) && (activeHandler != null)) {
            activeHandler.setActivity(this);
            progressDialog = ProgressDialog.show(this, "", getString(R.string.changing_email_message), true);
        }
    }

    @Override
    protected void onDestroy() {

        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        // The weak reference is cleared on every destroy so the reply cannot reach this dead
        // instance; the handler itself is dropped only when finishing, because after a rotation
        // onCreate still needs it to re-attach.
        if (activeHandler != null) {
            activeHandler.activityRef.clear();
            if (isFinishing()) {
                activeHandler = null;
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Refreshed on each resume; when the account is null the view keeps its layout text, and
        // an empty address shows the "none" string in light grey.
        final DalAccount account = DalSessionManager.getInstance(this).getAccount();
        if (account != null) {
            final String customerAddress = account.getCustomerAddress();
            if (TextUtils.isEmpty(customerAddress)) {
                currentEmailView.setText(R.string.none);
                currentEmailView.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.dal_light_grey));
            }
            else {
                currentEmailView.setText(customerAddress);
            }
        }
    }

    private void startEmailChange(String newEmail) {

        // The dialog and the static handler are both set before the request starts, so a reply or
        // a rotation that follows at once finds them in place.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.changing_email_message), true);
        activeHandler = new EmailChangeHandler(this);

        DalSessionManager.getInstance(this).changeEmail(newEmail, activeHandler);
    }

    @Override
    public void onDialogConfirmed(androidx.fragment.app.DialogFragment dialog, Object reference) {

        if (reference instanceof Integer) {
            int messageId = ((Integer) reference).intValue();
            // The screen closes only on the success message, so after an error the user stays with
            // the entered values to try again.
            if (messageId == R.string.cust_email_changed) {
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(newEmailField.getWindowToken(), 0);

        final String newEmail = newEmailField.getText().toString().trim();
        final String confirmEmail = confirmEmailField.getText().toString().trim();

        // Equality is tested before emptiness, so "a@b" against an empty confirm field reports a
        // mismatch, while two blank fields (both trimmed to "") pass the test and are then
        // rejected as invalid.
        if (newEmail.equals(confirmEmail)) {
            if (newEmail.length() < 1) {
                onCallFailed(R.string.cust_email_address_invalid);
                newEmailField.requestFocus();
                imm.showSoftInput(newEmailField, InputMethodManager.SHOW_IMPLICIT);
            }
            else {
                startEmailChange(newEmail);
            }
        }
        else {
            onCallFailed(R.string.cust_email_address_mismatch);
            newEmailField.requestFocus();
            imm.showSoftInput(newEmailField, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static class EmailChangeHandler extends Handler {

        private WeakReference<ChangeEmailAddressActivity> activityRef;

        public EmailChangeHandler(ChangeEmailAddressActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        public void setActivity(ChangeEmailAddressActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            // Cleared first so that an activity recreated after this reply does not re-attach and
            // show a progress dialog for a request that has already ended.
            activeHandler = null;

            // When the activity is already gone the reply is dropped with no message shown.
            ChangeEmailAddressActivity theActivity = activityRef.get();
            if (theActivity != null) {
                if (theActivity.progressDialog != null) {
                    theActivity.progressDialog.dismiss();
                }

                DalWebQuery.QueryResult result = (DalWebQuery.QueryResult) msg.obj;
                // Success is also routed through onCallFailed, using the changed-address id that
                // onDialogConfirmed watches for; only UNEXPECTED_RESPONSE builds its text from
                // result.data through onCallError.
                switch (result.response) {
                    case SUCCESS:
                        theActivity.onCallFailed(R.string.cust_email_changed);
                        break;
                    case SE_eCustAlreadyExists:
                        theActivity.onCallFailed(R.string.cust_email_in_use);
                        break;
                    case SE_eCustInvalidEmailDomain:
                        theActivity.onCallFailed(R.string.cust_email_domain_invalid);
                        break;
                    case SE_eCustInvalidEmailAddress:
                        theActivity.onCallFailed(R.string.cust_email_address_invalid);
                        break;
                    case SE_UNKNOWN:
                        theActivity.onCallFailed(R.string.cust_email_change_unknown_se);
                        break;
                    case INVALID_RESPONSE:
                    case UNEXPECTED_ERROR:
                    case NETWORK_ERROR:
                        theActivity.onCallFailed(R.string.network_general_error_msg);
                        break;
                    case NETWORK_TIMEOUT_ERROR:
                        theActivity.onCallFailed(R.string.network_timeout_msg);
                        break;
                    case UNEXPECTED_RESPONSE:
                        theActivity.onCallError(DalWebQuery.getErrorMessage(theActivity, result.data));
                        break;
                    default:
                        theActivity.onCallFailed(R.string.cust_email_change_general_error);
                        break;
                }
            }
        }
    }
}
