/*
 * Stand-in for the Facebook Android SDK (com.facebook:facebook-login 5.15.3), which needs the old
 * android.support libraries no registry here serves and talks to graph.facebook.com. Only the
 * members the app calls. No Facebook app or site is reachable from this machine, so a sign-in uses
 * the account already signed in on this device (AccessToken.getCurrentAccessToken()); with none,
 * the sign-in is reported cancelled.
 */
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {

    private static AccessToken currentAccessToken;

    private final String token;
    private final String applicationId;
    private final String userId;
    private final Set<String> permissions;
    private final Set<String> declinedPermissions;
    private final Date expires;

    public AccessToken(String accessToken, String applicationId, String userId, Collection<String> permissions,
                       Collection<String> declinedPermissions, Collection<String> expiredPermissions,
                       AccessTokenSource accessTokenSource, Date expirationTime, Date lastRefreshTime,
                       Date dataAccessExpirationTime) {
        // No null or empty check here; the Facebook SDK throws for a null or empty token,
        // application id or user id.
        this.token = accessToken;
        this.applicationId = applicationId;
        this.userId = userId;
        this.permissions = toSet(permissions);
        this.declinedPermissions = toSet(declinedPermissions);
        this.expires = expirationTime == null ? new Date(Long.MAX_VALUE) : expirationTime;
    }

    private static Set<String> toSet(Collection<String> c) {
        return c == null ? Collections.<String>emptySet() : Collections.unmodifiableSet(new HashSet<String>(c));
    }

    /** The token of the account signed in on this device, or null. */
    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getDeclinedPermissions() {
        return declinedPermissions;
    }

    public Date getExpires() {
        return expires;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }

    @Override
    public String toString() {
        return "{AccessToken token:" + (token == null ? "null" : "ACCESS_TOKEN_REMOVED") + " permissions:" + permissions + "}";
    }
}
