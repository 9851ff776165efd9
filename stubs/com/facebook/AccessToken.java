package com.facebook;

/**
 * Stand-in for the Facebook SDK's AccessToken (sign-in service). The current token is the one a
 * login signed in (the account the caller gave in the login result) or one the host sets; logOut
 * clears it.
 */
public class AccessToken {
    private static AccessToken currentAccessToken;

    private final String userId;
    private final long expiresAt;

    /**
     * @param expiresAt time in milliseconds when the token expires, 0 when it does not
     */
    public AccessToken(String userId, long expiresAt) {
        this.userId = userId;
        this.expiresAt = expiresAt;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static synchronized void setCurrentAccessToken(AccessToken token) {
        currentAccessToken = token;
    }

    public boolean isExpired() {
        return expiresAt != 0 && System.currentTimeMillis() >= expiresAt;
    }

    public String getUserId() {
        return userId;
    }
}
