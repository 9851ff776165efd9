package com.mobile.auth.gatewayauth;

/** Stand-in for Aliyun number auth (one-tap sign-in): result of preloading the login page. */
public interface PreLoginResultListener {
    void onTokenSuccess(String vendor);

    void onTokenFailed(String vendor, String ret);
}
