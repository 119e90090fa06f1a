/*
 * Collects a phone number through an on-screen keypad, formats it as it is typed, shows a flag for
 * the detected or picked calling code, and registers the number as a caller ID in the background.
 * Keypad presses are sent as key events into a field the system keyboard cannot focus. Each edit
 * then runs onTextChanged, which calls reformatPhoneText and rescales the text. The region picker
 * returns through onActivityResult and rewrites the '+' prefix while fromRegionPicker suppresses
 * detection. The Done button runs submitPhoneNumber, which checks the throttle, validates the
 * number and asks for confirmation. RegisterTask then calls the web service and maps the response
 * to the confirm screen or to an error message.
 */
package com.ixvaza.android.callerid.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.NetworkStateMonitor;
import com.ixvaza.android.R;
import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.model.DalCustomer;
import com.ixvaza.android.throttle.ConfCodeThrottle;
import com.ixvaza.android.ui.RegionCodesActivity;
import com.ixvaza.android.ui.custom.Keypad;
import com.ixvaza.android.ui.util.UiUtils;
import com.ixvaza.android.util.CountryCodeCache;
import com.ixvaza.android.util.PhoneNumberTextWatcher;
import com.ixvaza.android.util.PhoneNumbers;

import java.text.DateFormat;
import java.util.Date;
import java.util.regex.Matcher;

/**
 * Activity displayed when asking the user to enter his new Caller Id
 */
public class CallerIdAddActivity extends CallerIdBaseActivity implements View.OnClickListener, View.OnLongClickListener, Keypad.KeypadListener, TextWatcher {
    
    private final static String TAG = CallerIdAddActivity.class.getSimpleName();

    private EditText phoneEditText;
    private PhoneNumberTextWatcher phoneFormatter;
    private ImageView flagImageView;
    private Drawable flagDrawable;
    /**
     * True only while onKeyPressed clears the field for a '+' key, so updateFormatterForNumber
     * turns formatting off during that clear.
     */
    private boolean updatingText;
    /**
     * Holds the calling-code digits that follow '+', for example "44"; empty when none is known.
     * updateRegionFromNumber uses it to skip lookups while the prefix is unchanged.
     */
    private String regionCode = "";
    /**
     * Used as the flag drawable name prefix (value + "_h") and sent to the region picker as
     * "initial_cc"; empty when unknown.
     */
    private String countryCode = "";
    /**
     * Set only while onActivityResult edits the text, so the text-change callbacks do not redetect
     * the region and overwrite the one just picked.
     */
    private boolean fromRegionPicker = false;


    /**
     * Static nested task that reaches the activity only through its activity field, which
     * onDestroy sets to null; every callback returns early once that field is null. Params are [0]
     * the digits-only number as a String and [1] the mobile flag as a Boolean, which may be null.
     */
    private static class RegisterTask extends AsyncTask<Object, Void, DalWebQuery.QueryResult> {

        private CallerIdAddActivity activity;
        private ProgressDialog progressDialog;

        /**
         * Written in doInBackground and read in onPostExecute to pick the rate message; stays null
         * if the task returns before reading its params.
         */
        private Boolean mobileFlag;

        public RegisterTask(CallerIdAddActivity activity) {
            this.activity = activity;
            progressDialog = new ProgressDialog(activity);
        }

        @Override
        protected DalWebQuery.QueryResult doInBackground(Object... params) {

            if(activity == null) {
                return null;
            }

            DalSessionManager sessionManager = DalSessionManager.getInstance(activity);
            DalAccount account = sessionManager.getAccount();

            // Without a stored account the task returns null, so onPostExecute only dismisses the
            // progress dialog and shows no message.
            if(account != null) {
                if(isCancelled()) {
                    return null;
                }
                String phoneNumber = (String) params[0];
                mobileFlag = (Boolean) params[1];

                DalWebQuery.QueryResult queryResult = DalWebQuery.addCallerId(account.getUserName(), account.getPassword(), phoneNumber, mobileFlag, NetworkStateMonitor.isVpnActive(activity));

                // The confirmation code and pending number type are stored only when SUCCESS
                // carries a non-empty code. The request time is saved on every SUCCESS, so the
                // throttle starts even when no code came back.
                if(queryResult != null && queryResult.response == DalWebQuery.WebQueryResponse.SUCCESS) {
                    DalCustomer customer = (DalCustomer) queryResult.data;
                    String confCode = customer.getConfCode();
                    if(confCode != null && confCode.length() > 0) {
                        sessionManager.updateNames(customer.getCallerId(), confCode);
                        ConfCodeThrottle.setPendingNumberOption(activity, mobileFlag);
                    }
                    ConfCodeThrottle.saveLastConfCodeRequestTime(activity);
                }

                // The server reports the caller ID step as unnecessary, so the account is reloaded
                // before the matching message is shown.
                if(queryResult != null && queryResult.response == DalWebQuery.WebQueryResponse.SE_eCallManagerUnnecessary) {
                    sessionManager.refreshAccount();
                }

                return queryResult;
            }

            return null;
        }

        @Override
        protected void onPostExecute(DalWebQuery.QueryResult queryResult) {

            if(activity == null) {
                return;
            }

            // Dismissed before any branch, so an error dialog or the confirm screen never opens
            // under the spinner.
            if(progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if(queryResult != null) {
                switch (queryResult.response) {
                    // A SUCCESS without a confirmation code is reported as a general error rather
                    // than opening the confirm screen.
                    case SUCCESS: {

                        DalCustomer customer = (DalCustomer) queryResult.data;
                        String confCode = customer.getConfCode();
                        if(confCode != null && confCode.length() > 0) {
                            Intent intent = new Intent(activity, CallerIdConfirmActivity.class);
                            intent.putExtra("started_from_login", activity.startedFromLogin);
                            activity.startActivity(intent);
                            activity.finish();
                        }
                        else {
                            activity.onCallFailed(R.string.caller_id_general_error);
                        }

                        break;
                    }
                    case SE_eCallerIdRegistrationAlreadyClaimed:
                        activity.onCallFailed(R.string.caller_id_already_claimed);
                        break;

                    case SE_eCallerIDRegistrationCountryMatchFailure:
                        activity.onCallFailed(R.string.caller_id_country_match_failure);
                        break;

                    case SE_eCallerIDRegistrationVoipNumberFound:
                        activity.onCallFailed(R.string.caller_id_voip_number_found);
                        break;

                    case SE_eCallerIdVerificationAttemptsLimitExceeded:
                        activity.onCallFailed(R.string.caller_id_limit_exceeded);
                        break;

                    case SE_eCallerIdVerificationAttemptsTooEarly:
                        activity.onCallFailed(R.string.caller_id_too_early);
                        break;

                    case SE_eCallManagerMaxAttempts:
                        activity.onCallFailed(R.string.caller_id_call_manager_max_attempts);
                        break;

                    case SE_eCallManagerUnnecessary:
                        activity.onCallFailed(R.string.caller_id_call_manager_unnecessary_1);
                        break;

                    case SE_eCallMaxConcurrentCalls:
                        activity.onCallFailed(R.string.caller_id_call_max_concurrent_calls);
                        break;

                    case SE_eCallServerRejected:
                        activity.onCallFailed(R.string.caller_id_call_server_rejected);
                        break;

                    case SE_eNumberInvalid:
                    case SE_eNumberInvalidExtension:
                    case SE_eNumberInvalidMalformed:
                    case SE_eNumberInvalidPrefix:
                        activity.onCallFailed(R.string.caller_id_number_invalid);
                        break;

                    case SE_eRateBlocked:
                    case SE_eRateNotFound:
                        // The second rate message appears only for an explicit landline choice
                        // (false); mobile (true) or no choice (null) gets the first.
                        if(mobileFlag != null && !mobileFlag) {
                            activity.onCallFailed(R.string.caller_id_rate_not_found_or_blocked_2);
                        }
                        else {
                            activity.onCallFailed(R.string.caller_id_rate_not_found_or_blocked_1);
                        }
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

                    case INVALID_RESPONSE:
                    case UNEXPECTED_ERROR:
                    case NETWORK_ERROR:
                        activity.onCallFailed(R.string.network_general_error_msg);
                        break;

                    case NETWORK_TIMEOUT_ERROR:
                        activity.onCallFailed(R.string.network_timeout_msg);
                        break;

                    // Only this case shows server-supplied text via onCallError; every other case
                    // passes a string resource to onCallFailed.
                    case UNEXPECTED_RESPONSE:
                        activity.onCallError(DalWebQuery.getErrorMessage(activity, queryResult.data));
                        break;

                    default:
                        activity.onCallFailed(R.string.caller_id_general_error);
                        break;
                }
            }
        }

        /**
         * Runs instead of onPostExecute after cancel(true), so on cancel no result is handled and
         * only the spinner is closed.
         */
        @Override
        protected void onCancelled() {
            if(activity != null) {
                if(progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }

        /**
         * Runs on the main thread before doInBackground. The dialog is cancelable, and backing out
         * of it cancels the task.
         */
        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(activity.getString(R.string.caller_id_progress_msg));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {

                    if(DalApplication.DEBUG) {
                        String dbgInfo = TAG;
                    }

                    cancel(true);
                }
            });
            progressDialog.show();
        }
    }


    /**
     * Validates the entered number, builds the digits-only number to send and a display form, then
     * shows a confirmation dialog whose OK starts RegisterTask. The request is refused early while
     * the throttle's wait is pending.
     */
    private void submitPhoneNumber() {

        long remainingWaitTime = ConfCodeThrottle.getRemainingWaitTime(this);
        // The wait is shown as the clock time at which it ends; for example, 90000 ms remaining
        // shows the current time plus 90 seconds in medium time style.
        if(remainingWaitTime > 0) {
            Date waitDate = new Date(System.currentTimeMillis() + remainingWaitTime);
            DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
            String waitTime = dateFormat.format(waitDate);
            onCallError(String.format(getString(R.string.caller_id_wait_msg), waitTime));
            return;
        }

        String enteredPhoneNumber = phoneEditText.getText().toString();

        if(enteredPhoneNumber != null) {

            String strippedPhoneNumber;
            // This local shadows the countryCode field. It is filled only from splitNumber on the
            // entered text and never from the picked flag.
            String countryCode = "";
            String nationalNumber = "";

            if(DalApplication.DEBUG) {
                String dbgInfo = "phoneText: " + enteredPhoneNumber;
            }

            Matcher matcher = DalSessionManager.PHONE_STRIP_PATTERN.matcher(enteredPhoneNumber);
            strippedPhoneNumber = matcher.replaceAll("");

            if(DalApplication.DEBUG) {
                String dbgInfo = "strippedPhoneText: " + strippedPhoneNumber;
            }

            // Make sure we have enough digits
            if(strippedPhoneNumber.length() < 6) {
                onCallFailed(R.string.caller_id_valid_number_msg);
                return;
            }

            // Parse out country code and national number
            Pair<String, String> countryAndPhone = PhoneNumbers.splitNumber(this, strippedPhoneNumber);
            // When splitNumber returns null, both parts stay empty and the raw stripped number is
            // used further down.
            if(countryAndPhone != null) {
                countryCode = countryAndPhone.first;
                nationalNumber = countryAndPhone.second;
            }

            // Numbers with calling code 1 have to be 10 digits long
            if(countryCode != null && countryCode.equals("1") && nationalNumber.length() != 10) {
                onCallFailed(R.string.caller_id_ten_digit_msg);
                return;
            }

            String fullPhoneNumber = null;

            // Network needs to be on!
            if(NetworkStateMonitor.isNetworkAvailable(this)) {

                // Read the selected number type - selectedCellFlag stays null if neither option is checked.
                RadioGroup rg = (RadioGroup) findViewById(R.id.phoneNumberTypeRadioGroup);
                Boolean selectedCellFlag = null;
                if(rg.getCheckedRadioButtonId() == R.id.mobileRadioButton) {
                    selectedCellFlag = true;
                } else if(rg.getCheckedRadioButtonId() == R.id.landlineRadioButton) {
                    selectedCellFlag = false;
                }

                String message;
                // Only an explicit landline choice gets the call-approval wording; mobile or no
                // choice gets the SMS wording.
                if(selectedCellFlag != null && !selectedCellFlag) {
                    message = getString(R.string.caller_id_call_approval_msg);
                }
                else {
                    message = getString(R.string.caller_id_sms_approval_msg);

                    // For calling code 52, prefix the national number with "1" and extend the message
                    if(countryCode != null && countryCode.equals("52") && !nationalNumber.startsWith("1")) {
                        nationalNumber = "1" + nationalNumber;
                        message += getString(R.string.caller_id_sms_approval_msg_mexican_code);
                    }
                }

                // With a known calling code, the sent number is code + national digits without
                // '+', e.g. "5215512345678", and the displayed form is "(+52) 15512345678".
                // Otherwise a leading '+' is dropped, or the stripped text is sent as is.
                if (countryCode != null && countryCode.length() != 0) {
                    fullPhoneNumber = countryCode + nationalNumber;
                    strippedPhoneNumber = "(+" + countryCode + ") " + nationalNumber;
                }
                else if(strippedPhoneNumber.startsWith("+")) {
                    fullPhoneNumber = strippedPhoneNumber.substring(1);
                }
                else {
                    fullPhoneNumber = strippedPhoneNumber;
                }

                // Generate the dialog message based on the message and formatted number
                String confirmMsg = String.format(message, strippedPhoneNumber);
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
                builder.setMessage(confirmMsg);
                // Not cancelable, so the dialog closes only through its two buttons.
                builder.setCancelable(false);

                final String finalPhoneNumber = fullPhoneNumber;
                final Boolean finalSelectedCellFlag = selectedCellFlag;

                builder.setPositiveButton(R.string.okay,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                        // Any earlier task is cancelled first, so only one registration runs at a
                        // time.
                        if (backgroundTask != null) {
                            backgroundTask.cancel(true);
                        }
                        // The argument order must match the casts in doInBackground: number first,
                        // then the Boolean flag.
                        backgroundTask = new RegisterTask(CallerIdAddActivity.this).execute(finalPhoneNumber, finalSelectedCellFlag);
                    }
                });

                builder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                Dialog alert = builder.create();
                alert.setOwnerActivity(this);
                alert.show();
            }
            else {
                onCallFailed(R.string.caller_id_no_network_msg);
            }
        }
    }


    /**
     * Runs on every text change from onTextChanged. It strips the text, sets the formatter's mode
     * from the result, and tries to detect the region.
     */
    private void reformatPhoneText() {

        String phoneText = phoneEditText.getText().toString();

        if(phoneText != null) {

            String strippedPhoneNumber = phoneText;
            Matcher matcher = DalSessionManager.PHONE_STRIP_PATTERN.matcher(strippedPhoneNumber);
            strippedPhoneNumber = matcher.replaceAll("");

            updateFormatterForNumber(strippedPhoneNumber);

            // With formatting off, leftover formatting characters are removed by replacing the
            // text with its stripped form and moving the cursor to the end. That setText fires
            // onTextChanged again, so this method runs once more on the new text.
            if(!phoneFormatter.isFormatEnabled() && (phoneText.contains("x") || phoneText.contains("(") || phoneText.contains(")") || phoneText.contains("-"))) {
                phoneEditText.setText(strippedPhoneNumber);
                phoneEditText.setSelection(phoneEditText.length());
            }

            // Do a best effort at finding the 'initial' flag
            if(!fromRegionPicker) {
                updateRegionFromNumber(strippedPhoneNumber);
            }
        }
    }


    /**
     * Returns true only when the character at index is a space or hyphen; an index at or past the
     * end gives false. For example, in "+1 212", index 2 is true.
     */
    private boolean isSeparatorAt(int index) {
        if(phoneEditText.length() > index) {
            String separator = phoneEditText.getText().subSequence(index, index + 1).toString();
            if(separator.equals(" ") || separator.equals("-")) {
                return true;
            }
        }
        return false;
    }


    /**
     * Sets the region and flag from a '+' prefix. Text without '+', or only "+", clears both and
     * shows the placeholder flag.
     */
    private void updateRegionFromNumber(String phoneText) {

        // If numbers are provided with a '+', we can try to figure out the country
        if(phoneText.startsWith("+") && phoneText.length() > 1) {

            // Only resolve again when the current calling code no longer matches the prefix
            if ((regionCode.length() == 0) || (!phoneText.startsWith("+" + regionCode))) {

                Pair<String, String> match = PhoneNumbers.matchCallingCode(this, phoneText.substring(1));
                if (match != null) {
                    if (DalApplication.DEBUG) {
                        String dbgInfo = Thread.currentThread() + " Implicit region selection";
                    }

                    this.regionCode = match.first;
                    this.countryCode = match.second;

                    // Update the flag icon
                    final int id = this.getResources().getIdentifier(match.second + "_h", "drawable", this.getPackageName());
                    if (id != 0) {
                        flagImageView.setImageResource(id);
                    }

                    // Insert a separator after the calling code if missing
                    if (!isSeparatorAt(match.first.length() + 1)) {
                        phoneEditText.getText().replace(match.first.length() + 1, match.first.length() + 1, " ");
                    }
                } else {
                    this.regionCode = "";
                    this.countryCode = "";
                    resetFlagIcon();
                }
            }
        }
        else {
            this.regionCode = "";
            this.countryCode = "";
            resetFlagIcon();
        }
    }


    /**
     * A "+1" prefix turns formatting on and any other '+' prefix turns it off. Without '+',
     * formatting is on only when the account country uses NANP format and no '+' reset is in
     * progress. Without an account the mode is left as it was.
     */
    private void updateFormatterForNumber(String phoneNumber) {

        if(phoneNumber.startsWith("+")) {
            if(phoneNumber.startsWith("+1")) {
                phoneFormatter.setFormatEnabled(true);
            }
            else {
                phoneFormatter.setFormatEnabled(false);
            }
        }
        else {
            DalAccount account = DalSessionManager.getInstance(CallerIdAddActivity.this).getAccount();
            if(account != null) {
                if(!CountryCodeCache.getInstance(CallerIdAddActivity.this).usesNanpFormat(account.getCountry()) || updatingText) {
                    phoneFormatter.setFormatEnabled(false);
                }
                else {
                    phoneFormatter.setFormatEnabled(true);
                }
            }
        }
    }

    /**
     * The tinted placeholder is built once and cached in flagDrawable, then reused on later
     * resets.
     */
    private void resetFlagIcon() {
        if(flagDrawable == null) {
            int color = ContextCompat.getColor(this, R.color.dal_dark_main);
            flagDrawable = UiUtils.tint(ContextCompat.getDrawable(this, R.drawable.flag_icon_black), color);
        }
        flagImageView.setImageDrawable(flagDrawable);
    }


    /**
     * Only confirming the dialog for the "call manager unnecessary" message finishes the activity;
     * any other result leaves the screen open.
     */
    @Override
    public void onDialogConfirmed(androidx.fragment.app.DialogFragment dialog, Object resultData) {
        boolean finishActivity = false;

        if(resultData instanceof Integer) {
            int messageId = (int)resultData;
            if(messageId == R.string.caller_id_call_manager_unnecessary_1) {
                finishActivity = true;
            }
        }

        if(finishActivity) {
            finish();
        }
    }

    @Override
    public void onKeyPressed(int keyEventValue) {
        if(DalApplication.DEBUG) {
            String dbgInfo = Thread.currentThread() + "Keypad clicked - keyCode: " + keyEventValue;
        }

        // A '+' clears the field first, with updatingText set so the formatter is off during the
        // clear, and then the '+' itself is typed below.
        if(keyEventValue == KeyEvent.KEYCODE_PLUS) {
            updatingText = true;
            phoneEditText.setText("");
            updatingText = false;
            flagImageView.setVisibility(View.VISIBLE);
        }

        // Key presses are ignored once the text, separators included, reaches 30 characters.
        if(phoneEditText.getText().length() < 30) {
            KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, keyEventValue);
            phoneEditText.onKeyDown(keyEventValue, keyEvent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handle user selecting a new country flag
        if(requestCode == 888 && resultCode == RESULT_OK){
            String newRegionCode = data.getStringExtra("Region_Code");
            String newCountryCode = data.getStringExtra("Country_Code");

            if(newRegionCode != null && newCountryCode != null) {

                final int id = this.getResources().getIdentifier(newCountryCode + "_h", "drawable", this.getPackageName());
                if(id != 0) {
                    flagImageView.setImageResource(id);
                }

                // Set before editing the text, so the text-change callbacks keep the picked
                // region, and cleared once the prefix edit is done.
                fromRegionPicker = true;
                this.regionCode = newRegionCode;
                this.countryCode = newCountryCode;

                String phoneText = phoneEditText.getText().toString();

                Matcher phoneTextMatcher = DalSessionManager.PHONE_STRIP_PATTERN.matcher(phoneText);
                phoneText = phoneTextMatcher.replaceAll("");

                // If an existing E.164 number, find the existing prefix (without using this.regionCode), replace it and
                // then user can edit the rest of the number afterwards.
                if(phoneText.startsWith("+")) {
                    Pair<String, String> match = PhoneNumbers.matchCallingCode(this, phoneText.substring(1));
                    if(match == null) {
                        String separator = "";
                        if (!CallerIdAddActivity.this.isSeparatorAt(1)) {
                            separator = " ";
                        }
                        phoneEditText.getText().replace(1, 1, newRegionCode + separator);
                    } else {
                        String currentE164 = match.first;

                        if(DalApplication.DEBUG) {
                            String dbgInfo = "currentE164: " + currentE164;
                        }

                        String separator = "";
                        if (!CallerIdAddActivity.this.isSeparatorAt(currentE164.length() + 1)) {
                            separator = " ";
                        }
                        phoneEditText.getText().replace(1, currentE164.length() + 1, newRegionCode + separator);
                    }
                }
                // Without a leading '+', insert '+' and the new calling code
                else {
                    String separator = "";
                    if(!CallerIdAddActivity.this.isSeparatorAt(0)) {
                        separator = " ";
                    }
                    phoneEditText.getText().replace(0, 0, "+" + newRegionCode + separator);
                }
                fromRegionPicker = false;
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.deleteButton: {

                int keyEventValue = KeyEvent.KEYCODE_DEL;
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, keyEventValue);
                // When the last character is a separator, one extra delete also removes the digit
                // before it; for example, "+1 " becomes "+".
                if(phoneEditText.length() > 0 && isSeparatorAt(phoneEditText.length() - 1)) {
                    phoneEditText.onKeyDown(keyEventValue, keyEvent);
                }
                phoneEditText.onKeyDown(keyEventValue, keyEvent);
                break;
            }
            case R.id.doneButton: {
                submitPhoneNumber();
                break;
            }
            case R.id.regionSelectImageView: {
                Intent intent = new Intent(CallerIdAddActivity.this, RegionCodesActivity.class);
                // Passes the current flag's value so the picker can start on it.
                intent.putExtra("initial_cc", this.countryCode);
                startActivityForResult(intent, 888);
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.caller_id_activity);

        flagImageView = findViewById(R.id.regionSelectImageView);
        flagImageView.setOnClickListener(this);

        phoneEditText = findViewById(R.id.phoneEditText);
        // With TYPE_NULL and no focus, the system keyboard never opens, and input comes only from
        // the keypad through onKeyPressed.
        phoneEditText.setInputType(InputType.TYPE_NULL);
        // This activity's watcher is registered before the formatter, and both receive every edit.
        phoneEditText.addTextChangedListener(this);
        phoneFormatter = new PhoneNumberTextWatcher(phoneEditText);
        phoneEditText.addTextChangedListener(phoneFormatter);

        updatingText = false;

        phoneEditText.setFocusable(false);

        // Prefills "+" plus the account country's calling code, e.g. "+44"; without an account or
        // code only "+" is shown. setText fires onTextChanged, which sets the initial flag.
        StringBuilder prefill = new StringBuilder("+");
        DalAccount account = DalSessionManager.getInstance(CallerIdAddActivity.this).getAccount();
        if(account != null) {
            String callingCode = CountryCodeCache.getInstance(CallerIdAddActivity.this).getCallingCode(account.getCountry());
            if(callingCode != null && callingCode.length() != 0) {
                prefill.append(callingCode);
            }
        }
        phoneEditText.setText(prefill.toString());

        // Ensure at the end of the prepopulated region code
        if(!phoneFormatter.isFormatEnabled()) {
            phoneEditText.setSelection(phoneEditText.length());
        }

        ImageButton button = findViewById(R.id.deleteButton);
        button.setOnClickListener(this);
        button.setOnLongClickListener(this);

        // Set up the onscreen virtual keypad
        final Keypad keypad = findViewById(R.id.keypad);
        keypad.setKeypadListener(this);
        keypad.setupLongClick();

        Button doneButton = findViewById(R.id.doneButton);
        doneButton.setOnClickListener(this);

        Bundle bundle = getIntent().getExtras();
        // Defaults to false when there are no extras; RegisterTask forwards the value to the
        // confirm screen.
        startedFromLogin = bundle == null ? false : bundle.getBoolean("started_from_login");

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setupToolbar(toolbar);
        final androidx.appcompat.app.ActionBar actionBar = getToolbarActionBar();

        final TextView titleTextView = findViewById(R.id.callerIdTextView);

        // When started from login, the Up arrow is hidden and the first title is shown.
        if(startedFromLogin) {
            titleTextView.setText(R.string.caller_id_number_msg1);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
        else {
            titleTextView.setText(R.string.caller_id_number_msg2);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onDestroy() {

        // Clearing the task's activity reference before cancelling makes its remaining callbacks
        // return early instead of touching a destroyed activity.
        if(backgroundTask != null) {
            if(backgroundTask instanceof RegisterTask) {
                ((RegisterTask) backgroundTask).activity = null;
            }
            backgroundTask.cancel(true);
        }
        if(DalApplication.DEBUG) {
            String dbgInfo = Thread.currentThread() + " onDestroy()";
        }
        super.onDestroy();
    }

    /**
     * A long press on delete clears the whole field in one step.
     */
    @Override
    public boolean onLongClick(View view) {

        switch (view.getId()) {
            case R.id.deleteButton: {
                phoneEditText.setText("");
                return true;
            }
        }

        return false;
    }


    @Override
    public void afterTextChanged(Editable arg0) {
    }


    @Override
    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
    }


    /**
     * Reformats the text, then narrows it horizontally when it is too long. Width is estimated as
     * characters times text size, as if every glyph were as wide as the text size.
     */
    @Override
    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

        reformatPhoneText();

        int width = phoneEditText.getWidth();
        int length = phoneEditText.getText().length();

        // Must be mono-spaced to measure with this approach
        final float textSize = length * phoneEditText.getTextSize();

        if(DalApplication.DEBUG) {
            String dbgInfo = Thread.currentThread() + " TextWatcher - onTextChanged() view width: " + width + " text size: " + textSize;
        }

        int maxNumberLength = 5;
        // Text may exceed the view width by up to five characters before scaling. For example,
        // width 600 and text size 40 give a limit of 800; 30 characters estimate 1200, so scaleX
        // becomes 800/1200, about 0.67.
        final float maxSize = width + (maxNumberLength * phoneEditText.getTextSize());
        // A zero width, before layout, skips scaling and resets scaleX to 1.
        if(textSize > maxSize && width != 0) {

            if(DalApplication.DEBUG) {
                String dbgInfo = Thread.currentThread() + " TextWatcher - onTextChanged() textScaleX: " + maxSize/textSize;
            }

            phoneEditText.setTextScaleX(maxSize/textSize);
        }
        else {
            if(DalApplication.DEBUG) {
                String dbgInfo = Thread.currentThread() + " TextWatcher - onTextChanged() textScaleX: 1.0";
            }

            phoneEditText.setTextScaleX(1.0f);
        }
    }
}
