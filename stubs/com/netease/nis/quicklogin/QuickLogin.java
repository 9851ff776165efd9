package com.netease.nis.quicklogin;

import android.content.Context;
import android.text.TextUtils;

import com.netease.nis.quicklogin.helper.UnifyUiConfig;
import com.netease.nis.quicklogin.listener.QuickLoginPreMobileListener;
import com.netease.nis.quicklogin.listener.QuickLoginTokenListener;

/**
 * Stand-in for NetEase quick login (one-tap sign-in through the carrier). The carrier and the user
 * are played by the host: it sets the token and the SIM's (masked) number that a prefetch answers,
 * the access code of the user who signs in, or an error message; without a number the prefetch
 * fails, and without an access code the user leaves the login page. The stand-in shows no page;
 * it keeps the page config it is given.
 */
public class QuickLogin {
    /** The token issued for a number check. */
    public static volatile String ydToken;
    /** The SIM's number, masked as the carrier shows it. */
    public static volatile String mobileNumber;
    /** The access code of the user who signs in. */
    public static volatile String accessCode;
    /** When set, prefetch and login fail with this message. */
    public static volatile String errorMsg;

    private static final QuickLogin INSTANCE = new QuickLogin();

    private String businessId;
    private UnifyUiConfig uiConfig;

    public static QuickLogin getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String businessId) {
        this.businessId = businessId;
    }

    public void prefetchMobileNumber(QuickLoginPreMobileListener listener) {
        String error = error();
        if (error == null && (ydToken == null || mobileNumber == null)) {
            error = "no mobile number";
        }
        if (error == null) {
            listener.onGetMobileNumberSuccess(ydToken, mobileNumber);
        } else {
            listener.onGetMobileNumberError(ydToken, error);
        }
    }

    public void setUnifyUiConfig(UnifyUiConfig config) {
        uiConfig = config;
    }

    public void onePass(QuickLoginTokenListener listener) {
        String error = error();
        if (error == null && accessCode == null) {
            error = "user left the login page";
        }
        if (error == null) {
            listener.onGetTokenSuccess(ydToken, accessCode);
        } else {
            listener.onGetTokenError(ydToken, error);
        }
    }

    public void quitActivity() {
        // The stand-in shows no page.
    }

    private String error() {
        return TextUtils.isEmpty(businessId) ? "businessId is empty" : errorMsg;
    }
}
