package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Stand-in for the QQ connect SDK (sign-in). The QQ app is played by the host: it sets the account
 * that signs in (openId, accessToken) or an error code; with no account the user cancels. login
 * starts QQ's sign-in for result (request code 11101) with the answer already in the intent, as
 * the QQ app hands it back; the host returns that intent as the activity result, and
 * onActivityResultData reads it into the listener.
 */
public class Tencent {
    /** The QQ account that signs in; with none, the user cancels. */
    public static volatile String openId;
    public static volatile String accessToken;
    /** When not 0, sign-in fails with this code. */
    public static volatile int errorCode;

    private static final int REQUEST_LOGIN = 11101;
    private static final String ACTION_LOGIN = "com.tencent.tauth.action.LOGIN";
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";
    private static final String EXTRA_RESPONSE = "qq_login_response";
    private static final String EXTRA_ERROR = "qq_login_error";

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static void setIsPermissionGranted(boolean granted, String model) {
        // The stand-in reads no device data, so the user's consent changes nothing.
    }

    public static Tencent createInstance(String appId, Context context, String authorities) {
        return TextUtils.isEmpty(appId) ? null : new Tencent(appId);
    }

    public int login(Activity activity, IUiListener listener, HashMap<String, Object> params) {
        Intent intent = new Intent(ACTION_LOGIN).setPackage(QQ_PACKAGE).putExtra("appid", appId);
        if (errorCode != 0) {
            intent.putExtra(EXTRA_ERROR, errorCode);
        } else if (openId != null) {
            JSONObject response = new JSONObject();
            try {
                response.put("ret", 0).put("openid", openId).put("access_token", accessToken);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            intent.putExtra(EXTRA_RESPONSE, response.toString());
        }
        activity.startActivityForResult(intent, REQUEST_LOGIN);
        return 0;
    }

    public void logout(Context context) {
        // The stand-in keeps no session.
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN || listener == null) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onCancel();
        } else if (data.hasExtra(EXTRA_ERROR)) {
            listener.onError(new UiError(data.getIntExtra(EXTRA_ERROR, -1), "QQ login failed", null));
        } else if (data.hasExtra(EXTRA_RESPONSE)) {
            try {
                listener.onComplete(new JSONObject(data.getStringExtra(EXTRA_RESPONSE)));
            } catch (JSONException e) {
                listener.onError(new UiError(-1, "bad response", e.getMessage()));
            }
        } else {
            listener.onCancel();
        }
        return true;
    }
}
