/*
 * Stand-in for the Facebook Android SDK (com.facebook:facebook-login 5.15.3), which needs the old
 * android.support libraries no registry here serves and talks to graph.facebook.com. Only the
 * members the app calls. No Facebook app or site is reachable from this machine, so a sign-in uses
 * the account already signed in on this device (AccessToken.getCurrentAccessToken()); with none,
 * the sign-in is reported cancelled.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /** True when the result belonged to a Facebook sign-in; none is started here, so never. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
