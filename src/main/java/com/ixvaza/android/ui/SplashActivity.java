/*
 * Shows a splash screen while it tries to log in again with the stored account, then opens the
 * screen that fits the outcome and finishes itself. onCreate records version changes. Below
 * Android M it asks once for contacts access before starting SplashTask; otherwise the task starts
 * at once. SplashTask calls runBackgroundOperation on a worker thread, keeps the splash up for at
 * least 500 ms, and passes the result to handleQueryResult, which picks login options or
 * routeToNextScreen. onPause cancels the task and onResume restarts it, while onStop dismisses the
 * contacts dialogs and onStart shows them again.
 */
package com.ixvaza.android.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.DalUpdateService;
import com.ixvaza.android.NetworkStateMonitor;
import com.ixvaza.android.R;
import com.ixvaza.android.ServiceLauncher;
import com.ixvaza.android.callerid.ui.CallerIdAddActivity;
import com.ixvaza.android.callerid.ui.CallerIdConfirmActivity;
import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.settings.SettingsPreferences;
import com.ixvaza.android.util.GeneralUtil;

public class SplashActivity extends Activity {
    private static final String TAG = SplashActivity.class.getSimpleName();

    /**
     * Null while the contacts prompt is pending; onStart and onResume use that to tell whether the
     * prompt or the task is the current step.
     */
    private SplashTask splashTask;

    /**
     * Holds whichever contacts dialog was built last, request or required; each new one replaces
     * the reference.
     */
    private AlertDialog alertDialog;

    private TextView progressText;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash_activity);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.dal_dark_accent));
        }

        progressText = (TextView) findViewById(R.id.splashProgressTextView);
        progressBar = (ProgressBar) findViewById(R.id.splashProgressBar);

        DalSessionManager.clearInstance();

        //Record a version change so app info can be shown after an install (1) or an update (2)
        SharedPreferences prefs = getSharedPreferences("dal_prefs", MODE_PRIVATE);
        int lastVersionUsed = prefs.getInt("last_version_used_key", -1);
        int versionCode = DalSessionManager.getVersionCode(this);
        if (versionCode != lastVersionUsed) {
        	// Example: with no stored value the default -1 gives 1; a stored 41 and a current 42
        	// give 2; equal values write nothing, so the stored flag is left as it was.
        	int showAppInfo = (lastVersionUsed == -1) ? 1 : 2;
	        SharedPreferences.Editor prefsEditor = prefs.edit();
	        prefsEditor.putInt("last_version_used_key", versionCode);
            prefsEditor.putInt("show_app_info_key", showAppInfo);
	        prefsEditor.apply();
        }

        //Ask for access to contacts on older Android versions, unless already granted
        boolean contactAccessPreviouslyGranted = prefs.getBoolean("contact_access_pref_key", false);
        // From M on, this prompt is skipped and the task starts right away. Below M it is shown
        // until the user accepts it once, after which the stored flag skips it.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) && !contactAccessPreviouslyGranted) {
            showContactsAccessRequest();
        }
        else {
            splashTask = new SplashTask();
            splashTask.execute();
        }

        SettingsPreferences.initDefaultsIfNeeded(this);
    }

    /**
     * Picks one of the splash_phrase_N string resources at random by name. It returns null when no
     * resource exists for the drawn number, and the caller then leaves the text hidden.
     */
    private String getSplashPhrase() {
        int randNumber = GeneralUtil.getRandomInRange(1, 50);
        int splashPhraseId = getResources().getIdentifier("splash_phrase_"+randNumber, "string", getPackageName());
        if (splashPhraseId != 0) {
            return getString(splashPhraseId);
        }
        else {
            return null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The task is cancelled whenever the screen pauses; onResume starts it again.
        if (splashTask != null) {
            // cancel(true) may interrupt the worker thread; a cancelled task then calls
            // onCancelled instead of onPostExecute, so it never routes on.
            splashTask.cancel(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A task cancelled by onPause before it could route on is run again.
        if (splashTask != null && splashTask.isCancelled()) {
            splashTask = new SplashTask();
            splashTask.execute();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A contacts prompt that onStop dismissed shows again, since the splash waits on it.
        if (splashTask == null && alertDialog != null && !alertDialog.isShowing()) {
            alertDialog.show();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Dismissed in onStop so the dialog does not outlive the activity window; onStart shows
        // it again.
        if ((alertDialog != null) && (alertDialog.isShowing())) {
            alertDialog.dismiss();
        }
    }

    static String logTag() {
        return TAG;
    }

    /**
     * Starts login options without finishing; when reached from SplashTask, onPostExecute finishes
     * the splash afterwards.
     */
    private void openLoginOptions() {
        Intent intent = new Intent(this, LoginOptionsActivity.class);
        startActivity(intent);
    }

    /**
     * When isCreditLow reports false, login options open and nothing else runs. Otherwise the
     * stored account picks the screen: a user name leads to the main screen, a secondary key to
     * caller ID confirm, neither to caller ID add. With no account nothing starts here, and the
     * splash still finishes in onPostExecute.
     */
    private void routeToNextScreen() {
        if (!DalSessionManager.getInstance(this).isCreditLow()) {
            openLoginOptions();
            return;
        }

        DalAccount account = DalSessionManager.getInstance(this).getAccount();
        if (account != null) {
            if (account.hasUserName()) {
                //Go to main menu activity
                Intent intent = new Intent(this, DalMainActivity.class);
                startActivity(intent);
            }
            else if (account.hasSecondaryKey()) {
                //Go to caller ID confirm
                Intent intent = new Intent(this, CallerIdConfirmActivity.class);
                intent.putExtra("started_from_login", true);
                startActivity(intent);
            }
            else {
                //Otherwise go to caller ID add
                Intent intent = new Intent(this, CallerIdAddActivity.class);
                intent.putExtra("started_from_login", true);
                startActivity(intent);
            }
        }

    }

    /**
     * Shown after Don't allow: OK goes back to the request dialog, while cancelling it with the
     * back key ends the activity, so the splash does not continue without access.
     */
    private void showContactsAccessRequired() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        dialogBuilder.setMessage(R.string.contacts_access_required_msg);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setPositiveButton(R.string.okay,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showContactsAccessRequest();
                    }
                }
        );

        dialogBuilder.setOnCancelListener(
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            }
        );

        alertDialog = dialogBuilder.create();
        alertDialog.setOwnerActivity(this);
        alertDialog.show();
    }

    /**
     * Accepting starts SplashTask and stores the granted flag that skips this prompt on later
     * launches. Don't allow swaps to the explanation dialog, and cancelling finishes the activity.
     */
    private void showContactsAccessRequest() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        dialogBuilder.setTitle(R.string.contacts_access_request_title);
        dialogBuilder.setMessage(R.string.contacts_access_request_msg);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setPositiveButton(R.string.okay,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Setting splashTask here also stops onStart from showing this dialog again
                    // after a stop.
                    splashTask = new SplashTask();
                    splashTask.execute();

                    // remember that access to contacts was granted
                    SharedPreferences prefs = getSharedPreferences("dal_prefs", MODE_PRIVATE);
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    prefsEditor.putBoolean("contact_access_pref_key", true);
                    prefsEditor.apply();
                }
            }
        );

        dialogBuilder.setNegativeButton(R.string.dont_allow,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showContactsAccessRequired();
                    }
                }
        );

        dialogBuilder.setOnCancelListener(
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            }
        );

        alertDialog = dialogBuilder.create();
        alertDialog.setOwnerActivity(this);
        alertDialog.show();
    }

    /**
     * The result is the login query result, or null when no login was tried.
     */
    private class SplashTask extends AsyncTask<Void, Void, DalWebQuery.QueryResult> {

        @Override
        protected DalWebQuery.QueryResult doInBackground(Void... voids) {
            long startTime = System.currentTimeMillis();

            DalWebQuery.QueryResult loginResult = runBackgroundOperation(this);

            //Save time compared to minimum splash display delay
            long remainingTime = 500 - (System.currentTimeMillis() - startTime);
            if (DalApplication.DEBUG) {
                logTag();
                String message = Thread.currentThread() + " remainingTime: " + remainingTime;
            }
            if (remainingTime > 0) {
                try {
                    Thread.sleep(remainingTime);
                } catch (InterruptedException e) {
                    if (DalApplication.DEBUG) {
                        logTag();
                        String message = ""+e.getMessage();
                    }
                }
            }
            return loginResult;
        }

        @Override
        protected void onPostExecute(DalWebQuery.QueryResult result) {
            if (DalApplication.DEBUG) {
                logTag();
                String message = Thread.currentThread() + " SplashTask onPostExecute() called";
            }

            handleQueryResult(result);
            // The splash has routed on, so Back from the next screen does not return to it.
            finish();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // Runs on the main thread, where the views may be changed; the progress bar is shown
            // even when no phrase was found.
            String splashPhrase = getSplashPhrase();
            if (splashPhrase != null) {
                progressText.setText(splashPhrase);
                progressText.setVisibility(View.VISIBLE);
            }
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * publishProgress is protected in AsyncTask, so this public wrapper lets
         * runBackgroundOperation in the outer class trigger onProgressUpdate.
         */
        public void publishSplashProgress() {
            publishProgress();
        }

        @Override
        protected void onCancelled() {
            if (DalApplication.DEBUG) {
                logTag();
                String message = Thread.currentThread() + " SplashTask onCancelled() called";
            }
        }
    }

    /**
     * Runs on the worker thread. It returns null and shows no progress when there is no network or
     * no stored account; otherwise it shows the phrase and bar, then tries the stored-account
     * login.
     */
    private DalWebQuery.QueryResult runBackgroundOperation (SplashTask task) {
        long startTime = System.currentTimeMillis();
        DalWebQuery.QueryResult result = null;

        DalAccount storedAccount = DalSessionManager.getInstance(this).getAccount();

        //Login with stored account details
        if (NetworkStateMonitor.isNetworkAvailable(this) && (storedAccount != null)) {
            task.publishSplashProgress();
            result = DalSessionManager.getInstance(this).reloginStoredAccount();
        }

        if (DalApplication.DEBUG) {
            String message = Thread.currentThread() + " taskBackgroundOperation() time: " + (System.currentTimeMillis() - startTime);
        }

        return result;
    }

    /**
     * Runs on the main thread. A successful login first starts DalUpdateService through
     * ServiceLauncher; then every outcome picks the next screen, using the account as re-read
     * after the login attempt.
     */
    private void handleQueryResult (DalWebQuery.QueryResult result) {
        if ((result != null) && (result.response.equals(DalWebQuery.WebQueryResponse.SUCCESS))) {
            //Start the update service after successful login
            Intent updateIntent = new Intent(this, DalUpdateService.class);
            updateIntent.putExtra("exclude_customer_login", true);
            updateIntent.putExtra("cancel_if_recent", true);
            ServiceLauncher.startServiceSafely(this, updateIntent);
        }

        DalAccount storedAccount = DalSessionManager.getInstance(this).getAccount(); // read again after the login attempt
        if (result == null) {     // no login was attempted
            if (storedAccount == null) { // need to get account, prompt for login will happen
                openLoginOptions();
            }
            else {
                routeToNextScreen();                        // an account exists, so just get on with it
            }
            return;
        }

        // Only the three customer errors send the user to login options; SUCCESS, a network
        // timeout and every other response route on as usual.
        switch (result.response) {

            case SUCCESS:

                routeToNextScreen();
                break;

            case SE_eCustNotFound:
            case SE_eCustAuthorizationFailed:
            case SE_eCustDisabled:

                openLoginOptions();
                break;

            case NETWORK_TIMEOUT_ERROR:
                routeToNextScreen();
                break;

            default:
                routeToNextScreen();
                break;
        }
    }
}
