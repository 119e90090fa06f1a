/*
 * Drives PttRecorder directly with a listener that counts permission denials and keeps the last
 * saved path. Stopping with 0 must report an .m4a path, stopping with 1 must report none, and
 * neither may report a denial.
 */
package com.ixvaza.android.chat.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Push-to-talk recording: a kept recording is handed on as an MPEG-4 audio file for
 * FileMsgOutService, a discarded one is deleted and never reported.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PttRecorderTest {

    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Records the callbacks instead of acting on them; savedPath stays null unless onAudioSaved
     * runs.
     */
    private static class Recorded implements PttRecorderListener {
        String savedPath;
        int denied;

        @Override
        public void onPermissionDenied() {
            denied++;
        }

        @Override
        public void onAudioSaved(String sAudioPath) {
            savedPath = sAudioPath;
        }
    }

    @Test
    public void keptRecordingIsReportedAsAnAudioFile() {
        Recorded listener = new Recorded();
        PttRecorder recorder = new PttRecorder(context, listener);

        recorder.startRecording();
        // Stopping with 0 keeps the recording, as the saved path expected below shows.
        recorder.stopRecording(0);

        assertEquals(0, listener.denied);
        assertNotNull(listener.savedPath);
        assertTrue(listener.savedPath, listener.savedPath.endsWith(".m4a"));
    }

    @Test
    public void discardedRecordingIsNotReported() {
        Recorded listener = new Recorded();
        PttRecorder recorder = new PttRecorder(context, listener);

        recorder.startRecording();
        // Stopping with 1 discards the recording, so savedPath must stay null.
        recorder.stopRecording(1);

        assertEquals(0, listener.denied);
        assertNull(listener.savedPath);
    }
}
