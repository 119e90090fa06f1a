/*
 * Registers a new customer account. attemptRegistration checks the network, then the name, email,
 * password length and password match, with the referral code optional. It then sends the data
 * through the session manager with an AccountCreationHandler bound to this instance by a weak
 * reference. The handler shows a dialog for each result code, and after an error it focuses the
 * field at fault. On success it leaves the email and password in DalLoginActivity's static prefill
 * fields. Confirming the account-created dialog opens the login screen and closes this one.
 */
package com.ixvaza.android.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.NetworkStateMonitor;
import com.ixvaza.android.R;
import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.ui.util.BasicMsgDialogFragment;
import com.ixvaza.android.ui.util.UiUtils;
import com.ixvaza.android.util.DeviceUtils;

import java.lang.ref.WeakReference;
import java.util.TimeZone;
import java.util.UUID;

public class CreateAccountActivity extends AppCompatActivity implements View.OnClickListener, BasicMsgDialogFragment.BasicMsgDialogListener{

    /**
     * Package-private so the nested handler can move focus to them after a server-side error.
     */
    EditText emailField;
    EditText passwordField;
    EditText referralCodeField;

    private ProgressDialog progressDialog;

    /**
     * Unlike the change screens, it is not kept in a static field, so a reply that arrives after
     * the activity is destroyed or recreated is ignored.
     */
    private static class AccountCreationHandler extends Handler {

        private WeakReference<CreateAccountActivity> activityRef;

        /**
         * The submitted credentials are kept so that on success they can be handed to the login
         * screen; hasReferral chooses which success text is shown.
         */
        private String email;
        private String password;
        private boolean hasReferral;

        public AccountCreationHandler(CreateAccountActivity activity, String email, String password, boolean hasReferral) {

            activityRef = new WeakReference<>(activity);
            this.email = email;
            this.password = password;
            this.hasReferral = hasReferral;
        }

        private void focusAndShowKeyboard(Context context, EditText editText) {

            editText.requestFocus();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }

        @Override
        public void handleMessage(Message msg) {

            CreateAccountActivity theActivity = activityRef.get();
            if (DalApplication.DEBUG) {
                String debugMessage = Thread.currentThread() + " message handler after asyncWebCustomerRegister() - activity: " + theActivity;
            }
            // Returns when the weak reference has been cleared, so nothing is shown for an
            // activity that has gone.
            if (theActivity == null) {
                return;
            }
            // isDestroyed exists only from API 17, so older devices fall back to isFinishing as
            // the check for a dead activity.
            if (Build.VERSION.SDK_INT >= 17) {
                if (theActivity.isDestroyed()) {
                    return;
                }
            }
            else {
                if (theActivity.isFinishing()) {
                    return;
                }
            }
            if (theActivity.progressDialog != null) {
                theActivity.progressDialog.dismiss();
            }

            DalWebQuery.QueryResult result = (DalWebQuery.QueryResult) msg.obj;
            switch (result.response) {
                case SUCCESS:
                    // Set before the dialog is shown, so the login screen that opens after
                    // confirmation can fill in the new credentials.
                    DalLoginActivity.prefillEmail = email;
                    DalLoginActivity.prefillPassword = password;
                    if (hasReferral) {
                        theActivity.showBasicMessage(R.string.cust_account_created_with_referral);
                    }
                    else {
                        theActivity.showBasicMessage(R.string.cust_account_created);
                    }
                    break;
                case SE_eCustAlreadyExists:
                    theActivity.showBasicMessage(R.string.cust_email_in_use);
                    // Email-related errors return focus and the keyboard to the email field; the
                    // password and referral errors below do the same for their own fields.
                    focusAndShowKeyboard(theActivity, theActivity.emailField);
                    break;
                case SE_eCustInvalidEmailDomain:
                    theActivity.showBasicMessage(R.string.cust_email_domain_invalid);
                    focusAndShowKeyboard(theActivity, theActivity.emailField);
                    break;
                case SE_eCustInvalidEmailAddress:
                    theActivity.showBasicMessage(R.string.cust_email_address_invalid);
                    focusAndShowKeyboard(theActivity, theActivity.emailField);
                    break;
                case SE_eCustResPasswordLengthError:
                    theActivity.showBasicMessage(R.string.cust_password_length_error);
                    focusAndShowKeyboard(theActivity, theActivity.passwordField);
                    break;
                case SE_eUserReferralCodeInvalid:
                    theActivity.showBasicMessage(R.string.user_referral_code_invalid);
                    focusAndShowKeyboard(theActivity, theActivity.referralCodeField);
                    break;
                case SE_eUserReferralSoftCap:
                    theActivity.showBasicMessage(R.string.user_referral_code_soft_cap);
                    focusAndShowKeyboard(theActivity, theActivity.referralCodeField);
                    break;
                case SE_UNKNOWN:
                    theActivity.showBasicMessage(R.string.cust_register_unknown_se);
                    break;
                case INVALID_RESPONSE:
                case UNEXPECTED_ERROR:
                case NETWORK_ERROR:
                // Here UNEXPECTED_RESPONSE shares the general network message instead of a text
                // built from result.data.
                case UNEXPECTED_RESPONSE:
                    theActivity.showBasicMessage(R.string.network_general_error_msg);
                    break;
                case NETWORK_TIMEOUT_ERROR:
                    theActivity.showBasicMessage(R.string.network_timeout_msg);
                    break;
                default:
                    theActivity.showBasicMessage(R.string.cust_register_general_error);
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.create_account_activity);

        emailField = findViewById(R.id.emailEditText);
        passwordField = findViewById(R.id.passwordEditText);
        referralCodeField = findViewById(R.id.referralCodeEditText);

        Drawable drawable = androidx.core.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_action_more_info);
        drawable = UiUtils.tint(drawable, androidx.core.content.ContextCompat.getColor(getApplicationContext(), R.color.dal_light_grey));
        ImageView imageView = (ImageView) findViewById(R.id.infoImageView);
        imageView.setImageDrawable(drawable);
        imageView.setOnClickListener(this);

        Button registerButton = findViewById(R.id.createAccountButton);
        registerButton.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {

        // The dialog is dismissed so it is not left attached to a destroyed window; the handler
        // then skips this instance through its destroyed check.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {

        super.onStart();
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    @Override
    public void onClick(View v) {

        int itemSelected = v.getId();
        // The info icon and the register button share this listener and are told apart by view id.
        if (itemSelected == R.id.createAccountButton) {
            attemptRegistration();
        }
        else if (itemSelected == R.id.infoImageView) {
            showBasicMessage(R.string.referral_code_prompt);
        }
    }

    private void attemptRegistration() {

        EditText nameField = (EditText) findViewById(R.id.nameEditText);
        EditText verifyPasswordField = (EditText) findViewById(R.id.verifyPasswordEditText);

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(verifyPasswordField.getWindowToken(), 0);

        // The network check runs before any field check, so with no connection the form is never
        // validated.
        if (!NetworkStateMonitor.isNetworkAvailable(this)) {
            showBasicMessage(R.string.no_network_available_msg);
            return;
        }
        String name = nameField.getText().toString().trim();
        if (name.equals("")) {
            showErrorToast(R.string.name_missing_msg);
            nameField.requestFocus();
            imm.showSoftInput(nameField, InputMethodManager.SHOW_IMPLICIT);
            return;
        }
        String email = emailField.getText().toString().trim();
        if (email.equals("")) {
            showErrorToast(R.string.account_creation_email_missing_msg);
            emailField.requestFocus();
            imm.showSoftInput(emailField, InputMethodManager.SHOW_IMPLICIT);
            return;
        }
        String password = passwordField.getText().toString().trim();
        // The password must be 8 to 30 characters after trimming; for example "secret1" (7) is
        // rejected, and so is an empty field.
        if ((password.length() < 8) || (password.length() > 30)) {
            showBasicMessage(R.string.password_invalid_msg);
            passwordField.requestFocus();
            imm.showSoftInput(passwordField, InputMethodManager.SHOW_IMPLICIT);
            return;
        }
        String verifyPassword = verifyPasswordField.getText().toString().trim();
        if (!password.equals(verifyPassword)) {
            showBasicMessage(R.string.passwords_dont_match_msg);
            verifyPasswordField.requestFocus();
            imm.showSoftInput(verifyPasswordField, InputMethodManager.SHOW_IMPLICIT);
            return;
        }
        String referralCode = referralCodeField.getText().toString().trim();

        progressDialog = ProgressDialog.show(this, "", getString(R.string.account_creation_in_progress_msg), true);
        TimeZone timeZone = TimeZone.getDefault();
        // A missing time zone or device UUID is passed on as null rather than stopping the
        // registration.
        String timeZoneId = (timeZone == null) ? null : timeZone.getID();
        UUID deviceUuid = DeviceUtils.getDeviceUuid(this);
        String deviceUuidString = (deviceUuid == null) ? null : deviceUuid.toString();
        // The referral code is optional: hasReferral is true only when the trimmed code is
        // non-empty, and the code is passed as typed, even when empty.
        AccountCreationHandler handler = new AccountCreationHandler(this, email, password, !TextUtils.isEmpty(referralCode));
        // The progress dialog shown above stays up until the handler dismisses it on the reply.
        DalSessionManager.getInstance(this).asyncWebCustomerRegister(email, name, password, referralCode, timeZoneId, "android", deviceUuidString, handler);
    }

    private void showErrorToast(int messageId) {
        // A duration of 0 is Toast.LENGTH_SHORT.
        showToast(messageId, 0);
    }

    private void showToast(int stringId, int duration) {

        Toast toast = Toast.makeText(getApplicationContext(), stringId, duration);
        toast.setGravity(Gravity.TOP, 0, 0);
        // The toast is pinned to the top with a vertical margin of 15% of the container, so the
        // keyboard that shows for the focused field does not cover it.
        toast.setMargin(0f, 0.15f);
        toast.show();
    }

    public void showBasicMessage(int messageId) {

        BasicMsgDialogFragment fragment = BasicMsgDialogFragment.forCode(messageId);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(fragment, "basic_msg_dialog_fragment");
        // Allowing state loss lets a dialog be added even after the activity state has been saved,
        // for example when a reply arrives while the screen is in the background.
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onDialogConfirmed(androidx.fragment.app.DialogFragment dialogFragment, Object reference) {

        if (DalApplication.DEBUG) {
            String debugMessage = Thread.currentThread() + " onBasicMsgPositiveClick()";
        }
        if (reference instanceof Integer) {
            int messageId = ((Integer) reference).intValue();
            // Either success message leads on to login; REORDER_TO_FRONT brings forward an
            // existing login screen instead of starting another one, and finish removes this
            // screen from the back stack.
            if ((messageId == R.string.cust_account_created) || (messageId == R.string.cust_account_created_with_referral)) {
                Intent intent = new Intent(this, DalLoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                finish();
            }
        }
    }
}
