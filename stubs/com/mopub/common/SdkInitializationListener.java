// Stand-in for the MoPub SDK (com.mopub 5.13.1). The served SDK loads under Robolectric, but starting
// it contacts ads.mopub.com (m/gdpr_sync, m/open), and nothing may leave this machine: this stand-in
// starts at once and never fills (no native ad is ever placed).
package com.mopub.common;

/** Stand-in for com.mopub.common.SdkInitializationListener. */
public interface SdkInitializationListener {
    void onInitializationFinished();
}
