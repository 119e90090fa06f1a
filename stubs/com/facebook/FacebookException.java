/*
 * Stand-in for the Facebook Android SDK (com.facebook:facebook-login 5.15.3), which needs the old
 * android.support libraries no registry here serves and talks to graph.facebook.com. Only the
 * members the app calls. No Facebook app or site is reachable from this machine, so a sign-in uses
 * the account already signed in on this device (AccessToken.getCurrentAccessToken()); with none,
 * the sign-in is reported cancelled.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException() {
        super();
    }

    public FacebookException(String message) {
        super(message);
    }

    public FacebookException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public FacebookException(Throwable throwable) {
        super(throwable);
    }
}
