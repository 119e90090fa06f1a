/*
 * Stand-in for the Facebook Android SDK (com.facebook:facebook-login 5.15.3): how a token was
 * obtained, as AccessToken's constructor takes it.
 */
package com.facebook;

public enum AccessTokenSource {
    NONE,
    FACEBOOK_APPLICATION_WEB,
    TEST_USER
}
