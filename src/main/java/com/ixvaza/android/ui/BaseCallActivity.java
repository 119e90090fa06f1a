/*
 * Base activity for call-capable screens. It binds to DalService, passes the service's SIP state
 * messages to subclasses and gates every outgoing call through a fixed chain of checks. A PSTN
 * dialed call runs network, Do Not Disturb and SIP-state checks, then the rate query response, the
 * credit, number resolution and the call-info channel warning. It ends with the microphone
 * permission and the DalService call. Confirmation dialogs carry the call data and hand it back
 * through onConfirmClick, which resumes the chain where it paused. The same class also handles
 * logout, contact and sticker deletion, and results from task fragments.
 */
package com.ixvaza.android.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.NetworkStateMonitor;
import com.ixvaza.android.R;
import com.ixvaza.android.ServiceLauncher;
import com.ixvaza.android.callback.CallbackCallData;
import com.ixvaza.android.callback.fragment.CallTerminateTaskFragment;
import com.ixvaza.android.callback.fragment.CallbackCallTaskFragment;
import com.ixvaza.android.calldata.DialedCallData;
import com.ixvaza.android.calldata.P2pCallData;
import com.ixvaza.android.checkin.CheckInManager;
import com.ixvaza.android.contacts.ui.DeleteContactTaskFragment;
import com.ixvaza.android.feedback.FeedbackTicker;
import com.ixvaza.android.feedback.RateAppDialogFragment;
import com.ixvaza.android.fcm.FcmManager;
import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.model.CallRateSet;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.notifications.ChatNotificationManager;
import com.ixvaza.android.notifications.CheckInNotificationManager;
import com.ixvaza.android.notifications.MissedCallNotification;
import com.ixvaza.android.notifications.NotificationChannels;
import com.ixvaza.android.notifications.OutgoingCallNotifier;
import com.ixvaza.android.sip.DalService;
import com.ixvaza.android.sip.SipControl;
import com.ixvaza.android.stickers.StickerSetService;
import com.ixvaza.android.stickers.StickerStore;
import com.ixvaza.android.ui.util.BasicMsgDialogFragment;
import com.ixvaza.android.ui.util.ConfirmationDialogFragment;
import com.ixvaza.android.util.EventLogger;
import com.ixvaza.android.util.LogoutHelper;
import com.ixvaza.android.util.OnCallListener;
import com.ixvaza.android.util.PermissionUtil;
import com.ixvaza.android.util.StorageUtil;

import java.lang.ref.WeakReference;
import java.util.List;

import org.pjsip.pjsua.pjsip_status_code;

/**
 * Subclasses supply sendSmsForCallback and may override onSipStateChanged. The confirmation
 * dialog, contact deletion and task fragments call back into the listener methods implemented
 * here. Binding follows onStart/onStop unless the starting intent asked for extended binding, in
 * which case it follows onCreate/onDestroy.
 */
public abstract class BaseCallActivity extends AppCompatActivity
        implements OnCallListener, BasicMsgDialogFragment.BasicMsgDialogListener,
        ConfirmationDialogFragment.ConfirmationDialogListener,
        DeleteContactTaskFragment.DeleteContactListener, CallbackCallTaskFragment.Callbacks,
        CallTerminateTaskFragment.Callbacks {
    private static final String TAG = BaseCallActivity.class.getSimpleName();

    /* Instance state constants. */
    private static final String INSTANCE_STATE_DIALED_OR_P2P_DATA = "dialedOrP2pCallData";

    /* Permission requestCodes. */
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 3;

    /* Call data kept while the record audio permission is being requested. */
    private Parcelable pendingCallData;

    /**
     * Registered with DalService on every connection so that state changes arrive as Messages. The
     * handler is built when the activity object is constructed and so uses that thread's looper.
     */
    private Messenger messenger = new Messenger(new IncomingHandler(this));

    /**
     * Created and registered in onCreate and unregistered in onDestroy. It therefore lives exactly
     * as long as the activity instance.
     */
    private BroadcastReceiver logoutReceiver;

    /* Reference to DalService's LocalBinder object. */
    protected DalService.LocalBinder sipService;

    /* Flag indicating whether DalService is bound or not */
    private boolean serviceBound;

    /* Flag indicating whether DalService is bound to Activity till destroy */
    private boolean extendedBinding;

    /**
     * The single connection object used by both bind paths and by unbindService. Android matches
     * an unbind to its bind through this same instance.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            // Set first so that unbindSipService knows it must unregister the messenger and
            // unbind, even if a later step in this method throws.
            serviceBound = true;

            sipService = (DalService.LocalBinder) serviceBinder;
            // The client is registered under the concrete subclass's simple name, not the base
            // class name, so each screen appears under its own label.
            sipService.registerClient(messenger, BaseCallActivity.this.getClass().getSimpleName());

            /* Report the current state right away */
            onSipStateChanged(sipService.getState(), sipService.getPjStatusCode());

            /* Check the state of SIP control and attempt to refresh the stack if needed. */
            SipControl.State sipState = sipService.getState();
            // getState may return null, for example before the stack has started. In that case no
            // refresh is attempted, although onSipStateChanged above has already received the null
            // state.
            if (sipState != null) {
                // Only the two registration error states lead to a refresh, and only while a
                // network is available. All other states, including the in-call ones, are left
                // alone on connect.
                switch (sipState) {
                    case REGISTRATION_ERROR:
                    case REGISTRATION_CREDENTIALS_ERROR:
                        if (NetworkStateMonitor.isNetworkAvailable(BaseCallActivity.this))
                            DalService.refreshSip();
                        break;
                }
            }
        }

        // Nothing is reset here. serviceBound and sipService keep their values until
        // unbindSipService runs in onStop or onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    public void onCallStarted(String remoteName, String remotePhoneNumber, String username) {
        // P2P calls skip the rate and credit checks and go straight to launchP2pCall.
        launchP2pCall(remoteName, remotePhoneNumber, username);
    }

    @Override
    public void onCallRequested(PstnCallType type, String remoteName, String remoteNumber,
                                DalWebQuery.QueryResult queryResult) {
        // Each PSTN call type has its own launcher. A type other than these three does nothing.
        if (type == PstnCallType.DIALED_CALL)
            launchDialedCall(remoteNumber, queryResult);
        else if (type == PstnCallType.SMS_CALLBACK) {
            launchSmsCallback(remoteNumber, queryResult);
        } else if (type == PstnCallType.INTERNET_CALLBACK) {
            launchInternetCallback(remoteNumber, queryResult);
        }
    }

    /**
     * Stores the number and call type in the session and brings the main activity to its third
     * page.
     */
    @Override
    public void onOpenDialer(PstnCallType callType, String remoteName, String remoteNumber) {
        // A null number does nothing. Otherwise the number and type are parked in the session
        // singleton, where the main activity can pick them up once it shows the keypad page.
        if (remoteNumber != null) {
            DalSessionManager sessionManager = DalSessionManager.getInstance(this);
            sessionManager.pendingCallNumber = remoteNumber;
            sessionManager.pendingCallType = callType;
            Intent intent = new Intent(this, DalMainActivity.class);
            // SINGLE_TOP with CLEAR_TOP reuses an existing main activity and drops the screens
            // above it instead of stacking a new one. The extra picks the keypad page.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("com.ixvaza.android.pageIndex", DalMainActivity.PAGE_KEYPAD);
            startActivity(intent);
        }
    }

    @Override
    public void onTaskStarted() {
    }

    @Override
    public void onTaskCancelled() {
        // Removes the terminate task fragment by its fixed tag once it reports cancellation. If no
        // fragment holds the tag, nothing happens.
        FragmentManager fm = getSupportFragmentManager();
        CallTerminateTaskFragment taskFragment = (CallTerminateTaskFragment) fm
                .findFragmentByTag("call-terminate-task");
        if (taskFragment != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(taskFragment);
            ft.commit();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

        // Restores the parcel kept across a permission request. If the activity is recreated while
        // the system permission dialog is showing, onRequestPermissionsResult can then still retry
        // the call.
        if (state != null)
            pendingCallData = state.getParcelable(INSTANCE_STATE_DIALED_OR_P2P_DATA);
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        // pendingCallData may be null; in that case a null parcelable is stored and comes back as
        // null on restore.
        state.putParcelable(INSTANCE_STATE_DIALED_OR_P2P_DATA, pendingCallData);

        super.onSaveInstanceState(state);
    }

    @Override
    public void onCallError(String errMsg) {
        // The error text is shown as given, in a dialog fragment added through a transaction under
        // a shared tag.
        BasicMsgDialogFragment dialog = BasicMsgDialogFragment.forMessage(errMsg);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(dialog, "basic_msg_dialog_fragment");
        ft.commit();
    }

    @Override
    public void onCallFailed(int errResId) {
        // Same dialog as onCallError, but built from a string resource id rather than text. Nearly
        // all check methods below report through this one.
        BasicMsgDialogFragment dialog = BasicMsgDialogFragment.forCode(errResId);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(dialog, "basic_msg_dialog_fragment");
        ft.commit();
    }

    @Override
    public void onConfirmClick(DialogFragment dialog,
                               ConfirmationDialogFragment.ConfirmationType type, Object data, Object msg) {
        // The meaning of data depends on type. It can be a contact key string, a sticker set name,
        // a CallbackCallData, or a call parcel (DialedCallData or P2pCallData).
        switch (type) {
            case LOGOUT:
                performLogout();
                break;
            case DELETE_DAL_CONTACT:
                deleteContact((String) data);
                break;
            case DELETE_STICKER_PACK:
                final Object stickerPack = data;
                // Deletion runs on a plain background thread so file work stays off the UI thread.
                // Nothing reports back when it finishes or fails.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String stickerFileMapPassword = null;
                        DalAccount account = DalSessionManager.getInstance(BaseCallActivity.this).getAccount();
                        // The account's customer password is passed to the sticker deletion. If
                        // there is no account or no password, an empty string is passed instead of
                        // null.
                        if (account != null && account.getCustomerPassword() != null)
                            stickerFileMapPassword = account.getCustomerPassword();
                        if (stickerFileMapPassword == null)
                            stickerFileMapPassword = "";

                        StorageUtil.deleteStickerSet(BaseCallActivity.this, (String) stickerPack,
                                stickerFileMapPassword);
                    }
                }).start();
                break;

            case PURCHASE_STICKER_PACK:
                // Hands purchase and download to StickerSetService. The purchase_first extra set
                // to true tells the service the pack must be bought first.
                Intent intent = new Intent(this, StickerSetService.class);
                intent.putExtra("sticker_set", (String) data);
                intent.putExtra("purchase_first", true);
                ServiceLauncher.startServiceSafely(this, intent);
                break;
            case SEND_SMS_FOR_CALLBACK:
                sendSmsForCallback((CallbackCallData) data);
                break;
            case INITIATE_INTERNET_CALLBACK:
                startInternetCallbackTask((CallbackCallData) data);
                break;
            case RECORD_AUDIO_PERMISSION:
                /* Save the data parcel for processing after user allows permission. */
                pendingCallData = (Parcelable) data;
                ActivityCompat.requestPermissions(BaseCallActivity.this,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        REQUEST_RECORD_AUDIO_PERMISSION);

                break;
            case NOTIFY_CALLINFO_VALIDITY:
                // The user accepted the call-info channel warning. The parcel re-enters
                // checkAndPlaceCall, which re-runs the network, Do Not Disturb and SIP checks and
                // then dispatches without showing that warning again. There the microphone
                // permission can still stop it.
                if (data instanceof Parcelable)
                    checkAndPlaceCall((Parcelable) data);

            default:
                break;
        }
    }

    @Override
    public void onCancelClick(DialogFragment dialog,
                              ConfirmationDialogFragment.ConfirmationType type, Object data, Object msg) {
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // FeedbackTicker.enabled is a one-shot static flag. It is cleared before the dialog is
        // shown, so only the first activity resumed after it is set shows the rating dialog.
        if (FeedbackTicker.enabled) {
            FeedbackTicker.enabled = false;
            RateAppDialogFragment dffrag = new RateAppDialogFragment();
            dffrag.show(getSupportFragmentManager(), "rate-app-dialog");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RECORD_AUDIO_PERMISSION: {
                // The current permission state is queried rather than grantResults, so the outcome
                // also holds when the results array is empty.
                if (PermissionUtil.isPermissionGranted(this, Manifest.permission.RECORD_AUDIO)) {
                    /* Retry the call with the data kept before the permission request */
                    checkAndPlaceCall(pendingCallData);

                    pendingCallData = null;
                } else {
                    // If user denied the permission permanently, suggest enabling it in app
                    // settings.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.RECORD_AUDIO)) {
                        PermissionUtil.showPermissionSnackbar(BaseCallActivity.this,
                                R.string.record_audio_permission_denied_use_settings,
                                8000);
                    }
                }
                // The handled request code returns without calling super. All other codes go to
                // the superclass.
                return;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
            }
        }
    }

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reset before reading the intent, so a missing intent or missing extras means normal
        // start/stop binding.
        extendedBinding = false;
        /* Activities started with the extended_binding extra stay bound to DalService until they
         * are destroyed. */
        if (getIntent() != null) {
            final Bundle b = getIntent().getExtras();
            // ActiveCallActivity is started with this extra set to true by placeDialedCall and
            // placeP2pCall. It stays bound while in the background and keeps receiving state
            // changes.
            extendedBinding = b != null && b.getBoolean("extended_binding");
        }
        if (extendedBinding) {
            startAndBindSipService();
        }

        logoutReceiver = new BroadcastReceiver() {
            @Override
            @SuppressLint("NewApi")
            public void onReceive(Context context, Intent intent) {
                // Before API 21 only finish is available. From 21 on, finishAndRemoveTask also
                // drops the task from recents.
                if (Build.VERSION.SDK_INT < 21)
                    finish();
                else
                    finishAndRemoveTask();
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ixvaza.android.ACTION_LOGGED_OUT");
        // Every live instance of every subclass registers for this action, so one broadcast from
        // performLogout closes all of them.
        registerReceiver(logoutReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        // The mirror of onCreate. Only extended-binding activities unbind here; the others already
        // unbound in onStop.
        if (extendedBinding)
            unbindSipService();

        // Paired with the registration in onCreate. It must run on every destroy, or the receiver
        // would leak.
        unregisterReceiver(logoutReceiver);

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onStop() {
        // Normal activities drop the binding once they are no longer visible.
        if (!extendedBinding)
            unbindSipService();

        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Normal activities start and bind on each return to the foreground. The running service
        // is kept and a new connection delivers fresh state to onSipStateChanged.
        if (!extendedBinding)
            startAndBindSipService();
    }

    @Override
    public void onTaskResult(String tag, DalWebQuery.QueryResult queryResult) {
        // Only removes the fragment under the reported tag. The query result itself is not
        // inspected.
        FragmentManager fm = getSupportFragmentManager();
        CallTerminateTaskFragment taskFragment = (CallTerminateTaskFragment) fm
                .findFragmentByTag(tag);
        if (taskFragment != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(taskFragment);
            ft.commit();
        }
    }

    @Override
    public void onCallbackTaskStarted() {
    }

    @Override
    public void onCallbackTaskCancelled() {
        // Mirrors onTaskCancelled for the callback task, which uses its own fixed tag.
        FragmentManager fm = getSupportFragmentManager();
        CallbackCallTaskFragment taskFragment = (CallbackCallTaskFragment) fm
                .findFragmentByTag("callback-call-task");
        if (taskFragment != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(taskFragment);
            ft.commit();
        }
    }

    @Override
    public void onCallbackTaskEnded() {
    }

    @Override
    public void onCallEnded() {
    }

    @Override
    public void onCallbackTaskResult(String tag, DalWebQuery.QueryResult queryResult) {
        // The finished task fragment is removed first. The response is then turned into a message:
        // SUCCESS shows nothing, and every other case shows a dialog through onCallFailed or
        // onCallError.
        FragmentManager fm = getSupportFragmentManager();
        CallbackCallTaskFragment taskFragment = (CallbackCallTaskFragment) fm
                .findFragmentByTag(tag);
        if (taskFragment != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(taskFragment);
            ft.commit();
        }

        // A missing result or a missing response gets the same general callback error as an
        // unmapped response.
        if (queryResult != null && queryResult.response != null) {
            switch (queryResult.response) {
                case SUCCESS:
                    break;
                case INVALID_RESPONSE:
                case UNEXPECTED_ERROR:
                case NETWORK_ERROR:
                    onCallFailed(R.string.network_general_error_msg);
                    break;
                case UNEXPECTED_RESPONSE:
                    // The text for this case comes from the response data through
                    // DalWebQuery.getErrorMessage rather than from a fixed resource.
                    onCallError(DalWebQuery.getErrorMessage(BaseCallActivity.this, queryResult.data));
                    break;
                case NETWORK_TIMEOUT_ERROR:
                    onCallFailed(R.string.network_timeout_msg);
                    break;
                case SE_UNKNOWN:
                    onCallError(getString(R.string.callback_call_unknown_se));
                    break;
                case SE_eBlacklistBanned:
                    onCallFailed(R.string.callback_call_banned);
                    break;
                case SE_eBlacklistBlocked:
                    onCallFailed(R.string.callback_call_blocked);
                    break;
                case SE_eBlacklistWithdrawn:
                    onCallFailed(R.string.callback_call_withdrawn);
                    break;
                case SE_eCallDestinationExhausted:
                    onCallFailed(R.string.call_destination_exhausted);
                    break;
                case SE_eCallDestinationMaxActiveCalls:
                    onCallFailed(R.string.call_destination_max_active_calls);
                    break;
                case SE_eCallManagerLaunchesThrottled:
                    onCallFailed(R.string.callback_call_launches_throttled);
                    break;
                case SE_eCallMaxCallTimeExhausted:
                    onCallFailed(R.string.call_time_exhausted);
                    break;
                case SE_eCallMaxConcurrentCalls:
                    onCallFailed(R.string.call_max_concurrent_calls);
                    break;
                case SE_eCallServerRejected:
                    onCallFailed(R.string.callback_call_server_rejected);
                    break;
                case SE_eCallUnconfirmedId:
                    onCallFailed(R.string.callback_call_unconfirmed_id);
                    break;
                case SE_eCallWhitelistRequired:
                    onCallFailed(R.string.callback_call_whitelist_required);
                    break;
                case SE_eCustCallGeoRestriction:
                    onCallFailed(R.string.callback_call_geo_restriction);
                    break;
                case SE_eCustNoCredits:
                    onCallFailed(R.string.call_no_credits);
                    break;
                default:
                    // Any response not listed above, such as one of the number or rate exceptions
                    // handled in checkCallResponse, ends here.
                    onCallError(getString(R.string.callback_call_general_error));
                    break;
            }
        } else {
            onCallError(getString(R.string.callback_call_general_error));
        }
    }

    /**
     * Receives SIP state changes reported by DalService. Empty by default.
     *
     * @param state      SIP UA state
     * @param statusCode PJSIP status code
     */
    protected void onSipStateChanged(SipControl.State state, pjsip_status_code statusCode) {
    }

    /**
     * Checks whether a call can be made in the current SIP control state and shows a message
     * otherwise.
     *
     * @return true if a call can be made, false otherwise
     */
    protected boolean isSipReady() {
        // An unbound service and a null state are treated alike, as an unexpected error, so
        // isSipReady never dereferences a null binder.
        SipControl.State sipControlState = sipService == null ? null : sipService.getState();

        if (sipControlState == null) {
            onCallFailed(R.string.sip_unexpected_error_msg);
            return false;
        }

        // States in which the stack is broken, still starting, or already in a call stop the call,
        // each with its own message. Every other state lets the call go ahead.
        switch (sipControlState) {
            case LIBRARY_LOAD_ERROR:
                onCallFailed(R.string.sip_library_load_error_msg);
                return false;
            case INITIALIZATION_ERROR:
                onCallFailed(R.string.sip_initialization_error_msg);
                return false;
            case UA_ACCOUNT_ERROR:
                onCallFailed(R.string.sip_ua_account_error_msg);
                return false;
            case INITIALIZING:
                onCallFailed(R.string.sip_initializing_msg);
                return false;
            case REGISTERING:
                onCallFailed(R.string.sip_registering_msg);
                return false;
            case INV_CONFIRMED:
            // The four invite states mean a call is already in progress.
            case INV_CALLING:
            case INV_CONNECTING:
            case INV_EARLY:
                onCallFailed(R.string.call_in_progress);
                return false;
            case REGISTRATION_COMPLETE:
            // Registration error states pass here. The attempt goes to DalService, and
            // onServiceConnected may already have asked for a SIP refresh in these states.
            case UNREGISTERING:
            case UNREGISTERED:
            case INIT_COMPLETE:
            case REGISTRATION_CREDENTIALS_ERROR:
            case REGISTRATION_ERROR:
                return true;
            default:
                // Any state not listed, including ones added to the enum later, is treated as
                // ready.
                return true;
        }
    }

    /**
     * Checks the call rate query result and the credit, then dispatches a dialed call.
     *
     * @param remoteNumber
     * @param queryResult
     */
    protected void launchDialedCall(String remoteNumber, DalWebQuery.QueryResult queryResult) {
        // A null argument makes checkAndPlaceCall run only its gate checks, showing a message on
        // failure, without dispatching anything.
        if (!checkAndPlaceCall(null))
            return;

        // The response check comes before the credit check. A server exception hidden in the
        // rate's resource description is reported before any credit message.
        if (!checkCallResponse(PstnCallType.DIALED_CALL, remoteNumber, queryResult))
            return;

        if (!checkCredit(PstnCallType.DIALED_CALL, remoteNumber, queryResult))
            return;

        // first is the number shown to the user and second is the number actually dialed.
        Pair<String, String> callerId = resolveCallerIds(remoteNumber, queryResult);

        // DialedCallData is built from the display and dial numbers in that order. placeDialedCall
        // later dials dialNumber and shows formattedNumber.
        DialedCallData dialedCallData = new DialedCallData(callerId.first, callerId.second);
        // If a channel warning is shown, dispatch waits for the user to confirm. It then resumes
        // through the NOTIFY_CALLINFO_VALIDITY case of onConfirmClick.
        if (checkCallInfoValidity(dialedCallData))
            dispatchCallData(dialedCallData);
    }

    /**
     * Dispatches a P2P call after the preliminary checks have passed.
     *
     * @param remoteName   name of the remote party
     * @param remoteNumber phone number of the remote party
     * @param username     username to be associated with the call
     */
    protected void launchP2pCall(String remoteName, String remoteNumber, String username) {
        // The same gate checks as a dialed call, but with no rate query or credit check before the
        // call data is built.
        if (!checkAndPlaceCall(null))
            return;

        // The username picks the SIP peer. Name and number only label the call screen.
        P2pCallData p2pCallData = new P2pCallData(remoteName, remoteNumber, username);
        if (checkCallInfoValidity(p2pCallData))
            dispatchCallData(p2pCallData);
    }

    /**
     * Checks the query result and asks the user to confirm an internet callback.
     *
     * @param remoteNumber number to be called back
     * @param queryResult  {@code QueryResult} object summarizing query results.
     */
    protected void launchInternetCallback(String remoteNumber, DalWebQuery.QueryResult queryResult) {
        // Only the network is checked. The SIP-state and Do Not Disturb checks in
        // checkAndPlaceCall are not applied to internet callbacks.
        if (!NetworkStateMonitor.isNetworkAvailable(BaseCallActivity.this)) {
            onCallFailed(R.string.no_network_available_msg);
            return;
        }

        if (!checkCallResponse(PstnCallType.INTERNET_CALLBACK, remoteNumber, queryResult))
            return;

        if (!checkCredit(PstnCallType.INTERNET_CALLBACK, remoteNumber, queryResult))
            return;

        Pair<String, String> callerId = resolveCallerIds(remoteNumber, queryResult);

        String remoteNumberPretty = callerId.first;
        CallbackCallData callbackData = new CallbackCallData();
        callbackData.remoteNumber = remoteNumberPretty;
        // When this line runs, checkCallResponse has accepted a non-null SUCCESS result and
        // checkCredit has rejected a missing callback rate. The data is therefore a CallRateSet
        // with a callback rate.
        CallRateSet.CallRate callRate = ((CallRateSet) queryResult.data).getCallbackCallRate();
        if (callRate != null) {
            callbackData.rate = callRate.getRate();
            callbackData.credit = callRate.getCredit();
        }

        String msg = getString(R.string.internet_callback_confirmation,
                remoteNumberPretty);
        // The dialog carries callbackData. Confirming returns it as INITIATE_INTERNET_CALLBACK,
        // which starts startInternetCallbackTask.
        ConfirmationDialogFragment dialog = ConfirmationDialogFragment.newParcelableInstance(
                ConfirmationDialogFragment.ConfirmationType.INITIATE_INTERNET_CALLBACK, callbackData, msg);
        dialog.show(getSupportFragmentManager(),
                "confirmation_dialog_fragment");
    }

    /*
     * Asks the user to confirm sending an SMS for a callback.
     */
    protected void launchSmsCallback(String remoteNumber, DalWebQuery.QueryResult queryResult) {
        // Rate and credit stay at the class defaults when no query result was given or the rate is
        // missing.
        final CallbackCallData cbData = new CallbackCallData();

        // A null query result is allowed here. The checks are skipped and the raw number is
        // offered for the SMS as it stands.
        if (queryResult != null) {
            if (!checkCallResponse(PstnCallType.SMS_CALLBACK, remoteNumber, queryResult))
                return;

            if (!checkCredit(PstnCallType.SMS_CALLBACK, remoteNumber, queryResult))
                return;

            Pair<String, String> callerId = resolveCallerIds(remoteNumber, queryResult);

            cbData.remoteNumber = callerId.first;
            CallRateSet.CallRate callRate = ((CallRateSet) queryResult.data).getCallbackCallRate();
            if (callRate != null) {
                cbData.rate = callRate.getRate();
                cbData.credit = callRate.getCredit();
            }
        } else {
            cbData.remoteNumber = remoteNumber;
        }

        // An empty or null number shows no dialog and no message, so the request ends silently.
        if (!TextUtils.isEmpty(cbData.remoteNumber)) {
            String msg = getString(R.string.send_sms_for_callback_confirmation,
                    cbData.remoteNumber);
            ConfirmationDialogFragment dialog = ConfirmationDialogFragment.newParcelableInstance(
                    ConfirmationDialogFragment.ConfirmationType.SEND_SMS_FOR_CALLBACK, cbData, msg);
            dialog.show(getSupportFragmentManager(),
                    "confirmation_dialog_fragment");
        }
    }

    /**
     * Places the call if the record audio permission is granted, otherwise asks for it.
     */
    private void dispatchCallData(android.os.Parcelable callData) {
        // Without the microphone permission, the call parcel is carried by a rationale dialog.
        // Continuing stores it in pendingCallData and asks the system, and a grant retries it
        // through checkAndPlaceCall.
        if (!PermissionUtil.isPermissionGranted(this, Manifest.permission.RECORD_AUDIO)) {
            ConfirmationDialogFragment dialog = ConfirmationDialogFragment.newResIdInstance(
                    ConfirmationDialogFragment.ConfirmationType.RECORD_AUDIO_PERMISSION, callData,
                    R.string.record_audio_permission_rationale, R.string._continue,
                    R.string.not_now);
            dialog.show(getSupportFragmentManager(),
                    "confirmation_dialog_fragment");
            return;
        }

        // Only the two known call parcel types are placed. Any other Parcelable is ignored.
        if (callData instanceof DialedCallData) {
            placeDialedCall((DialedCallData) callData);
        } else if (callData instanceof P2pCallData) {
            placeP2pCall((P2pCallData) callData);
        }
    }

    /**
     * Starts a PSTN call through DalService and opens the active call screen.
     */
    private void placeDialedCall(DialedCallData callData) {
        // The binder is read into a local once. If the service is not bound, nothing happens and
        // no message is shown.
        DalService.LocalBinder service = this.sipService;
        if (service != null) {
            service.makeCall(callData.dialNumber);
            EventLogger.logEvent(this, getString(R.string.fa_event_call),
                    getString(R.string.fa_param_call_type), "pstn");
            // The call state is reset before the call screen starts, so it does not open with
            // values from a previous call.
            ActiveCallActivity.resetCallState();
            Intent intent = new Intent(this, ActiveCallActivity.class);
            // extended_binding keeps the call screen bound to DalService while it is in the
            // background. This follows the rule in onCreate.
            intent.putExtra("extended_binding", true);
            intent.putExtra("remote_party", callData.formattedNumber);
            intent.putExtra("outgoing_call", true);
            startActivity(intent);
            OutgoingCallNotifier.showOutgoingCall(this, callData.formattedNumber);
        }
    }

    /**
     * Starts a P2P call through DalService and opens the active call screen.
     */
    private void placeP2pCall(P2pCallData callData) {
        String username = callData.username;
        // A null username stops the call with no message. An empty one is passed on as it is.
        if (username != null) {
            DalService.LocalBinder service = this.sipService;
            if (service != null) {
                service.makeP2pCall(username);
                EventLogger.logEvent(this, getString(R.string.fa_event_call),
                        getString(R.string.fa_param_call_type), "p2p");
                String remoteParty;
                // The label falls back in order: remote name, then remote number, then the literal
                // Unknown. For example, an empty name with number 555 shows 555.
                if (!TextUtils.isEmpty(callData.remoteName)) {
                    remoteParty = callData.remoteName;
                } else if (!TextUtils.isEmpty(callData.remoteNumber)) {
                    remoteParty = callData.remoteNumber;
                } else {
                    remoteParty = "Unknown";
                }
                ActiveCallActivity.resetCallState();
                Intent intent = new Intent(this, ActiveCallActivity.class);
                intent.putExtra("extended_binding", true);
                intent.putExtra("remote_party", remoteParty);
                intent.putExtra("outgoing_call", true);
                startActivity(intent);
                OutgoingCallNotifier.showOutgoingCall(this, remoteParty);
            }
        }
    }

    /**
     * Checks network availability, Do Not Disturb mode and SIP state and, if given, dispatches
     * the call data.
     *
     * @param data {@code Parcelable} carrying data to launch a call, may be null.
     * @return true if all checks passed; false otherwise
     */
    private boolean checkAndPlaceCall(android.os.Parcelable data) {
        // The checks run in order: network, Do Not Disturb, SIP state. The first one that fails
        // shows its own message and stops the rest.
        if (!NetworkStateMonitor.isNetworkAvailable(BaseCallActivity.this)) {
            onCallFailed(R.string.no_network_available_msg);
            return false;
        }

        if (!checkDoNotDisturb())
            return false;

        if (!isSipReady()) {
            return false;
        }

        // Dispatch happens only when a parcel is given. The launch methods pass null to use this
        // method purely as a gate.
        if (data != null)
            dispatchCallData(data);

        return true;
    }

    /**
     * Shows a warning if Do Not Disturb mode blocks calls and policy access isn't granted.
     */
    private boolean checkDoNotDisturb() {
        // Interruption filters exist from API N. Calls are refused only in total-silence mode, and
        // only when the app lacks notification policy access.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationManager notifyMgr = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            if (notifyMgr.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_NONE
                    && !notifyMgr.isNotificationPolicyAccessGranted()) {
                onCallFailed(R.string.call_dnd_warning_msg);
                return false;
            }
        }

        return true;
    }

    /**
     * Starts a {@link DeleteContactTaskFragment} to delete the requested contact.
     */
    private void deleteContact(String nsn) {
        // A null key does nothing. Without a network the user gets a message and no task is
        // started.
        if (nsn != null) {
            if (NetworkStateMonitor.isNetworkAvailable(BaseCallActivity.this)) {
                FragmentManager fm = getSupportFragmentManager();
                DeleteContactTaskFragment taskFragment = DeleteContactTaskFragment.newInstance(nsn);
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(taskFragment, "delete_dal_contact_task_fragment");
                // This is reached from a dialog callback, possibly after the state has been saved.
                // This commit variant does not throw in that case, while commit() would.
                ft.commitAllowingStateLoss();
            } else {
                onCallFailed(R.string.contact_delete_no_network_msg);
            }
        }
    }

    /**
     * Asks the user to confirm logging out.
     */
    protected void confirmLogout() {
        // No data is attached. Confirming goes through the LOGOUT case of onConfirmClick into
        // performLogout.
        ConfirmationDialogFragment.newStringResIdInstance(ConfirmationDialogFragment.ConfirmationType.LOGOUT, null,
                R.string.logout_confirmation_msg).show(getSupportFragmentManager(), "confirmation_dialog_fragment");
    }

    /**
     * Performs logout related cleanup like removing notifications and sends a broadcast to make
     * all activities terminate.
     */
    protected void performLogout() {
        final int sdkVersion = Build.VERSION.SDK_INT;

        // The account is read before the session logout below, so it can still be used for the
        // reminder check further down.
        DalAccount account = DalSessionManager.getInstance(BaseCallActivity.this).getAccount();
        // An external-auth account whose provider matches the fixed name, ignoring case, is also
        // logged out of that provider through LogoutHelper.
        if (account != null && account.getType().equals(DalAccount.Type.EXT_AUTH)
                && "facebook".equalsIgnoreCase(account.getProvider())) {
            LogoutHelper.logOutFacebook();
        }

        FcmManager.clearStaleToken(BaseCallActivity.this);

        DalSessionManager.getInstance(BaseCallActivity.this).logout();

        // The SIP service can only be stopped through the binder, so an unbound activity leaves it
        // running.
        if (sipService != null)
            sipService.stopService();

        MissedCallNotification.clearAll(BaseCallActivity.this);

        ChatNotificationManager.clearChatNotifications(BaseCallActivity.this);

        CheckInNotificationManager.cancelCheckInReminder(BaseCallActivity.this);

        NotificationManager nman = (NotificationManager) getSystemService(
                NOTIFICATION_SERVICE);
        // After the specific notification helpers have run, every notification the app still shows
        // is cancelled.
        nman.cancelAll();

        StickerStore.clearRecentCache();

        // The reminder check uses the password from the account captured before logout. Without an
        // account, the reminder is left as it is.
        if (account != null && CheckInManager.hasReminderScheduled(BaseCallActivity.this, account.getCustomerPassword())) {
            CheckInManager.cancelReminderAlarm(BaseCallActivity.this);
        }

        // From API 21, every task of the app is finished. This also closes screens in other tasks
        // that the broadcast below might not reach.
        if (sdkVersion >= 21) {
            ActivityManager mngr = (ActivityManager) getSystemService(
                    Context.ACTIVITY_SERVICE);
            List<ActivityManager.AppTask> tasks = mngr.getAppTasks();
            for (ActivityManager.AppTask task : tasks) {
                task.finishAndRemoveTask();
            }
        }

        // The application context is used so the toast can still show while this activity is
        // finishing.
        Toast.makeText(getApplicationContext(), R.string.logged_out_msg, Toast.LENGTH_SHORT)
                .show();

        Intent intent = new Intent();
        intent.setAction("com.ixvaza.android.ACTION_LOGGED_OUT");
        // Received by logoutReceiver in every registered BaseCallActivity, each of which then
        // finishes itself.
        sendBroadcast(intent);

        Intent loginActivityIntent = new Intent(BaseCallActivity.this,
                LoginOptionsActivity.class);
        // NEW_TASK together with CLEAR_TASK (API 11+) starts the login screen in a fresh task with
        // nothing behind it. EXCLUDE_FROM_RECENTS keeps that task out of the recents list.
        loginActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (sdkVersion >= 11)
            loginActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        loginActivityIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(loginActivityIntent);
    }

    /**
     * Sends the SMS requesting a callback after the user confirmed it.
     *
     * @param dialogData CallbackCallData object returned by the confirmation dialog.
     */
    abstract void sendSmsForCallback(CallbackCallData dialogData);

    @Override
    public void onDialogConfirmed(DialogFragment dialog, Object result) {
        // Confirming only dismisses the dialog. The result object is ignored.
        dialog.getDialog().dismiss();
    }

    /**
     * Shows a {@code Toast} with the deletion result and removes the
     * {@link DeleteContactTaskFragment}.
     */
    @Override
    public void onContactDeleted(Integer status) {
        // The Integer is unboxed and chosen as a string resource id by the makeText(Context, int,
        // int) overload, so status must be a valid string resource.
        Toast.makeText(this, status, Toast.LENGTH_LONG).show();

        FragmentManager fm = getSupportFragmentManager();
        DeleteContactTaskFragment taskFragment = (DeleteContactTaskFragment)
                fm.findFragmentByTag("delete_dal_contact_task_fragment");
        if (taskFragment != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(taskFragment);
            ft.commit();
        }
    }

    /**
     * Builds a pair of strings consisting of the account's SMS number and the SMS text.
     *
     * @param dialogData
     * @return pair of data required to send SMS for a callback
     */
    Pair<String, String> buildCallbackSmsPair(CallbackCallData dialogData) {
        // With no account, the first element of the pair is null, and the caller has to cope with
        // a missing SMS number.
        String customerNumber = null;
        DalSessionManager sessionManager = DalSessionManager.getInstance(this);
        DalAccount account = sessionManager.getAccount();
        if (account != null)
            customerNumber = account.getSmsNumber();

        // Every match of the session's strip pattern is removed from the number before it goes
        // into the text.
        final String callbackNumber = DalSessionManager.NUMBER_STRIP_PATTERN
                .matcher(dialogData.remoteNumber).replaceAll("");
        // The body is the prefix resource, one space, then the stripped number.
        String body = getString(R.string.send_sms_body_prefix) + " " + callbackNumber;

        return new Pair<>(customerNumber, body);
    }

    /**
     * Bind to {@link DalService} only if it is currently running.
     */
    protected void bindSipServiceIfRunning() {
        // Unlike startAndBindSipService, this never starts the service. It binds only when
        // DalService reports that it is already running.
        if (DalService.isRunning()) {
            final Intent intent = new Intent(this, DalService.class);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * Start {@link DalService} and bind to it.
     */
    protected void startAndBindSipService() {
        final Intent intent = new Intent(this, DalService.class);
        // Starting before binding keeps the service alive as a started service after this activity
        // unbinds.
        ServiceLauncher.startServiceSafely(BaseCallActivity.this, intent);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Unbinds {@link DalService} if it has been bound, unregistering the {@link #messenger}
     * and clearing the {@link #serviceBound} flag.
     */
    private void unbindSipService() {
        // The flag makes repeated calls harmless. The messenger is unregistered before unbinding,
        // while the binder can still be used.
        if (serviceBound) {
            sipService.unregisterClient(messenger);
            unbindService(serviceConnection);

            serviceBound = false;
        }
    }

    /**
     * Defines Handler receiving messages from DalService.
     */
    private static class IncomingHandler extends Handler {
        /**
         * The weak reference lets the activity be collected while DalService still holds the
         * messenger. Messages that arrive after that are dropped.
         */
        private final WeakReference<BaseCallActivity> act;

        public IncomingHandler(BaseCallActivity activity) {
            act = new WeakReference<>(activity);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            BaseCallActivity activity = act.get();

            if (activity != null) {
                // msg.obj must be a Pair of state and status code. Any other object throws
                // ClassCastException here.
                Pair<SipControl.State, pjsip_status_code> dataPair
                        = (Pair<SipControl.State, pjsip_status_code>) msg.obj;
                SipControl.State state = dataPair.first;
                pjsip_status_code statusCode = dataPair.second;

                activity.onSipStateChanged(state, statusCode);
            }
        }
    }

    /**
     * Returns the number to show and the number to dial. The formatted number of the rate set
     * is shown if present; the dial number is built from its country code and national number
     * when both are present.
     */
    private Pair<String, String> resolveCallerIds(String remoteNumber,
                                                  DalWebQuery.QueryResult queryResult) {
        // Both numbers start as the raw number and stay that way without a query result. For
        // example, with country code 44 and national number 20 the dial number becomes +4420.
        String displayNumber = remoteNumber;
        String dialNumber = remoteNumber;
        if (queryResult != null) {
            CallRateSet rateSet = (CallRateSet) queryResult.data;
            String formattedNumber = rateSet.getFormattedNumber();
            // An empty or null formatted number falls back to the raw number for display.
            displayNumber = TextUtils.isEmpty(formattedNumber) ? remoteNumber : formattedNumber;

            StringBuilder builder = new StringBuilder().append("+");
            String countryCode = rateSet.getCountryCode();
            // The dial number changes only when both country code and national number are present.
            // A country code alone leaves the raw number.
            if (!TextUtils.isEmpty(countryCode)) {
                builder.append(countryCode);
                String nationalNumber = rateSet.getNationalNumber();
                if (!TextUtils.isEmpty(nationalNumber)) {
                    dialNumber = builder.append(nationalNumber).toString();
                }
            }
        }
        return new Pair<>(displayNumber, dialNumber);
    }

    /**
     * Method performing preliminary checks of call permission.
     *
     * @param pstnCallType Call type selecting the call rate to check
     * @param dialedNumber The dialed number
     * @param queryResult  {@link com.ixvaza.android.http.DalWebQuery.QueryResult} object with
     *                     query result data
     * @return true if the call may proceed, false otherwise, with a corresponding message
     */
    private boolean checkCallResponse(PstnCallType pstnCallType, final String dialedNumber,
                                      final DalWebQuery.QueryResult queryResult) {
        // A null result fails without any message.
        if (queryResult == null)
            return false;

        DalWebQuery.WebQueryResponse wqResp = queryResult.response;
        // On SUCCESS, a rate with a resource description is converted into a server exception
        // type, so a successful query can still end in one of the SE_ cases below.
        if (wqResp == DalWebQuery.WebQueryResponse.SUCCESS) {
            CallRateSet rateSet = (CallRateSet) queryResult.data;
            CallRateSet.CallRate rate;

            // Dialed calls read the dialed rate. Both callback types read the callback rate.
            if (pstnCallType == PstnCallType.DIALED_CALL) {
                rate = rateSet.getDialedCallRate();
            } else {
                rate = rateSet.getCallbackCallRate();
            }

            if (rate != null && rate.getResourceDescription() != null) {
                try {
                    wqResp = DalWebQuery.getServerExceptionType(rate.getResourceDescription());
                } catch (Exception e) {
                    /* An unknown resourceDescription leaves the success response in place. */
                }
            }
        }

        // Only SUCCESS returns true. Every other response shows a message and returns false, with
        // the default case for unmapped types.
        switch (wqResp) {
            case SUCCESS:
                return true;
            case SE_eCustNoCredits:
                onCallFailed(R.string.call_no_credits);
                return false;
            case SE_eCallMaxConcurrentCalls:
                onCallFailed(R.string.call_max_concurrent_calls);
                return false;
            case SE_eCallDestinationMaxActiveCalls:
                onCallFailed(R.string.call_destination_max_active_calls);
                return false;
            case SE_eCallDestinationExhausted:
                onCallFailed(R.string.call_destination_exhausted);
                return false;
            case SE_eCallMaxCallTimeExhausted:
                onCallFailed(R.string.call_time_exhausted);
                return false;
            case SE_eCallNumberBlacklisted:
                onCallFailed(R.string.call_number_blacklisted);
                return false;
            case INVALID_RESPONSE:
            case UNEXPECTED_ERROR:
            case NETWORK_ERROR:
                onCallFailed(R.string.network_general_error_msg);
                return false;
            case NETWORK_TIMEOUT_ERROR:
                onCallFailed(R.string.network_timeout_msg);
                return false;
            case UNEXPECTED_RESPONSE:
                onCallError(DalWebQuery.getErrorMessage(BaseCallActivity.this, queryResult.data));
                return false;
            case SE_eRateNotFound:
                onCallFailed(R.string.call_rate_not_found);
                return false;
            case SE_eNumberInvalid:
            case SE_eNumberInvalidExtension:
            case SE_eNumberInvalidPrefix:
            case SE_eNumberInvalidMalformed:
                onCallFailed(R.string.call_rate_invalid_number);
                return false;
            case SE_eRateBlocked:
                onCallFailed(R.string.call_rate_blocked);
                return false;
            case SE_UNKNOWN:
                onCallFailed(R.string.call_rate_unknown_se);
                return false;
            default:
                onCallFailed(R.string.call_rate_general_error);
                return false;
        }
    }

    /**
     * Checks the credit of the {@link CallRateSet.CallRate} matching the call type.
     *
     * @param pstnCallType local {@link PstnCallType} constant indicating call type.
     * @param dialedNumber the number being dialed
     * @param queryResult  query result containing the call rates
     * @return true if user can dial the number basing on the remaining credit
     */
    private boolean checkCredit(PstnCallType pstnCallType, String dialedNumber,
                                DalWebQuery.QueryResult queryResult) {

        // The default message is insufficient credit. The branches below switch to the general
        // credit error where the data is missing or blocked.
        int bodyResId = R.string.credit_insufficient_msg;

        boolean result = true;
        // Callers run checkCallResponse first, which passes only on a SUCCESS response, so the
        // else branch is reached only when this is called alone.
        if (queryResult != null
                && queryResult.response.equals(DalWebQuery.WebQueryResponse.SUCCESS)) {
            final CallRateSet rateSet = (CallRateSet) queryResult.data;
            CallRateSet.CallRate rate;
            if (pstnCallType == PstnCallType.DIALED_CALL)
                rate = rateSet.getDialedCallRate();
            else
                rate = rateSet.getCallbackCallRate();

            if (rate != null) {
                final int credit = rate.getCredit();
                // For example, credit 45 passes for an account at level t but fails otherwise with
                // the insufficient message. Credit 0 gives the insufficient message, and a
                // negative credit gives the general error.
                if (credit > 0) {
                    /* Non-trial accounts need a value of at least 60. */
                    result = isTrialAccount() || (credit >= 60);
                } else if (credit == 0)
                    result = false;
                else { // blocked
                    result = false;
                    bodyResId = R.string.credit_general_error_msg;
                }
            } else {
                result = false;
                bodyResId = R.string.credit_general_error_msg;
            }
        } else {
            result = false;
            bodyResId = R.string.credit_general_error_msg;
        }

        if (!result)
            onCallFailed(bodyResId);

        return result;
    }

    /**
     * Helper method determining whether user holds a trial account.
     *
     * @return true if holds trial account, false otherwise
     */
    private boolean isTrialAccount() {
        DalSessionManager sm = DalSessionManager.getInstance(this);
        DalAccount account = sm.getAccount();
        // Only an exact, case-sensitive level of t counts. A null level or a missing account
        // counts as non-trial.
        return account != null && "t".equals(account.getCustomerLevel());
    }

    /**
     * On Android O and later, shows a confirmation dialog with a warning if the call info
     * notification channel is limited.
     *
     * @param data {@code Parcelable} call data passed on to the confirmation dialog
     * @return false if the user has been asked to confirm, true otherwise
     */
    private boolean checkCallInfoValidity(android.os.Parcelable data) {
        // Notification channels exist from API O. Before that, the check always passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int warningResId = NotificationChannels.getChannelWarning(
                    BaseCallActivity.this,
                    NotificationChannels.findCallInfoChannel(BaseCallActivity.this));

            // A warning id of 0 means the channel has no limitation to report. Any other id shows
            // the warning and defers the call.
            if (warningResId != 0) {
                ConfirmationDialogFragment dialog = ConfirmationDialogFragment.newResIdInstance(
                        ConfirmationDialogFragment.ConfirmationType.NOTIFY_CALLINFO_VALIDITY, data,
                        warningResId, R.string.okay, R.string.cancel);
                dialog.show(getSupportFragmentManager(),
                        "confirmation_dialog_fragment");
                return false;
            }
        }
        return true;
    }

    /**
     * Starts a {@link CallbackCallTaskFragment} which will initiate new internet callback.
     *
     * @param callbackData
     */
    private void startInternetCallbackTask(CallbackCallData callbackData) {
        FragmentManager fm = getSupportFragmentManager();
        CallbackCallTaskFragment icbTaskFrag = (CallbackCallTaskFragment) fm
                .findFragmentByTag("callback-call-task");
        // A new task starts only when none is registered under the tag or the existing one has
        // finished, so a second confirmation cannot start a parallel callback.
        if (icbTaskFrag == null || icbTaskFrag.isFinished()) {
            CallbackCallTaskFragment cctFrag = CallbackCallTaskFragment.newInstance(callbackData);
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(cctFrag, "callback-call-task");
            ft.commit();
        }
    }
}
