package com.huawei.hms.support.account.request;

/**
 * Stand-in for HMS Account Kit's AccountAuthParams (a sign-in service): what the sign-in screen is
 * asked to return besides the account, an ID token and/or an authorization code.
 */
public class AccountAuthParams {
    public static final AccountAuthParams DEFAULT_AUTH_REQUEST_PARAM = new AccountAuthParams(false, false);

    public final boolean idToken;
    public final boolean authorizationCode;

    AccountAuthParams(boolean idToken, boolean authorizationCode) {
        this.idToken = idToken;
        this.authorizationCode = authorizationCode;
    }
}
