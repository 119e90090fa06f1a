package com.ixvaza.android.chat.ptt;

/**
 * Told by {@link PttButton} when a press can't start a recording because a permission it needs is
 * missing.
 */
public interface PttButtonListener {
    /**
     * PttView is not told about this press, so no gesture or recording starts.
     */
    void onPermissionCheck();
}
