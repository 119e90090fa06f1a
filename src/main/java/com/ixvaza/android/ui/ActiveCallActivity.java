package com.ixvaza.android.ui;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.R;
import com.ixvaza.android.sip.DalService;
import com.ixvaza.android.sip.SipControl;
import com.ixvaza.android.ui.custom.DingalingPushButton;
import com.ixvaza.android.ui.custom.DingalingToggleButton;
import com.ixvaza.android.ui.custom.Keypad2;

import org.pjsip.pjsua.pjsip_status_code;

/**
 * The in-call screen of a SIP call (PSTN, P2P or an accepted incoming call): the remote party, the
 * call state and time, mute, speaker, hold, a DTMF keypad and hang up. It stays bound to DalService
 * for its whole life (started with "extended_binding") and closes when the call disconnects.
 *
 * The call state is kept in static fields so that it survives the screen being recreated during a
 * call; callers reset it with resetCallState() before starting a new call.
 */
public class ActiveCallActivity extends CallbackActivity
        implements View.OnClickListener, DingalingToggleButton.OnDingalingClickListener,
        Keypad2.KeypadListener {

    /**
     * Static so they outlive a recreated screen; callSeen keeps a stale disconnect from closing
     * the new call's screen.
     */
    private static boolean callSeen;
    private static boolean muted, speakerOn, onHold, keypadShown;
    /**
     * Start of the call time on the elapsedRealtime clock; 0 means not yet connected.
     */
    private static long connectedBase;

    private TextView statusTextView;
    private Chronometer chronometer;
    private DingalingToggleButton muteButton, speakerButton, holdButton, keypadButton;
    private Keypad2 dtmfKeypad;
    private boolean appActiveOnIncoming;

    /**
     * Clears the state of the previous call: no call seen yet, microphone on, earpiece, not held,
     * keypad hidden, no connect time.
     */
    public static void resetCallState() {
        callSeen = false;
        muted = false;
        speakerOn = false;
        onHold = false;
        keypadShown = false;
        connectedBase = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The round toggles are sized to fit four in a row, each with 4dp margins on both sides.
        DingalingToggleButton.setMaxButtonsPerRow(4);
        DingalingToggleButton.setSumOfHorizontalMargins(8);
        setContentView(R.layout.active_call_activity);

        // Lets the screen show over the lock screen and keeps it on for the whole call.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Bundle extras = getIntent().getExtras();
        String remoteParty = extras != null ? extras.getString("remote_party") : null;
        // Without extras the call counts as incoming: an empty party name and "connecting".
        boolean outgoing = extras != null && extras.getBoolean("outgoing_call");
        // Decides in endScreen whether the task is sent to the back.
        appActiveOnIncoming = extras != null && extras.getBoolean("com.ixvaza.android.AppActiveUponIncoming");

        ((TextView) findViewById(R.id.remotePartyTextView)).setText(remoteParty != null ? remoteParty : "");
        statusTextView = findViewById(R.id.callStatusTextView);
        statusTextView.setText(outgoing ? R.string.call_state_calling : R.string.call_state_connecting);
        chronometer = findViewById(R.id.callTimeChronometer);

        muteButton = findViewById(R.id.muteButton);
        muteButton.setText(getString(R.string.call_muted));
        muteButton.setImage(R.drawable.ic_call_mute);
        speakerButton = findViewById(R.id.speakerButton);
        speakerButton.setText(getString(R.string.call_speaker));
        speakerButton.setImage(R.drawable.ic_call_speaker);
        holdButton = findViewById(R.id.holdButton);
        holdButton.setText(getString(R.string.call_hold));
        holdButton.setImage(R.drawable.ic_call_hold);
        keypadButton = findViewById(R.id.keypadButton);
        keypadButton.setText(getString(R.string.call_keypad));
        keypadButton.setImage(R.drawable.ic_call_keypad);
        for (DingalingToggleButton button : new DingalingToggleButton[] {muteButton, speakerButton, holdButton, keypadButton}) {
            button.setDingalingOnClickListener(this);
        }

        dtmfKeypad = findViewById(R.id.dtmfKeypad);
        dtmfKeypad.setKeypadListener(this);

        DingalingPushButton hangupButton = findViewById(R.id.hangupButton);
        hangupButton.setText(getString(R.string.call_hangup));
        hangupButton.setOnClickListener(this);

        // Restores the toggles, the keypad and the running time kept from before a recreation.
        showCallState();
    }

    // Puts the controls and the time in line with the kept call state.
    private void showCallState() {
        muteButton.setChecked(muted);
        speakerButton.setChecked(speakerOn);
        holdButton.setChecked(onHold);
        keypadButton.setChecked(keypadShown);
        dtmfKeypad.setVisibility(keypadShown ? View.VISIBLE : View.GONE);
        if (connectedBase != 0) {
            statusTextView.setText(R.string.call_state_connected);
            chronometer.setBase(connectedBase);
            chronometer.start();
        }
    }

    @Override
    protected void onSipStateChanged(SipControl.State state, pjsip_status_code statusCode) {
        if (DalApplication.DEBUG) {
            String message = "onSipStateChanged() in ActiveCallActivity - state: " + state + ", statusCode: " + statusCode;
        }
        if (state == null)
            return;

        switch (state) {
            case INV_CALLING:
                callSeen = true;
                statusTextView.setText(R.string.call_state_calling);
                break;
            case INV_EARLY:
                callSeen = true;
                statusTextView.setText(R.string.call_state_ringing);
                break;
            case INV_CONNECTING:
                callSeen = true;
                statusTextView.setText(R.string.call_state_connecting);
                break;
            case INCOMING_CALL:
                callSeen = true;
                statusTextView.setText(R.string.call_state_incoming);
                break;
            case INV_CONFIRMED:
                callSeen = true;
                // Only the first confirmation sets the base, so a later INV_CONFIRMED keeps the
                // time counting from the first connect.
                if (connectedBase == 0)
                    connectedBase = SystemClock.elapsedRealtime();
                showCallState();
                break;
            case INV_DISCONNECTED:
                // A disconnect reported before this call began belongs to the previous call.
                if (!callSeen)
                    break;
                endScreen(statusCode);
                break;
            case CALL_ERROR:
                // An error closes the screen even if no state of this call was seen yet.
                endScreen(statusCode);
                break;
            default:
                break;
        }
    }

    // Shows why the call ended and closes the screen.
    private void endScreen(pjsip_status_code statusCode) {
        chronometer.stop();
        statusTextView.setText(statusCode != null ? DalService.describeStatusCode(statusCode)
                : getString(R.string.call_state_ended));
        // Cleared here too, so the next call starts without a connect time even without
        // resetCallState(); mute, speaker, hold and keypad are kept.
        connectedBase = 0;
        callSeen = false;
        // An incoming call taken while the app was not in front sends the task back, so closing
        // this screen does not leave the app's own screens in front.
        if (!appActiveOnIncoming && !getIntent().getBooleanExtra("outgoing_call", false))
            moveTaskToBack(true);
        finish();
    }

    @Override
    public void onDingalingClick(View view) {
        DalService.LocalBinder service = this.sipService;
        int id = view.getId();
        if (id == R.id.keypadButton) {
            // The keypad only changes this screen and works without the service.
            keypadShown = keypadButton.isChecked();
            dtmfKeypad.setVisibility(keypadShown ? View.VISIBLE : View.GONE);
            return;
        }
        // The other toggles act on the call and need the bound service.
        if (service == null)
            return;
        if (id == R.id.muteButton) {
            muted = muteButton.isChecked();
            service.setMute(muted);
        } else if (id == R.id.speakerButton) {
            speakerOn = speakerButton.isChecked();
            service.setSpeaker(speakerOn);
        } else if (id == R.id.holdButton) {
            onHold = holdButton.isChecked();
            // toggleHold() takes no value; onHold follows the button's checked state.
            service.toggleHold();
        }
    }

    @Override
    public void onKeyPressed(int keyCode) {
        DalService.LocalBinder service = this.sipService;
        if (service == null)
            return;
        String digit = null;
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
            digit = String.valueOf(keyCode - KeyEvent.KEYCODE_0);
        else if (keyCode == KeyEvent.KEYCODE_STAR)
            digit = "*";
        else if (keyCode == KeyEvent.KEYCODE_POUND)
            digit = "#";
        // Other keys send nothing.
        if (digit != null)
            service.sendDtmf(digit);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.hangupButton) {
            DalService.LocalBinder service = this.sipService;
            // The screen closes later, when the disconnect state arrives.
            if (service != null)
                service.hangUp();
            // Without a service there is no call left to end here.
            else
                finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The call goes on in the background; the ongoing-call notification brings this screen
        // back.
        moveTaskToBack(true);
    }
}
