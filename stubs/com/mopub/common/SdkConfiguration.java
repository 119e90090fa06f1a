// Stand-in for the MoPub SDK (com.mopub 5.13.1). The served SDK loads under Robolectric, but starting
// it contacts ads.mopub.com (m/gdpr_sync, m/open), and nothing may leave this machine: this stand-in
// starts at once and never fills (no native ad is ever placed).
package com.mopub.common;

/** Stand-in for com.mopub.common.SdkConfiguration. */
public class SdkConfiguration {
    private final String adUnitId;

    private SdkConfiguration(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public static class Builder {
        private final String adUnitId;

        public Builder(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public SdkConfiguration build() {
            return new SdkConfiguration(adUnitId);
        }
    }
}
