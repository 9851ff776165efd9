package com.huawei.hms.support.account.result;

import android.net.Uri;

/**
 * Stand-in for HMS Account Kit's AuthAccount (a sign-in service): the account that the sign-in
 * screen returned. The stand-in account is a HUAWEI ID (flag 0) with no picture.
 */
public class AuthAccount {
    private final String openId;
    private final String unionId;
    private final String displayName;
    private final String email;
    private final String idToken;
    private final String authorizationCode;

    public AuthAccount(String openId, String unionId, String displayName, String email,
                       String idToken, String authorizationCode) {
        this.openId = openId;
        this.unionId = unionId;
        this.displayName = displayName;
        this.email = email;
        this.idToken = idToken;
        this.authorizationCode = authorizationCode;
    }

    /**
     * Fixed at 0 here; the real AuthAccount reports the signed-in account's type, 1 for an
     * AppTouch ID.
     */
    public int getAccountFlag() {
        return 0;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getAvatarUriString() {
        return "";
    }

    public Uri getAvatarUri() {
        return Uri.EMPTY;
    }

    public String getEmail() {
        return email;
    }

    public String getOpenId() {
        return openId;
    }

    public String getUnionId() {
        return unionId;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    @Override
    public String toString() {
        return "AuthAccount{openId=" + openId + ", displayName=" + displayName + ", email=" + email + "}";
    }
}
