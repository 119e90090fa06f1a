/*
 * Buttons reach onClick, which routes to submitCode or requestNewCode; both check their input, the
 * throttle and the network, then call startTask. startTask cancels any running request and starts
 * a ConfirmTask, keeping it in backgroundTask. The task sends one web query. On success it
 * refreshes the stored account, or saves the new code and the throttle time. Its onPostExecute
 * turns the server's answer into a message or into onCallerIdConfirmed. onDestroy detaches the
 * task from the activity before cancelling it, so a late result never reaches a destroyed screen.
 */
package com.ixvaza.android.callerid.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.NetworkStateMonitor;
import com.ixvaza.android.R;
import com.ixvaza.android.fcm.FcmManager;
import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.model.DalCustomer;
import com.ixvaza.android.throttle.ConfCodeThrottle;
import com.ixvaza.android.ui.DalMainActivity;

import java.text.DateFormat;
import java.util.Date;

/**
 * Activity where the user confirms the pending caller ID (the account's secondary key) with the
 * code the server sent by SMS or read out in a call (caller_id_confirm). A new code can be asked
 * for by SMS (confirmation_code_sms) or by call (confirmation_code_call), no sooner than
 * ConfCodeThrottle allows.
 */
public class CallerIdConfirmActivity extends CallerIdBaseActivity implements View.OnClickListener {

    /**
     * The task type picks the web query in doInBackground, the progress text and the success
     * handling; only TASK_CONFIRM takes a parameter, the typed code.
     */
    private static final int TASK_CONFIRM = 0;
    private static final int TASK_RESEND_SMS = 1;
    private static final int TASK_RESEND_CALL = 2;

    private EditText codeEditText;

    /**
     * Runs one caller ID request in the background (confirm, or a new code by SMS or call) and
     * maps the server's answer to a message. Like the add screen's task it holds the activity
     * until onDestroy clears the reference.
     */
    private static class ConfirmTask extends AsyncTask<Object, Void, DalWebQuery.QueryResult> {

        /**
         * Cleared by the activity's onDestroy; doInBackground, onPostExecute and onCancelled check
         * it before using the activity.
         */
        private CallerIdConfirmActivity activity;
        private ProgressDialog progressDialog;
        private int taskType;

        public ConfirmTask(CallerIdConfirmActivity activity, int taskType) {
            this.activity = activity;
            this.taskType = taskType;
            // Created once in the constructor so that onPostExecute and onCancelled dismiss the
            // same dialog that onPreExecute showed.
            progressDialog = new ProgressDialog(activity);
        }

        @Override
        protected void onPreExecute() {
            // Confirming has its own progress text; both kinds of new-code request share
            // caller_id_progress_msg.
            progressDialog.setMessage(activity.getString(taskType == TASK_CONFIRM ? R.string.caller_id_confirm_progress_msg : R.string.caller_id_progress_msg));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            // Dismissing the dialog with back cancels the task with interrupt, so onCancelled runs
            // in place of onPostExecute and no result message appears.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    cancel(true);
                }
            });
            progressDialog.show();
        }

        @Override
        protected DalWebQuery.QueryResult doInBackground(Object... params) {

            // onDestroy may have cleared the reference before the task ran; the null result makes
            // onPostExecute show nothing.
            if(activity == null) {
                return null;
            }

            DalSessionManager sessionManager = DalSessionManager.getInstance(activity);
            DalAccount account = sessionManager.getAccount();
            // Without a stored account there are no credentials to send, and a task cancelled by
            // now skips the request; both end silently with null.
            if(account == null || isCancelled()) {
                return null;
            }

            DalWebQuery.QueryResult queryResult;
            if(taskType == TASK_CONFIRM) {
                // params[0] is the trimmed, non-empty code from submitCode; the new-code tasks are
                // started with null.
                queryResult = DalWebQuery.confirmCallerId(account.getUserName(), account.getPassword(), (String) params[0]);
                // The confirmed number becomes the account's caller ID, so the stored customer is
                // fetched again before the next screen reads it.
                if(queryResult != null && queryResult.response == DalWebQuery.WebQueryResponse.SUCCESS) {
                    sessionManager.refreshAccount();
                }
            }
            else {
                if(taskType == TASK_RESEND_SMS) {
                    queryResult = DalWebQuery.requestConfirmationSms(account.getUserName(), account.getPassword());
                }
                else {
                    queryResult = DalWebQuery.requestConfirmationCall(account.getUserName(), account.getPassword());
                }
                // Only a successful request saves the request time below, so a failed SMS or call
                // can be retried at once without waiting.
                if(queryResult != null && queryResult.response == DalWebQuery.WebQueryResponse.SUCCESS) {
                    if(queryResult.data instanceof DalCustomer) {
                        DalCustomer customer = (DalCustomer) queryResult.data;
                        String confCode = customer.getConfCode();
                        // The returned customer carries the number and its new code; with an empty
                        // or missing code the stored names stay as they were.
                        if(confCode != null && confCode.length() > 0) {
                            sessionManager.updateNames(customer.getCallerId(), confCode);
                        }
                    }
                    // getRemainingWaitTime in requestNewCode counts the next wait from this saved
                    // time.
                    ConfCodeThrottle.saveLastConfCodeRequestTime(activity);
                }
            }
            return queryResult;
        }

        @Override
        protected void onPostExecute(DalWebQuery.QueryResult queryResult) {

            if(activity == null) {
                return;
            }

            if(progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // A null result (no activity, no account, cancelled early, or no answer from the
            // query) ends the task with no message.
            if(queryResult == null) {
                return;
            }

            // Each server answer maps to one message. A successful new-code request shows its
            // "sent" or "placed" text through the same onCallFailed path as the errors.
            switch (queryResult.response) {
                case SUCCESS:
                    if(taskType == TASK_CONFIRM) {
                        activity.onCallerIdConfirmed();
                    }
                    else {
                        activity.onCallFailed(taskType == TASK_RESEND_SMS ? R.string.caller_id_code_sms_sent : R.string.caller_id_code_call_placed);
                    }
                    break;

                case SE_eCustConfirmationKeyInvalid:
                    activity.onCallFailed(R.string.caller_id_code_invalid);
                    break;

                // A number the server already holds as confirmed is handled like a correct code,
                // so the user moves on all the same.
                case SE_eCustAlreadyConfirmed:
                    activity.onCallerIdConfirmed();
                    break;

                case SE_eCallerIdVerificationAttemptsAttemptsExceeded:
                case SE_eCallerIdVerificationAttemptsLimitExceeded:
                    activity.onCallFailed(R.string.caller_id_limit_exceeded);
                    break;

                case SE_eCallerIdVerificationAttemptsTooEarly:
                    activity.onCallFailed(R.string.caller_id_too_early);
                    break;

                case SE_eCallManagerMaxAttempts:
                    activity.onCallFailed(R.string.caller_id_call_manager_max_attempts);
                    break;

                case SE_eCallMaxConcurrentCalls:
                    activity.onCallFailed(R.string.caller_id_call_max_concurrent_calls);
                    break;

                case SE_eCallServerRejected:
                    activity.onCallFailed(R.string.caller_id_call_server_rejected);
                    break;

                case SE_eSMS:
                case SE_eSMSFailed:
                    activity.onCallFailed(R.string.caller_id_sms_failed);
                    break;

                case SE_eSMSNoServers:
                    activity.onCallFailed(R.string.caller_id_sms_no_servers);
                    break;

                case SE_UNKNOWN:
                    activity.onCallFailed(R.string.caller_id_unknown_se);
                    break;

                // The three general failures share one network message; only a timeout gets its
                // own.
                case INVALID_RESPONSE:
                case UNEXPECTED_ERROR:
                case NETWORK_ERROR:
                    activity.onCallFailed(R.string.network_general_error_msg);
                    break;

                case NETWORK_TIMEOUT_ERROR:
                    activity.onCallFailed(R.string.network_timeout_msg);
                    break;

                // The error text is built from the result's data and shown as a plain string, not
                // a string resource.
                case UNEXPECTED_RESPONSE:
                    activity.onCallError(DalWebQuery.getErrorMessage(activity, queryResult.data));
                    break;

                default:
                    activity.onCallFailed(R.string.caller_id_general_error);
                    break;
            }
        }

        @Override
        protected void onCancelled() {
            // With a null activity, onDestroy has run and the dialog is left alone.
            if(activity != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * From the login flow the confirmed account goes on to the main screen; from the account
     * screen it simply returns there.
     */
    private void onCallerIdConfirmed() {
        // The account has its caller ID now, so its push token can be registered.
        FcmManager.refreshRegistration(this);
        // startedFromLogin goes to the main screen before this one finishes; otherwise finish
        // alone returns to the screen below.
        if(startedFromLogin) {
            startActivity(new Intent(this, DalMainActivity.class));
        }
        finish();
    }

    private void submitCode() {
        // Surrounding spaces are dropped, so a field holding only spaces counts as a missing code
        // and is reported before the network check.
        String code = codeEditText.getText().toString().trim();
        if(code.length() == 0) {
            onCallFailed(R.string.caller_id_code_missing_msg);
            return;
        }
        if(!NetworkStateMonitor.isNetworkAvailable(this)) {
            onCallFailed(R.string.caller_id_no_network_msg);
            return;
        }
        startTask(TASK_CONFIRM, code);
    }

    private void requestNewCode(int taskType) {
        // The throttle is checked before the network, so a user who must wait sees the time even
        // when offline. With 90000 ms left at 10:00:00, the wait date is 10:01:30, formatted in
        // the default locale's medium time style.
        long remainingWaitTime = ConfCodeThrottle.getRemainingWaitTime(this);
        if(remainingWaitTime > 0) {
            Date waitDate = new Date(System.currentTimeMillis() + remainingWaitTime);
            String waitTime = DateFormat.getTimeInstance(DateFormat.MEDIUM).format(waitDate);
            onCallError(String.format(getString(R.string.caller_id_wait_msg), waitTime));
            return;
        }
        if(!NetworkStateMonitor.isNetworkAvailable(this)) {
            onCallFailed(R.string.caller_id_no_network_msg);
            return;
        }
        startTask(taskType, null);
    }

    private void startTask(int taskType, String code) {
        // Only one request runs at a time: the older task is cancelled, and its onCancelled takes
        // the place of its result handling.
        if(backgroundTask != null) {
            backgroundTask.cancel(true);
        }
        // The code becomes params[0] in doInBackground; the new-code requests pass null.
        backgroundTask = new ConfirmTask(this, taskType).execute(code);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.confirmButton:
                submitCode();
                break;
            case R.id.resendSmsButton:
                requestNewCode(TASK_RESEND_SMS);
                break;
            case R.id.resendCallButton:
                requestNewCode(TASK_RESEND_CALL);
                break;
            // The add screen gets the same started_from_login flag, so the flow after a new number
            // is confirmed ends in the same place; this screen finishes and leaves the back stack.
            case R.id.changeNumberButton: {
                Intent intent = new Intent(this, CallerIdAddActivity.class);
                intent.putExtra("started_from_login", startedFromLogin);
                startActivity(intent);
                finish();
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.caller_id_confirm_activity);

        Bundle bundle = getIntent().getExtras();
        // Missing extras count as not started from login.
        startedFromLogin = bundle == null ? false : bundle.getBoolean("started_from_login");

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setupToolbar(toolbar);
        // The up arrow is shown only outside the login flow.
        getToolbarActionBar().setDisplayHomeAsUpEnabled(!startedFromLogin);

        // The pending number, and for a landline (number given as not mobile) the hint that the
        // code comes in a call.
        TextView numberTextView = findViewById(R.id.pendingCallerIdTextView);
        // The account's secondary key is the number awaiting confirmation; without an account or
        // key the layout's own text stays.
        DalAccount account = DalSessionManager.getInstance(this).getAccount();
        if(account != null && account.getCustomerSecondaryKey() != null) {
            numberTextView.setText(account.getCustomerSecondaryKey());
        }
        // Only an explicit false picks the call text; true or no stored option (null) shows the
        // SMS text.
        Boolean mobile = ConfCodeThrottle.getPendingNumberOption(this);
        TextView instructionTextView = findViewById(R.id.callerIdConfirmTextView);
        instructionTextView.setText(mobile != null && !mobile ? R.string.caller_id_confirm_call_msg : R.string.caller_id_confirm_sms_msg);

        codeEditText = findViewById(R.id.confCodeEditText);

        // All four buttons share this activity as listener, and onClick tells them apart by view
        // id.
        Button button = findViewById(R.id.confirmButton);
        button.setOnClickListener(this);
        button = findViewById(R.id.resendSmsButton);
        button.setOnClickListener(this);
        button = findViewById(R.id.resendCallButton);
        button.setOnClickListener(this);
        button = findViewById(R.id.changeNumberButton);
        button.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // The reference is cleared first so that none of the task's later callbacks touch this
        // activity; cancel then stops the request.
        if(backgroundTask != null) {
            if(backgroundTask instanceof ConfirmTask) {
                ((ConfirmTask) backgroundTask).activity = null;
            }
            backgroundTask.cancel(true);
        }
        super.onDestroy();
    }
}
