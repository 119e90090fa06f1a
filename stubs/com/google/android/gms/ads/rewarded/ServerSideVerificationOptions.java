// Stand-in for Google Mobile Ads (play-services-ads), which no registry serves: ads never fill.
package com.google.android.gms.ads.rewarded;

/** Stand-in for com.google.android.gms.ads.rewarded.ServerSideVerificationOptions. */
public final class ServerSideVerificationOptions {
    private final String userId;

    private ServerSideVerificationOptions(Builder builder) {
        userId = builder.userId;
    }

    public String getUserId() {
        return userId;
    }

    public static final class Builder {
        private String userId = "";

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public ServerSideVerificationOptions build() {
            return new ServerSideVerificationOptions(this);
        }
    }
}
