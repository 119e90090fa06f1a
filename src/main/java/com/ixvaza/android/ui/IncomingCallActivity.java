/*
 * Shows an incoming-call screen with the caller's name and Accept and Decline buttons, and closes
 * it when the SIP layer reports a disconnect or one of the listed error states. Accept opens the
 * call screen through CallLauncher only once RECORD_AUDIO is granted; otherwise it shows a
 * rationale dialog, and the permission result or a cancelled dialog then either opens the call or
 * falls back to the Decline path. The flags appActiveOnIncoming and acceptedCall decide whether
 * the task is sent to the back when the screen goes away.
 */
package com.ixvaza.android.ui;

import android.Manifest;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.R;
import com.ixvaza.android.calls.CallLauncher;
import com.ixvaza.android.sip.SipControl;
import com.ixvaza.android.ui.custom.DingalingPushButton;
import com.ixvaza.android.ui.util.ConfirmationDialogFragment;
import com.ixvaza.android.util.PermissionUtil;

import java.util.Arrays;

import org.pjsip.pjsua.pjsip_status_code;

public class IncomingCallActivity extends CallbackActivity implements View.OnClickListener
{   private static String TAG = IncomingCallActivity.class.getSimpleName();
    private DingalingPushButton acceptButton, declineButton;
    private String callerName;
    /**
     * appActiveOnIncoming comes from the launching intent and never changes; acceptedCall starts
     * false and is set on Accept even while the permission is still missing.
     */
    private boolean appActiveOnIncoming, acceptedCall;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {   super.onCreate(savedInstanceState);
        setContentView(R.layout.incoming_call_activity);

        // These window flags let the screen show over the lock screen and turn the display on, so
        // a call that arrives on a locked or dark device is seen.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        acceptButton = findViewById(R.id.acceptButton);
        acceptButton.setOnClickListener(this);
        declineButton = findViewById(R.id.declineButton);
        declineButton.setOnClickListener(this);

        Bundle bundle = getIntent().getExtras();
        // With no extras callerName stays null, the label keeps its layout text, and null is
        // passed to CallLauncher.showCall.
        callerName = bundle != null ? bundle.getString("com.ixvaza.android.CallerName") : null;

        if (callerName != null)
        {   TextView tv = findViewById(R.id.callerDisplay);
            tv.setText(callerName);
        }

        // Defaults to false when there are no extras or the key is absent.
        appActiveOnIncoming = bundle != null && bundle.getBoolean("com.ixvaza.android.AppActiveUponIncoming");
        acceptedCall = false;
    }

    @Override
    protected void onSipStateChanged(SipControl.State state, pjsip_status_code pjStatusCode)
    {   if (DalApplication.DEBUG)
        {   String message = "updateView() in " + TAG + " - state: " + state + ", pjStatusCode: " + pjStatusCode;
        }

        if (state == null)
            return;

        // A disconnect and each listed error state finish the screen; any other state leaves it
        // open.
        switch (state)
        {   case INV_DISCONNECTED:
                finish();
                break;
            case LIBRARY_LOAD_ERROR:
            case INITIALIZATION_ERROR:
            case UA_ACCOUNT_ERROR:
            case REGISTRATION_ERROR:
            case REGISTRATION_CREDENTIALS_ERROR:
            case CALL_ERROR:
                finish();
        }
    }

    @Override
    public void onStop()
    {   super.onStop();
    }

    @Override
    public void onDestroy()
    {   if (isFinishing())
        {
            if (!acceptedCall && !appActiveOnIncoming)
            {
                // Call neither accepted nor started from a running app: send the task to the back
                moveTaskToBack(true);
            }
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {   if (keyCode == KeyEvent.KEYCODE_BACK)
        {   if (DalApplication.DEBUG)
            {   String message = Thread.currentThread() + " KEYCODE_BACK";
            }

            // Swallow the back key while the incoming-call screen is shown
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v)
    {   switch (v.getId())
        {   case R.id.acceptButton:
                acceptedCall = true;
                // Make sure the app may record audio before the call is shown
                if (PermissionUtil.isPermissionGranted(this, Manifest.permission.RECORD_AUDIO))
                {   CallLauncher.showCall(this, appActiveOnIncoming, callerName);
                    // acceptedCall is already true here, so onDestroy leaves the task in front
                    // while the call screen takes over.
                    finish();
                }
                else
                {   ConfirmationDialogFragment.newResIdInstance(ConfirmationDialogFragment.ConfirmationType.RECORD_AUDIO_PERMISSION,
                            null, R.string.record_audio_permission_rationale_incoming,
                            R.string._continue, R.string.not_now)
                        .show(getSupportFragmentManager(), "confirmation_dialog_fragment");
                }
                break;
            case R.id.declineButton:
                // Decline dismisses the call, sends the task back unless the app was active before
                // the call, then finishes; a denied permission and a cancelled rationale dialog
                // reuse this path through callOnClick.
                CallLauncher.dismissCall(this);
                if (!appActiveOnIncoming)
                {
                    moveTaskToBack(true);
                }
                finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {   if (DalApplication.DEBUG)
        {   String message = "onRequestPermissionsResult() - requestCode: " + requestCode + ", permissions: " + Arrays.toString(permissions)
                    + ", grantResults: " + Arrays.toString(grantResults);
        }

        switch(requestCode)
        {   case 3: // record-audio permission request
                if (PermissionUtil.isPermissionGranted(this, Manifest.permission.RECORD_AUDIO))
                {   if (PermissionUtil.getTargetSdkVersion(this) > 22)
                    {   CallLauncher.showCall(this, appActiveOnIncoming, callerName);
                        finish();
                    }
                    else
                        finish();
                }
                else
                {   if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO))
                        PermissionUtil.showPermissionSnackbar(this, R.string.record_audio_permission_denied_use_settings, 8000);
                    else
                        declineButton.callOnClick();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Handles a cancelled confirmation dialog.
     */
    @Override
    public void onCancelClick(DialogFragment fragment, ConfirmationDialogFragment.ConfirmationType confType, Object data, Object msg)
    {   if (DalApplication.DEBUG)
        {   String message = "onCancelClick() - confType: " + confType + " msg: " + msg + " data: " + data;
        }

        // Only the record-audio rationale dialog is handled here: cancelling it declines the call
        // just as the Decline button does.
        if (confType == ConfirmationDialogFragment.ConfirmationType.RECORD_AUDIO_PERMISSION)
            declineButton.callOnClick();
    }
}
