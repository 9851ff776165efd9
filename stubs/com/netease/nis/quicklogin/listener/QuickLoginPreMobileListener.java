package com.netease.nis.quicklogin.listener;

/** Stand-in for NetEase quick login (one-tap sign-in): result of fetching the SIM's number. */
public interface QuickLoginPreMobileListener {
    void onGetMobileNumberSuccess(String YDToken, String mobileNumber);

    void onGetMobileNumberError(String YDToken, String msg);
}
