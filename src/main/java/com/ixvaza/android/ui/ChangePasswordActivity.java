/*
 * Changes the account password after checking the typed current password against the one stored in
 * the session's account and checking that the new password is entered twice and within length. The
 * request goes out through the session manager with a static PasswordChangeHandler, which is
 * re-attached to a recreated activity in onCreate. Each result code becomes a message, and
 * confirming the password-changed message closes the screen.
 */
package com.ixvaza.android.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.R;
import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.model.DalAccount;

import java.lang.ref.WeakReference;

public class ChangePasswordActivity extends CallbackActivity implements View.OnClickListener {

    /**
     * Static so the pending request outlives rotation; non-null only between startPasswordChange
     * and the reply or the destroy of a finishing instance.
     */
    private static PasswordChangeHandler activeHandler;
    private EditText currentPasswordField;
    private EditText newPasswordField;
    private EditText confirmPasswordField;
    private Button submitButton;

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.change_password_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(R.string.change_password_title);

        currentPasswordField = findViewById(R.id.changeCurrentPasswordField);
        newPasswordField = findViewById(R.id.changePasswordField);
        confirmPasswordField = findViewById(R.id.changePasswordConfirmField);
        submitButton = findViewById(R.id.confirmChangeButton);
        submitButton.setOnClickListener(this);

        currentPasswordField.requestFocus();

        // A restored instance with a live handler takes over the reply and shows the progress
        // dialog again.
        if ((savedInstanceState != null) && (activeHandler != null)) {
            activeHandler.setActivity(this);
            progressDialog = ProgressDialog.show(this, "", getString(R.string.changing_password_message), true);
        }
    }

    @Override
    protected void onDestroy() {

        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        // Clearing the reference stops the reply from touching a destroyed instance; keeping the
        // handler while not finishing lets onCreate find it again.
        if (activeHandler != null) {
            activeHandler.activityRef.clear();
            if (isFinishing()) {
                activeHandler = null;
            }
        }
        super.onDestroy();
    }

    private void startPasswordChange(String newPassword) {

        progressDialog = ProgressDialog.show(this, "", getString(R.string.changing_password_message), true);
        activeHandler = new PasswordChangeHandler(this);

        // Only the new password is sent; the current password was checked locally against the
        // account before this call.
        DalSessionManager.getInstance(this).changePassword(newPassword, activeHandler);
    }

    @Override
    public void onDialogConfirmed(androidx.fragment.app.DialogFragment dialog, Object reference) {

        if (reference instanceof Integer) {
            int messageId = ((Integer) reference).intValue();
            if (messageId == R.string.cust_password_changed) {
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(newPasswordField.getWindowToken(), 0);

        final String currentPassword = currentPasswordField.getText().toString().trim();

        // With no account in the session, a click does nothing: no check runs and no message
        // appears.
        final DalAccount account = DalSessionManager.getInstance(this).getAccount();
        if (account != null) {
            // The trimmed input is compared with the stored account password, so leading or
            // trailing spaces typed around the current password are ignored.
            if (currentPassword.equals(account.getPassword())) {
                final String newPassword = newPasswordField.getText().toString().trim();
                final String confirmPassword = confirmPasswordField.getText().toString().trim();

                if (newPassword.equals(confirmPassword)) {
                    // The limit is 8 to 30 characters after trimming: "abc12345" (8) is sent,
                    // while "abc1234" (7) or a 31-character value shows the length error.
                    if ((newPassword.length() < 8) || (newPassword.length() > 30)) {
                        onCallFailed(R.string.cust_password_length_error);
                        newPasswordField.requestFocus();
                        imm.showSoftInput(newPasswordField, InputMethodManager.SHOW_IMPLICIT);
                    }
                    else {
                        startPasswordChange(newPassword);
                    }
                }
                else {
                    // A mismatch moves focus to the confirm field rather than the new-password
                    // field.
                    onCallFailed(R.string.passwords_dont_match_msg);
                    confirmPasswordField.requestFocus();
                    imm.showSoftInput(confirmPasswordField, InputMethodManager.SHOW_IMPLICIT);
                }
            }
            else {
                onCallFailed(R.string.wrong_password);
                currentPasswordField.requestFocus();
                imm.showSoftInput(currentPasswordField, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    public static class PasswordChangeHandler extends Handler {

        private WeakReference<ChangePasswordActivity> activityRef;

        public PasswordChangeHandler(ChangePasswordActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        public void setActivity(ChangePasswordActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            // Dropped first so that a recreated activity does not re-attach to a request that has
            // already been answered.
            activeHandler = null;

            ChangePasswordActivity theActivity = activityRef.get();
            if (theActivity != null) {
                if (theActivity.progressDialog != null) {
                    theActivity.progressDialog.dismiss();
                }

                DalWebQuery.QueryResult result = (DalWebQuery.QueryResult) msg.obj;
                // SUCCESS is routed through onCallFailed with the password-changed id so that
                // onDialogConfirmed can finish on it; a server length rejection reuses the same
                // text as the local length check.
                switch (result.response) {
                    case SUCCESS:
                        theActivity.onCallFailed(R.string.cust_password_changed);
                        break;
                    case SE_eCustResPasswordLengthError:
                        theActivity.onCallFailed(R.string.cust_password_length_error);
                        break;
                    case SE_UNKNOWN:
                        theActivity.onCallFailed(R.string.cust_password_change_unknown_se);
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
                        theActivity.onCallFailed(R.string.cust_password_change_general_error);
                        break;
                }
            }
        }
    }
}
