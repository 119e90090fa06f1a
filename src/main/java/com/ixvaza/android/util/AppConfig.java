package com.ixvaza.android.util;

/**
 * Build-time switches of the app.
 */
public class AppConfig {

    /**
     * The contacts list shows its entries in lettered sections.
     */
    public static final boolean useSectionedContactList = true;
}
