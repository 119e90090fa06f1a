/*
 * Stand-in for the Facebook Android SDK (com.facebook:facebook-login 5.15.3), which needs the old
 * android.support libraries no registry here serves and talks to graph.facebook.com. Only the
 * members the app calls. No Facebook app or site is reachable from this machine, so a sign-in uses
 * the account already signed in on this device (AccessToken.getCurrentAccessToken()); with none,
 * the sign-in is reported cancelled.
 */
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The sign-in button: a click first tells the app's own click listener, then signs in and reports
 * to the registered callback: success with the device's current token (the permissions asked for
 * that it grants, and those it declines), or cancel when no account is signed in or its token
 * has expired.
 */
public class LoginButton extends Button {

    private List<String> permissions = Arrays.asList("public_profile");
    private FacebookCallback<LoginResult> callback;
    private OnClickListener externalOnClickListener;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (externalOnClickListener != null) {
                    externalOnClickListener.onClick(v);
                }
                logIn();
            }
        });
    }

    public void setPermissions(String... permissions) {
        this.permissions = Arrays.asList(permissions);
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        // The callback manager is ignored here. In the Facebook SDK the callback is registered
        // with it, and results arrive through its onActivityResult.
        this.callback = callback;
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        externalOnClickListener = l;
    }

    private void logIn() {
        if (callback == null) {
            return;
        }
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null || token.isExpired()) {
            callback.onCancel();
            return;
        }
        Set<String> granted = new HashSet<String>();
        Set<String> denied = new HashSet<String>();
        for (String permission : permissions) {
            if (token.getDeclinedPermissions().contains(permission)) {
                denied.add(permission);
            } else {
                granted.add(permission);
            }
        }
        callback.onSuccess(new LoginResult(token, granted, denied));
    }
}
