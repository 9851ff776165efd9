package com.huawei.hms.support.account.request;

/**
 * Stand-in for HMS Account Kit's AccountAuthParamsHelper (a sign-in service): builds params.
 */
public class AccountAuthParamsHelper {
    /**
     * Only these two flags are kept here; the real helper also requests email, profile and other
     * scopes.
     */
    private boolean idToken;
    private boolean authorizationCode;

    public AccountAuthParamsHelper(AccountAuthParams params) {
        idToken = params.idToken;
        authorizationCode = params.authorizationCode;
    }

    public AccountAuthParamsHelper setIdToken() {
        idToken = true;
        return this;
    }

    public AccountAuthParamsHelper setAuthorizationCode() {
        authorizationCode = true;
        return this;
    }

    public AccountAuthParams createParams() {
        return new AccountAuthParams(idToken, authorizationCode);
    }
}
