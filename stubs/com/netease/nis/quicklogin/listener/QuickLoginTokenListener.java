package com.netease.nis.quicklogin.listener;

/** Stand-in for NetEase quick login (one-tap sign-in): result of the one-pass login page. */
public interface QuickLoginTokenListener {
    void onGetTokenSuccess(String YDToken, String accessCode);

    void onGetTokenError(String YDToken, String msg);
}
