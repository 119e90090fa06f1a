/*
 * Adds push-to-talk voice messages to the chat screen when the PTT setting is on. getLayoutResId
 * reads the setting and picks a layout, and onCreate then finds the PTT views and wires them.
 * PttView reports start, cancel, finish and too-short gestures, which drive a PttRecorder. A kept
 * recording goes to FileMsgOutService as an audio message for the current conversation. The
 * recording flag links the gesture callbacks and onPause, and onTextChanged swaps the send and PTT
 * buttons depending on whether the input holds text.
 */
package com.ixvaza.android.chat.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.R;
import com.ixvaza.android.chat.FileMsgOutService;
import com.ixvaza.android.chat.ptt.PttButton;
import com.ixvaza.android.chat.ptt.PttButtonListener;
import com.ixvaza.android.chat.ptt.PttRecorder;
import com.ixvaza.android.chat.ptt.PttRecorderListener;
import com.ixvaza.android.chat.ptt.PttView;
import com.ixvaza.android.chat.ptt.PttViewListener;
import com.ixvaza.android.settings.SettingsPreferences;
import com.ixvaza.android.ui.util.ConfirmationDialogFragment;
import com.ixvaza.android.util.PermissionUtil;

import java.io.Serializable;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * Subclass of {@link ChatActivity} which brings PTT message functionality to the chat.
 */
public class DalChatActivity extends ChatActivity {

    /**
     * Set only in getLayoutResId and read later by onCreate and onTextChanged.
     */
    private boolean pttEnabled;

    private PttView pttView;

    private PttButton pttButton;

    private PttRecorder pttController;

    /**
     * True from onStart until the recording is stopped. Each stop path checks it, so a recording
     * is stopped and the text input restored at most once.
     */
    private boolean recording;

    @Override
    int getLayoutResId() {
        pttEnabled = SettingsPreferences.getPttPref(this);
		if (pttEnabled) {
			return R.layout.dal_chat_activity_with_ptt;
		} else {
			return R.layout.dal_chat_activity;
		}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

    	super.onCreate(savedInstanceState);

		// This relies on getLayoutResId having already run and set pttEnabled; otherwise the PTT
		// views are never wired.
		if (pttEnabled) {
			pttView = this.findViewById(R.id.record_view);
			pttButton = this.findViewById(R.id.record_button);
			setupPttView();
		}
    }

    private void setupPttView() {

        pttController = new PttRecorder(this, new PttRecorderListener() {

            @Override
            public void onPermissionDenied() {
            }

            @Override
            public void onAudioSaved(String sAudioPath) {

                if (DalApplication.DEBUG) {
                    String message = "audioPath: " + sAudioPath;
                }

                // Each saved file is sent straight away as an audio message.
                sendAudioMessage(sAudioPath);
            }
        });

        pttButton.setButtonListener(new PttButtonListener() {

            // Shows one rationale: the combined text when neither permission is granted, otherwise
            // the text for the missing one. It does nothing when both are granted.
            @Override
            public void onPermissionCheck() {

                // check runtime permissions
                if (!PermissionUtil.isPermissionGranted(DalChatActivity.this, android.Manifest.permission.RECORD_AUDIO)
                    && !PermissionUtil.isPermissionGranted(DalChatActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    // need both permissions
                    showPermissionRationale(R.string.storage_audio_permission_rationale_ptt);

                } else if (!PermissionUtil.isPermissionGranted(DalChatActivity.this, android.Manifest.permission.RECORD_AUDIO)) {

                    // need audio permission
                    showPermissionRationale(R.string.record_audio_permission_rationale_ptt_record);

                } else if (!PermissionUtil.isPermissionGranted(DalChatActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    // need storage permission
                    showPermissionRationale(R.string.external_storage_permission_rationale_ptt);
                }
            }
        });

        pttButton.setmPttView(pttView);

        pttView.setmCancelBounds(30);
        pttView.setSmallMicColor(Color.parseColor("#c2185b"));
        // Too-short recordings come back through onLessThanSecond, which discards them.
        pttView.setmLessThanSecondAllowed(false);
        pttView.setSlideToCancelText("Slide To Cancel");

        pttView.setPttViewListener(new PttViewListener() {

            @Override
            public void onStart() {

                hideTextInput();
                // The flag is set before recording starts so that cancel, finish, too-short or
                // pause can stop it.
                recording = true;
                pttController.startRecording();
            }

            @Override
            public void onCancel() {

                if (recording) {
                    pttController.stopRecording(PttRecorder.DISCARD);
                    recording = false;
                    showTextInput();
                }
            }

            @Override
            public void onFinish(long time) {

                formatDuration(time);

                if (recording) {
                    // Only a finished gesture stops with KEEP; cancel, too-short and onPause all
                    // use DISCARD.
                    pttController.stopRecording(PttRecorder.KEEP);
                    recording = false;
                    showTextInput();
                }
            }

            @Override
            public void onLessThanSecond() {

                if (recording) {
                    pttController.stopRecording(PttRecorder.DISCARD);
                    recording = false;
                    showTextInput();
                }
            }
        });
    }

    /**
     * Formats minutes and leftover seconds, e.g. 75000 ms gives 1 minute and 75 - 60 = 15 seconds,
     * which is "01:15".
     */
    private String formatDuration(long millis) {
        return String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(millis),
                TimeUnit.MILLISECONDS.toSeconds(millis) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
        );
    }

    private void showPermissionRationale(int messageResId) {

        // show the dialog with more info
        final ConfirmationDialogFragment dialogFragment = ConfirmationDialogFragment.newResIdInstance(
                ConfirmationDialogFragment.ConfirmationType.STORAGE_AUDIO_PERMISSION_PTT,
                null,
                messageResId,
                R.string._continue,
                R.string.not_now);

        dialogFragment.show(this.getSupportFragmentManager(), "confirmation_dialog_fragment");
    }

    private void hideTextInput() {

        this.mediaButton.setVisibility(View.INVISIBLE);
        this.iconButton.setVisibility(View.INVISIBLE);
        this.messageInput.setHint(null);
        // Typed text is cleared while recording, and showTextInput does not bring it back.
        this.messageInput.setText("");
    }

    private void showTextInput() {

        this.mediaButton.setVisibility(View.VISIBLE);
        this.iconButton.setVisibility(View.VISIBLE);
        this.messageInput.setHint(R.string.type_msg_hint);
    }

    private void sendAudioMessage(String sAudioPath) {

        Intent intent = new Intent(this, FileMsgOutService.class);
        intent.putExtra("file_desc", "");
        intent.putExtra("file_type", "audio");
        intent.putExtra("file_path", sAudioPath);
        // The cast picks the Serializable putExtra overload. The message goes to the single
        // remoteEntity of this chat.
        intent.putExtra("recipients", (Serializable) Collections.singletonList(remoteEntity));
        this.startService(intent);
    }

    @Override
    protected void onPause() {

        // A recording still running when the screen leaves the foreground is discarded, and the
        // input is restored.
        if (recording) {
            if (pttController != null) {
                pttController.stopRecording(PttRecorder.DISCARD);
                recording = false;
                showTextInput();
            }
        }

        super.onPause();
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        super.onTextChanged(charSequence, start, before, count);

        // pttButton is only found when PTT is enabled, so the button swap is skipped otherwise.
        if (pttEnabled) {
            String newMsg = messageInput.getText().toString();

            // Input that is empty or only whitespace counts as no text, so the PTT button shows in
            // place of send.
            if (newMsg == null || (newMsg.trim().length() == 0)) {

                this.sendButton.setVisibility(View.INVISIBLE);
                this.pttButton.setVisibility(View.VISIBLE);

            } else {
                this.sendButton.setVisibility(View.VISIBLE);
                this.pttButton.setVisibility(View.INVISIBLE);
            }
        }
    }
}
