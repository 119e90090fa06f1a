/*
 * Stand-in for the Facebook Android SDK (com.facebook:facebook-login 5.15.3), which needs the old
 * android.support libraries no registry here serves and talks to graph.facebook.com. Only the
 * members the app calls. No Facebook app or site is reachable from this machine, so a sign-in uses
 * the account already signed in on this device (AccessToken.getCurrentAccessToken()); with none,
 * the sign-in is reported cancelled.
 */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginManager {
    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /** Signs the device's Facebook account out: there is no current token afterwards. */
    public void logOut() {
        // The Facebook SDK also clears the current profile.
        AccessToken.setCurrentAccessToken(null);
    }
}
