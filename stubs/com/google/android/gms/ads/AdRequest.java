// Stand-in for Google Mobile Ads (play-services-ads), which no registry serves: ads never fill.
package com.google.android.gms.ads;

/** Stand-in for com.google.android.gms.ads.AdRequest. */
public class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
