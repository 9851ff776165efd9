package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Aliyun number auth (one-tap sign-in through the carrier). The carrier and the user
 * are played by the host: it sets the token the carrier issues for the SIM's number, or a failure
 * code; with neither, the user leaves the login page (700000). Results go to the token listener
 * as JSON {code, msg, token}, as the real SDK's codes: 600024 environment ok, 600001 page shown,
 * 600000 token. The stand-in shows no page; it keeps the page config it is given.
 */
public class PhoneNumberAuthHelper {
    /** The token the carrier issues for this SIM's number. */
    public static volatile String token;
    /** When set, the checks and the token request fail with this code. */
    public static volatile String failCode;

    private static PhoneNumberAuthHelper instance;

    private final Context context;
    private TokenResultListener listener;
    private String sdkInfo;
    private boolean loggerEnabled;
    private AuthUIControlClickListener clickListener;
    private AuthUIConfig uiConfig;
    private final Map<String, AuthRegisterViewConfig> viewConfigs = new HashMap<>();

    private PhoneNumberAuthHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (instance == null) {
            instance = new PhoneNumberAuthHelper(context);
        }
        instance.listener = listener;
        return instance;
    }

    public PnsReporter getReporter() {
        return enable -> loggerEnabled = enable;
    }

    public void setAuthSDKInfo(String info) {
        sdkInfo = info;
    }

    public void checkEnvAvailable(int type) {
        String code = failureCode();
        if (code == null) {
            succeed("600024", null);
        } else {
            fail(code);
        }
    }

    public void setUIClickListener(AuthUIControlClickListener l) {
        clickListener = l;
    }

    public void accelerateLoginPage(int timeout, PreLoginResultListener l) {
        String vendor = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperatorName();
        String code = failureCode();
        if (code == null) {
            l.onTokenSuccess(vendor);
        } else {
            l.onTokenFailed(vendor, result(code, null));
        }
    }

    public void getLoginToken(Context ctx, int timeout) {
        String code = failureCode();
        if (code != null) {
            fail(code);
            return;
        }
        succeed("600001", null);
        if (token != null) {
            succeed("600000", token);
        } else {
            fail("700000");
        }
    }

    public void quitLoginPage() {
        // The stand-in shows no page.
    }

    public void removeAuthRegisterXmlConfig() {
        // The stand-in takes no XML views.
    }

    public void removeAuthRegisterViewConfig() {
        viewConfigs.clear();
    }

    public void addAuthRegistViewConfig(String id, AuthRegisterViewConfig config) {
        viewConfigs.put(id, config);
    }

    public void setAuthUIConfig(AuthUIConfig config) {
        uiConfig = config;
    }

    /** The host's failure code; 600017 (init failed) without SDK info. */
    private String failureCode() {
        return TextUtils.isEmpty(sdkInfo) ? "600017" : failCode;
    }

    private void succeed(String code, String tokenValue) {
        TokenResultListener l = listener;
        if (l != null) {
            l.onTokenSuccess(result(code, tokenValue));
        }
    }

    private void fail(String code) {
        TokenResultListener l = listener;
        if (l != null) {
            l.onTokenFailed(result(code, null));
        }
    }

    private static String result(String code, String tokenValue) {
        try {
            JSONObject json = new JSONObject().put("code", code).put("msg", "code " + code);
            if (tokenValue != null) {
                json.put("token", tokenValue);
            }
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
