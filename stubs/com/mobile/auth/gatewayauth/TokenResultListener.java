package com.mobile.auth.gatewayauth;

/** Stand-in for Aliyun number auth (one-tap sign-in): receives result JSON (code, msg, token). */
public interface TokenResultListener {
    void onTokenSuccess(String ret);

    void onTokenFailed(String ret);
}
