package com.ixvaza.android.chat.ptt;

import android.content.Context;
import android.media.MediaRecorder;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.util.StorageUtil;

import java.io.File;
import java.io.IOException;

/**
 * Records one push-to-talk voice message at a time with {@link MediaRecorder}, as AAC in an MPEG-4
 * file in the audio media folder.
 */
public class PttRecorder {
    private static final String TAG = PttRecorder.class.getSimpleName();

    /**
     * {@link #stopRecording(int)} mode that keeps the file and reports it.
     */
    public static final int KEEP = 0;
    /**
     * {@link #stopRecording(int)} mode that deletes the file.
     */
    public static final int DISCARD = 1;

    private final Context context;
    private final PttRecorderListener listener;
    private MediaRecorder recorder;
    private File audioFile;

    public PttRecorder(Context context, PttRecorderListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Starts recording into a new file. A recording already running is discarded first. A
     * recorder the system refuses (no microphone permission, no storage) is reported through
     * {@link PttRecorderListener#onPermissionDenied()}.
     */
    public void startRecording() {
        if (recorder != null) {
            // Only one recorder and file exist at a time.
            stopRecording(DISCARD);
        }
        final File dir = StorageUtil.getMediaStorageLocation(context, "audio");
        // A missing storage folder is reported the same way as a refused permission.
        if (dir == null) {
            listener.onPermissionDenied();
            return;
        }
        audioFile = new File(dir, StorageUtil.createAudioFileName());
        recorder = new MediaRecorder();
        try {
            // MediaRecorder requires this order: source, format, encoder, output file, prepare,
            // start. Another order throws IllegalStateException.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(audioFile.getPath());
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            if (DalApplication.DEBUG) {
                String message = "Recording could not start: " + e;
            }
            // Releasing frees the microphone, and deleting the file leaves no empty recording
            // behind.
            recorder.release();
            recorder = null;
            audioFile.delete();
            audioFile = null;
            listener.onPermissionDenied();
        }
    }

    /**
     * Stops the recording. With {@link #KEEP} the file is handed to
     * {@link PttRecorderListener#onAudioSaved(String)}; with {@link #DISCARD} it is deleted. A
     * recording too short for the recorder to finish is deleted as well.
     */
    public void stopRecording(int mode) {
        if (recorder == null) {
            return;
        }
        boolean finished = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop() fails when no audio data was received
            finished = false;
        }
        recorder.release();
        recorder = null;

        final File file = audioFile;
        audioFile = null;
        // Any mode other than KEEP deletes the file.
        if (mode == KEEP && finished) {
            // The listener receives the only reference to the kept file; this recorder no longer
            // tracks it.
            listener.onAudioSaved(file.getPath());
        } else {
            file.delete();
        }
    }
}
