/*
 * Lets a signed-in user set a new name, checked locally for length and then sent through the
 * session manager. A static NameChangeHandler carries the reply and survives activity recreation,
 * in the same way as the email change screen. The handler dismisses the progress dialog, turns the
 * result code into a message, and the screen finishes once the user confirms the name-changed
 * message.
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

import java.lang.ref.WeakReference;

public class ChangeNameActivity extends CallbackActivity implements View.OnClickListener {

    /**
     * Shared across instances so that a recreated activity can find and re-attach to a request
     * still in flight; it is set in startNameChange and cleared on reply or on a finishing
     * destroy.
     */
    private static NameChangeHandler activeHandler;

    private EditText nameField;
    private Button submitButton;

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.change_name_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(R.string.change_name_title);

        nameField = findViewById(R.id.changeNameField);
        submitButton = findViewById(R.id.changeNameButton);
        submitButton.setOnClickListener(this);

        nameField.requestFocus();

        // Only a restore from saved state can inherit a pending request, and then the progress
        // dialog is shown again for it.
        if ((savedInstanceState != null) && (activeHandler != null)) {
            activeHandler.setActivity(this);
            progressDialog = ProgressDialog.show(this, "", getString(R.string.changing_name_message), true);
        }
    }

    @Override
    protected void onDestroy() {

        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        // The reference is cleared on every destroy, but the handler stays through a configuration
        // change so that onCreate can re-attach it.
        if (activeHandler != null) {
            activeHandler.activityRef.clear();
            if (isFinishing()) {
                activeHandler = null;
            }
        }
        super.onDestroy();
    }

    private void startNameChange(String newName) {

        // The dialog and the handler are assigned before changeName is called, so the reply always
        // finds both set.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.changing_name_message), true);
        activeHandler = new NameChangeHandler(this);

        DalSessionManager.getInstance(this).changeName(newName, activeHandler);
    }

    @Override
    public void onDialogConfirmed(androidx.fragment.app.DialogFragment dialog, Object reference) {

        if (reference instanceof Integer) {
            int messageId = ((Integer) reference).intValue();
            if (messageId == R.string.cust_name_changed) {
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(nameField.getWindowToken(), 0);

        final String newName = nameField.getText().toString().trim();

        // The length is measured after trimming, so "  Ann  " becomes "Ann" of length 3 and
        // passes, a name of only spaces is too short, and 101 characters is too long.
        if (newName.length() < 1) {
            onCallFailed(R.string.new_name_too_short);
            nameField.requestFocus();
            imm.showSoftInput(nameField, InputMethodManager.SHOW_IMPLICIT);
        }
        else if (newName.length() > 100) {
            onCallFailed(R.string.new_name_too_long);
            nameField.requestFocus();
            imm.showSoftInput(nameField, InputMethodManager.SHOW_IMPLICIT);
        }
        else {
            startNameChange(newName);
        }
    }

    public static class NameChangeHandler extends Handler {

        private WeakReference<ChangeNameActivity> activityRef;

        public NameChangeHandler(ChangeNameActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        public void setActivity(ChangeNameActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            // Nulled before anything else so that a later recreation sees no pending request.
            activeHandler = null;

            ChangeNameActivity theActivity = activityRef.get();
            if (theActivity != null) {
                if (theActivity.progressDialog != null) {
                    theActivity.progressDialog.dismiss();
                }

                DalWebQuery.QueryResult result = (DalWebQuery.QueryResult) msg.obj;
                // SUCCESS goes through onCallFailed with the name-changed id, the value
                // onDialogConfirmed checks before finishing; result codes not listed fall to the
                // general name-change error.
                switch (result.response) {
                    case SUCCESS:
                        theActivity.onCallFailed(R.string.cust_name_changed);
                        break;
                    case SE_UNKNOWN:
                        theActivity.onCallFailed(R.string.cust_name_change_unknown_se);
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
                        theActivity.onCallFailed(R.string.cust_name_change_general_error);
                        break;
                }
            }
        }
    }
}
