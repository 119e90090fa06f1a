package com.ixvaza.android.chat.ptt;

/**
 * Results of a {@link PttRecorder}: a kept recording's file, or a recording the system refused.
 */
public interface PttRecorderListener {
    /**
     * This is also called when no storage folder is available, not only when a permission is
     * missing.
     */
    void onPermissionDenied();

    /**
     * sAudioPath is a finished MPEG-4 file, passed only for KEEP recordings that stopped cleanly.
     */
    void onAudioSaved(String sAudioPath);
}
