/*
 * Logs the user out of the Facebook login SDK through LoginManager.
 */
package com.ixvaza.android.util;

import com.facebook.login.LoginManager;

public class LogoutHelper {

    public static void logOutFacebook() {

        if(LoginManager.getInstance() != null) {
            LoginManager.getInstance().logOut();
        }
    }
}
