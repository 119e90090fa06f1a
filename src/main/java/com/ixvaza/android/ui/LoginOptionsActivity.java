/*
 * Offers three ways in: a Facebook login button, the app's own login screen and account creation.
 * A successful Facebook login passes the user id and token to loginExternal, which runs a
 * session-manager thread behind a cancellable progress dialog. Its ExternalLoginHandler sends a
 * success on to the next screen and asks an unknown customer for an optional referral code;
 * confirming that dialog calls registerExternal, whose handler logs in again on success or asks
 * for the code again. Most failures log out of Facebook and show an alert through showMessage, and
 * a logged-in broadcast finishes this screen.
 */
package com.ixvaza.android.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.DalUpdateService;
import com.ixvaza.android.NetworkStateMonitor;
import com.ixvaza.android.R;
import com.ixvaza.android.ServiceLauncher;
import com.ixvaza.android.callerid.ui.CallerIdAddActivity;
import com.ixvaza.android.callerid.ui.CallerIdConfirmActivity;
import com.ixvaza.android.fcm.FcmManager;
import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.tour.ui.TourActivity;
import com.ixvaza.android.ui.util.BasicInputDialogFragment;
import com.ixvaza.android.ui.util.UiUtils;
import com.ixvaza.android.util.DeviceUtils;
import com.ixvaza.android.util.PlayServicesUtil;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.lang.ref.WeakReference;
import java.util.TimeZone;
import java.util.UUID;

public class LoginOptionsActivity extends AppCompatActivity implements View.OnClickListener, BasicInputDialogFragment.BasicInputDialogListener
{   private static final String TAG = LoginOptionsActivity.class.getSimpleName();
    /**
     * Finishes this screen when the logged-in action is broadcast; registered in onCreate and
     * unregistered in onDestroy, so those two calls must stay paired.
     */
    private BroadcastReceiver loggedInReceiver;
    /**
     * Shared by loginExternal, registerExternal and the two handlers on the main thread;
     * registerExternal always makes a new one, while loginExternal reuses whatever is already
     * there.
     */
    private ProgressDialog progressDialog;
    /**
     * Receives the Facebook login result; onActivityResult forwards every result to it so the
     * callback registered on the button is reached.
     */
    private CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {   super.onCreate(savedInstanceState);

        if (DalApplication.DEBUG)
        {   String message = "onCreate() " + this + (savedInstanceState == null ? " without saved instance state" : ""
                    + " with saved instance state: " + savedInstanceState);
        }

        SharedPreferences prefs = getSharedPreferences("dal_prefs", Context.MODE_PRIVATE);
        // Only the value 1 starts the tour; the default -1 and any other value skip it, and the
        // key is removed after the launch so the tour runs once each time the key is set to 1.
        int showAppInfo = prefs.getInt("show_app_info_key", -1);
        if (showAppInfo == 1)
        {
            Intent intent = new Intent(this, TourActivity.class);
            startActivity(intent);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("show_app_info_key");
            editor.apply();
        }

        setContentView(R.layout.login_options_activity);

        callbackManager = CallbackManager.Factory.create();

        LoginButton loginButton = findViewById(R.id.facebookLoginButton);
        loginButton.setPermissions("email", "public_profile");
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>()
        {
            @Override
            public void onSuccess(LoginResult loginResult)
            {
                if (DalApplication.DEBUG)
                {   String message = "facebook:onSuccess(): " + loginResult;
                }

                // A null result, or a null access token below, ends the attempt with no message to
                // the user.
                if (loginResult == null)
                    return;

                if (DalApplication.DEBUG)
                {   String message = "facebook:onSuccess(): access token: " + loginResult.getAccessToken();
                }
                if (DalApplication.DEBUG)
                {   String message = "facebook:onSuccess(): recently granted permissions: " + loginResult.getRecentlyGrantedPermissions();
                }
                if (DalApplication.DEBUG)
                {   String message = "facebook:onSuccess(): recently denied permissions: " + loginResult.getRecentlyDeniedPermissions();
                }

                AccessToken accessToken = loginResult.getAccessToken();
                if (accessToken == null)
                    return;

                if (DalApplication.DEBUG)
                {   String message = "facebook:onSuccess(): userId: " + accessToken.getUserId();
                }
                if (DalApplication.DEBUG)
                {   String message = "facebook:onSuccess(): accessToken: " + accessToken.getToken();
                }
                if (DalApplication.DEBUG)
                {   String message = "facebook:onSuccess(): accessToken expiry: " + accessToken.getExpires();
                }

                // The Facebook user id becomes the external id, the literal "facebook" the
                // provider name, and the token string the provider data for the server login.
                loginExternal(accessToken.getUserId(), "facebook", accessToken.getToken());
            }

            @Override
            public void onCancel()
            {
                if (DalApplication.DEBUG)
                {   String message = TAG;
                }
            }

            @Override
            public void onError(FacebookException exception)
            {
                if (DalApplication.DEBUG)
                {   String message = TAG;
                }

                // Errors are reported as a missing connection when no network is available,
                // otherwise as a generic retry message.
                if (!NetworkStateMonitor.isNetworkAvailable(LoginOptionsActivity.this))
                    showMessage(LoginOptionsActivity.this, R.string.no_connection_try_again);
                else
                    showMessage(LoginOptionsActivity.this, R.string.error_try_again);
            }
        });
        // Clicks on the Facebook button also reach onClick, which requests an FCM token in the
        // background.
        loginButton.setOnClickListener(this);

        Button dalLoginButton = findViewById(R.id.dalLoginButton);
        dalLoginButton.setOnClickListener(this);

        Button createAccountButton = findViewById(R.id.createAccountButton);
        createAccountButton.setOnClickListener(this);

        loggedInReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {   finish();
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ixvaza.android.ACTION_LOGGED_IN");
        registerReceiver(loggedInReceiver, intentFilter);

        if (savedInstanceState == null)
        {   // Check Google Play Services only on a fresh start
            PlayServicesUtil.checkGooglePlayServices(this);
        }
    }

    @Override
    protected void onStart()
    {   super.onStart();
        if (DalApplication.DEBUG)
        {   String message = "onStart() " + this;
        }
    }

    @Override
    protected void onResume()
    {   super.onResume();
        if (DalApplication.DEBUG)
        {   String message = "onResume() " + this;
        }

        DalSessionManager sessionManager = DalSessionManager.getInstance(this);
        if (!sessionManager.isCreditLow())
            showAlertDialog(R.string.version_not_supported_msg);
    }

    @Override
    protected void onPause()
    {
        if (DalApplication.DEBUG)
        {   String message = "onPause() " + this;
        }

        super.onPause();
    }

    @Override
    protected void onStop()
    {   if (DalApplication.DEBUG)
        {   String message = "onStop() " + this;
        }

        super.onStop();
    }

    @Override
    protected void onDestroy()
    {   unregisterReceiver(loggedInReceiver);

        if (DalApplication.DEBUG)
        {   String message = "onDestroy() " + this + " finishing: " + isFinishing();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {   super.onActivityResult(requestCode, resultCode, data);

        // Without this forwarding the Facebook login result would never reach the callback set up
        // in onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v)
    {   switch (v.getId())
        {   case R.id.dalLoginButton:
            {
                Intent dalLoginContinueIntent = new Intent(this, DalLoginActivity.class);
                startActivity(dalLoginContinueIntent);
                break;
            }
            case R.id.createAccountButton:
            {   Intent createAccountIntent = new Intent(this, CreateAccountActivity.class);
                startActivity(createAccountIntent);
                // Account creation and the Facebook button both start an asynchronous FCM token
                // request; the app's own login button does not.
                FcmManager.requestTokenAsync(LoginOptionsActivity.this);
                break;
            }
            case R.id.facebookLoginButton:
            {
                FcmManager.requestTokenAsync(LoginOptionsActivity.this);
                break;
            }
        }
    }

    /**
     * extAuthData is the array built by the handlers as {externalId, providerName, providerData},
     * so indexes 0 to 2 are read in that order; value is the referral code as typed and may be
     * empty.
     */
    @Override
    public void onInputConfirmed(DialogFragment fragment, String[] extAuthData, Object inputType, String value)
    {   if (DalApplication.DEBUG)
        {   String message = "BasicInputDialogListener.onDialogPositiveClick()  externalId: " + extAuthData[0];
        }
        if (DalApplication.DEBUG)
        {   String message = "BasicInputDialogListener.onDialogPositiveClick()  provider: " + extAuthData[1];
        }
        if (DalApplication.DEBUG)
        {   String message = "BasicInputDialogListener.onDialogPositiveClick()  token: " + extAuthData[2];
        }

        if (DalApplication.DEBUG)
        {   String message = "BasicInputDialogListener.onDialogPositiveClick()  referral code: " + value;
        }

        registerExternal(extAuthData[0], extAuthData[1], extAuthData[2], value);
    }

    @Override
    public void onInputCancelled(DialogFragment fragment, String[] extAuthData, Object inputType)
    {   com.facebook.login.LoginManager.getInstance().logOut();
    }

    private void loginExternal(String externalId, String providerName, String providerData)
    {   DalSessionManager sm = DalSessionManager.getInstance(this);
        // Any existing session is logged out before the new login attempt.
        sm.logout();

        ExternalLoginHandler handler = new ExternalLoginHandler(this, externalId, providerName, providerData);
        // A null thread means no login was started; the method then returns before any dialog is
        // shown.
        Thread thread = sm.createExtAuthLoginThread(externalId, providerName, providerData, handler);
        if (thread == null)
            return;

        // Give user feedback as they wait
        if (progressDialog == null)
        {   progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
        }
        // The message is set on every call because a dialog reused from registerExternal still
        // shows the account-creation text.
        progressDialog.setMessage(getString(R.string.logging_in_progress_msg));
        // Replacing the cancel listener on each call makes cancellation interrupt the latest
        // worker thread, not one from an earlier attempt.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {   @Override
            public void onCancel(DialogInterface dialog)
            {   if (DalApplication.DEBUG)
                {   String message = TAG;
                }

                thread.interrupt();
            }
        });

        // The isShowing check lets a dialog already shown during registration stay up instead of
        // being shown again; a finishing activity shows nothing.
        if (!progressDialog.isShowing() && !isFinishing())
            progressDialog.show();

        // The thread starts only after the dialog is set up, so the handler's dismiss always finds
        // the dialog in place.
        thread.start();
    }

    private void registerExternal(String externalId, String providerName, String providerData, String value)
    {   final ExternalRegisterHandler externalRegisterHandler = new ExternalRegisterHandler(this, externalId, providerName, providerData, value);

        // The time zone id and device UUID go with the registration, each as null when
        // unavailable, and the platform is sent as the literal "android".
        TimeZone tz = TimeZone.getDefault();
        String timeZone = tz == null ? null : tz.getID();
        UUID deviceUuid = DeviceUtils.getDeviceUuid(this);
        String deviceIdString = deviceUuid == null ? null : deviceUuid.toString();
        Thread thread = DalSessionManager.getInstance(this).createExtAuthRegisterThread(providerName, providerData,
                value, timeZone, "android", deviceIdString, externalRegisterHandler);
        if (thread == null)
            return;

        // On a successful registration the handler leaves this dialog open and loginExternal
        // reuses it for the follow-up login, so the user sees one continuous wait.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.account_creation_in_progress_msg));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {   @Override
            public void onCancel(DialogInterface dialog)
            {   if (DalApplication.DEBUG)
                {   String message = TAG;
                }

                thread.interrupt();
            }
        });

        progressDialog.show();

        thread.start();
    }

    /**
     * Shows nothing once the activity is destroyed (checked with isDestroyed from API 17) or
     * finishing (on older versions), because its window can no longer host a dialog.
     */
    private void showAlertDialog(int messageId)
    {   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {   if (DalApplication.DEBUG)
            {   String message = "displayAlertMessage() - Activity isDestroyed(): " + isDestroyed();
            }

            if (isDestroyed())
                return;
        }
        else
        {   if (DalApplication.DEBUG)
            {   String message = "displayAlertMessage() - Activity isFinishing(): " + isFinishing();
            }
            if (isFinishing())
                return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                R.style.AlertDialogCustom);

        builder.setMessage(messageId);
        // Not cancelable, so the positive button is the only way to close it.
        builder.setCancelable(false);

        // The version-not-supported message gets an Update button that dismisses, opens the store
        // listing and finishes this screen; every other message gets an OK button that only
        // dismisses.
        builder.setPositiveButton(messageId == R.string.version_not_supported_msg ? R.string.update : R.string.okay,
                new DialogInterface.OnClickListener()
                {   @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();

                        if (messageId == R.string.version_not_supported_msg)
                        {   openPlayStore();
                            finish();
                        }
                    }
                });

        Dialog alertDlg = builder.create();
        alertDlg.setOwnerActivity(this);
        alertDlg.show();
    }

    /**
     * Static so the handlers can pass an activity that may already be gone: null returns at once,
     * and a destroyed or finishing activity is skipped before showAlertDialog.
     */
    private static void showMessage(LoginOptionsActivity activity, int msg)
    {   if (activity == null)
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {   if (DalApplication.DEBUG)
            {   String message = "displayMessage() - Activity isDestroyed(): " + activity.isDestroyed();
            }
            if (activity.isDestroyed())
                return;

            activity.showAlertDialog(msg);
        }
        else
        {   if (DalApplication.DEBUG)
            {   String message = "displayMessage() - Activity isFinishing(): " + activity.isFinishing();
            }
            if (activity.isFinishing())
                return;

            activity.showAlertDialog(msg);
        }
    }

    private void openPlayStore()
    {
        // Opens this app's listing in the Play Store by package name; FLAG_ACTIVITY_NEW_TASK
        // starts the store in its own task.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * The extAuthData array travels inside the dialog fragment and comes back in onInputConfirmed
     * or onInputCancelled; value pre-fills the field so a rejected code can be edited.
     * commitAllowingStateLoss avoids the exception a plain commit throws if a handler runs after
     * the state is saved.
     */
    private void showReferralCodeDialog(int titleResId, String[] extAuthData, String value)
    {   // Have the user enter referral code (optional)
        BasicInputDialogFragment basicInputDialogFragment = BasicInputDialogFragment.newInstance(
                extAuthData,
                titleResId,
                value,
                getString(R.string.referral_code_hint),
                R.string._continue, R.string.cancel);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(basicInputDialogFragment, "basic_input_dialog_fragment");
        transaction.commitAllowingStateLoss();
    }

    /**
     * Created on the main thread in loginExternal, so results are handled there; it holds the
     * activity weakly so a closed screen can be collected during the request, and keeps the
     * credentials so a customer-not-found reply can pass them to the referral dialog.
     */
    private static class ExternalLoginHandler extends Handler
    {
        private WeakReference<LoginOptionsActivity> activityRef;
        private String externalId, providerName, providerData;
        ExternalLoginHandler(LoginOptionsActivity activity, String externalId, String providerName, String providerData)
        {
            this.activityRef = new WeakReference<>(activity);
            this.externalId = externalId;
            this.providerName = providerName;
            this.providerData = providerData;
        }

        @Override
        public void handleMessage(Message msg)
        {   LoginOptionsActivity activity = activityRef.get();

            if (DalApplication.DEBUG)
            {   String message = Thread.currentThread() + " message handler after ext-auth login attempt - activity: " + activity;
            }

            // The progress dialog is dismissed before any outcome is handled, provided the
            // activity still exists.
            if (!UiUtils.isNullOrDestroyed(activity, TAG) && activity.progressDialog != null)
                activity.progressDialog.dismiss();

            DalWebQuery.QueryResult body = (DalWebQuery.QueryResult) msg.obj;
            switch (body.response)
            {   case SUCCESS      :

                    if (activity == null)
                    {
                        // With the activity gone nothing can be shown, so only the Facebook
                        // session is dropped.
                        com.facebook.login.LoginManager.getInstance().logOut();
                        break;
                    }

                    // Starts the update service with exclude_customer_login, then picks the next
                    // screen from the account: main screen with a user name, caller-id
                    // confirmation with only a secondary key, caller-id add otherwise, the last
                    // two marked started_from_login. With no account nothing starts, but the
                    // screen still finishes.
                    Intent intent = new Intent(activity, DalUpdateService.class);
                    intent.putExtra("exclude_customer_login", true);
                    ServiceLauncher.startServiceSafely(activity, intent);

                    DalAccount dalAccount = DalSessionManager.getInstance(activity).getAccount();
                    if (dalAccount != null)
                    {
                        if (dalAccount.hasUserName())
                            activity.startActivity(new Intent(activity, DalMainActivity.class));
                        else if (dalAccount.hasSecondaryKey())
                        {
                            Intent nextActivity = new Intent(activity, CallerIdConfirmActivity.class);
                            nextActivity.putExtra("started_from_login", true);
                            activity.startActivity(nextActivity);
                        }
                        else
                        {
                            Intent nextActivity = new Intent(activity, CallerIdAddActivity.class);
                            nextActivity.putExtra("started_from_login", true);
                            activity.startActivity(nextActivity);
                        }
                    }

                    activity.finish();
                    break;
                case SE_eCustNotFound :
                    // No customer for this external id yet: ask for an optional referral code before registering
                    if (!UiUtils.isNullOrDestroyed(activity, TAG))
                        activity.showReferralCodeDialog(R.string.referral_code_prompt, new String[]{externalId, providerName, providerData}, "");

                    break;
                // Each failure logs out of Facebook before its message, so the Facebook session
                // does not outlive a failed server login.
                case SE_eCustAuthorizationFailed:
                    com.facebook.login.LoginManager.getInstance().logOut();
                    showMessage(activity, R.string.cust_invalid_credentials);
                    break;
                case SE_eCustDisabled  :
                    com.facebook.login.LoginManager.getInstance().logOut();
                    showMessage(activity, R.string.cust_disabled_account);
                    break;
                case SE_UNKNOWN        :
                    com.facebook.login.LoginManager.getInstance().logOut();
                    showMessage(activity, R.string.cust_login_unknown_se);
                    break;
                case INVALID_RESPONSE:
                case UNEXPECTED_ERROR:
                case NETWORK_ERROR     :
                case UNEXPECTED_RESPONSE:
                    com.facebook.login.LoginManager.getInstance().logOut();
                    showMessage(activity, R.string.network_general_error_msg);
                    break;
                case NETWORK_TIMEOUT_ERROR:
                    com.facebook.login.LoginManager.getInstance().logOut();
                    showMessage(activity, R.string.network_timeout_msg);
                    break;
                default                :
                    com.facebook.login.LoginManager.getInstance().logOut();
                    showMessage(activity, R.string.cust_login_general_error);
            }
        }
    }

    /**
     * Like ExternalLoginHandler it holds the activity weakly; it also keeps the referral code so a
     * rejected code can be shown again in the dialog.
     */
    private static class ExternalRegisterHandler extends Handler
    {   private WeakReference<LoginOptionsActivity> activityRef;
        private String externalId, providerName, providerData, referralCode;
        ExternalRegisterHandler(LoginOptionsActivity activity, String externalId, String providerName, String providerData, String referralCode)
        {   this.activityRef = new WeakReference<>(activity);
            this.externalId = externalId;
            this.providerName = providerName;
            this.providerData = providerData;
            this.referralCode = referralCode;
        }

        @Override
        public void handleMessage(Message msg)
        {   LoginOptionsActivity activity = activityRef.get();

            if (DalApplication.DEBUG)
            {   String message = Thread.currentThread() + " message handler after ext-auth register attempt - activity: " + activity;
            }

            DalWebQuery.QueryResult result = (DalWebQuery.QueryResult) msg.obj;
            // Only SUCCESS leaves the progress dialog open, since loginExternal reuses it for the
            // follow-up login; every other outcome dismisses it here.
            if (!DalWebQuery.WebQueryResponse.SUCCESS.equals(result.response))
            {   if (!UiUtils.isNullOrDestroyed(activity, TAG) && activity.progressDialog != null)
                    activity.progressDialog.dismiss();
            }

            switch (result.response)
            {   case SUCCESS                :
                    if (!UiUtils.isNullOrDestroyed(activity, TAG))
                        activity.loginExternal(externalId, providerName, providerData);
                    break;
                // These account-conflict replies all log out and share the general registration
                // error.
                case SE_eCustAlreadyExists      :
                case SE_eCustExceedExternalKeyLimit:
                case SE_eCustUserNameExists     :
                case SE_eCustSecondaryKeyExists :
                    com.facebook.login.LoginManager.getInstance().logOut();
                    showMessage(activity, R.string.cust_register_general_error);
                    break;
                // An invalid code or a reached referral soft cap reopens the dialog with its own
                // prompt and the code already entered, without logging out, so the user can
                // correct or clear it and retry.
                case SE_eUserReferralCodeInvalid:
                    if (!UiUtils.isNullOrDestroyed(activity, TAG))
                        activity.showReferralCodeDialog(R.string.referral_code_prompt_ext_auth_invalid,
                                new String[]{externalId, providerName, providerData}, referralCode);
                    break;
                case SE_eUserReferralSoftCap    :
                    if (!UiUtils.isNullOrDestroyed(activity, TAG))
                        activity.showReferralCodeDialog(R.string.referral_code_prompt_ext_auth_soft_cap,
                                new String[]{externalId, providerName, providerData}, referralCode);
                    break;
                case SE_UNKNOWN                 :
                {   com.facebook.login.LoginManager.getInstance().logOut();
                    showMessage(activity, R.string.cust_register_unknown_se);
                    break;
                }
                case INVALID_RESPONSE           :
                case UNEXPECTED_ERROR           :
                case UNEXPECTED_RESPONSE        :
                case NETWORK_ERROR              :
                {   com.facebook.login.LoginManager.getInstance().logOut();
                    showMessage(activity, R.string.network_general_error_msg);
                    break;
                }
                case NETWORK_TIMEOUT_ERROR:
                {   com.facebook.login.LoginManager.getInstance().logOut();
                    showMessage(activity, R.string.network_timeout_msg);
                    break;
                }
                // Any reply not listed above logs out and shows the general registration error.
                default                        :
                {   com.facebook.login.LoginManager.getInstance().logOut();
                    showMessage(activity, R.string.cust_register_general_error);
                }
            }
        }
    }
}
