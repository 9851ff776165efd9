/*
 * Wraps QQ login through the Tencent SDK. It reads qq_appid from config, creates one shared
 * Tencent instance, and turns the SDK's login callbacks into an ILoginListener result. init must
 * run first because it builds the static loginListener that both login and onActivityResult hand
 * to the SDK; getTencentInstance lazily creates the instance if init skipped or failed that step.
 * login stores the caller's listener in a static field, so only the most recent caller receives
 * the result. When a listener is set, every non-success outcome (cancel, error, warning, empty
 * response, ret not "0") is reported as a failed login with empty strings.
 */
package com.pn.sdk.thirdHelper;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnLog;
import com.tencent.connect.common.Constants;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TencentHelper {
    private static final String TAG = "PnSDK " + TencentHelper.class.getSimpleName();
    /**
     * Set by each login call and read when the SDK calls back. While it is still null, results are
     * dropped with a log.
     */
    private static ILoginListener pnLoginListener;
    /**
     * Shared instance, created by init or getTencentInstance and reused afterwards. It stays null
     * if qq_appid is empty or creation fails.
     */
    public static Tencent mTencent;

    public static void init(Activity activity) {
        PnLog.d(TAG, "初始化QQ");
        try {
            // The listener is built before the app id check, so it exists even when QQ is not
            // configured.
            loginListener = new BaseUiListener() {
                @Override
                protected void doComplete(JSONObject values) {
                    PnLog.d(TAG, "qq loginListener , AuthorSwitch_SDK:" + SystemClock.elapsedRealtime());
                    if (pnLoginListener == null) {
                        PnLog.e(TAG, "pnLoginListener is null,return!");
                        return;
                    }

                    if (values == null) {
                        PnLog.d(TAG, "qqLoginListener , values is null!");
                        pnLoginListener.onLoginResult(false, "", "", "", "");
                        return;
                    }
                    // Fields absent from the response stay empty, and a JSONException part way
                    // through keeps whatever was read before it.
                    String ret = "";
                    String access_token = "";
                    String openid = "";

                    try {
                        if (values.has("ret")) {
                            ret = values.getString("ret");
                        }
                        if (values.has("access_token")) {
                            access_token = values.getString("access_token");
                        }
                        if (values.has("openid")) {
                            openid = values.getString("openid");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Only ret equal to "0" counts as success; a missing ret stays empty and is
                    // reported as failure. On success, openid goes in the first data slot and
                    // access_token in the second.
                    if (ret.equals("0")){
                        PnLog.d(TAG, "loginListener,ret 0");
                        pnLoginListener.onLoginResult(true, openid, access_token, "", "");
                    }else {
                        PnLog.d(TAG, "loginListener,ret "+ret);
                        pnLoginListener.onLoginResult(false, "", "", "", "");
                    }
                }
            };
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        String mAppId = getAppId();
        if (TextUtils.isEmpty(mAppId)) {
            PnLog.d(TAG, "mAppId is empty,return.");
            return;
        }
        try {
            // Marks permission as granted, passing the device model, before createInstance is
            // called.
            Tencent.setIsPermissionGranted(true, Build.MODEL);
            mTencent = Tencent.createInstance(mAppId, activity, "");
            if (mTencent == null) {
                PnLog.e(TAG, "Tencent instance create fail!");
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Returns the cached instance or creates it the same way init does. It returns null when
     * qq_appid is empty, and can still return null if creation failed.
     */
    private static Tencent getTencentInstance(Activity activity) {
        if (mTencent != null) {
            return mTencent;
        }

        String mAppId = getAppId();
        if (TextUtils.isEmpty(mAppId)) {
            PnLog.d(TAG, "mAppId is empty,return null.");
            return null;
        }

        try {
            Tencent.setIsPermissionGranted(true, Build.MODEL);
            mTencent = Tencent.createInstance(mAppId, activity, "");
            if (mTencent == null) {
                PnLog.e(TAG, "Tencent instance create fail !");
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return mTencent;
    }

    /**
     * Built in init. login and onActivityResult both pass it to the SDK, so both rely on init
     * having run.
     */
    static IUiListener loginListener;

    public static void login(final Activity activity, ILoginListener listener) {
        if (getTencentInstance(activity) == null) {
            PnLog.w(TAG, "mTencent is null, return");
            return;
        }

        PnLog.d(TAG, "QQ登录...");
        try {
            pnLoginListener = listener;
            //settings , 设置权限
            HashMap<String, Object> rootMap = new HashMap<>();

            // Only in sensor landscape is KEY_RESTORE_LANDSCAPE set to false.
            int requestedOrientation = activity.getRequestedOrientation();
            // For sensor landscape, the SDK is told not to restore landscape after the login
            // screen; other orientations keep the SDK default.
            if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                rootMap.put(Constants.KEY_RESTORE_LANDSCAPE, false);
            }

            // Requests the full scope, turns off QR code login and lets the SDK show a download
            // link.
            rootMap.put(Constants.KEY_SCOPE, "all");
            rootMap.put(Constants.KEY_QRCODE, false);
            rootMap.put(Constants.KEY_ENABLE_SHOW_DOWNLOAD_URL, true);

            // Returns immediately; the outcome arrives later through loginListener, either
            // directly or by way of onActivityResult.
            mTencent.login(activity, loginListener, rootMap);
        } catch (Throwable throwable) {
            PnLog.e(TAG, "QQ登录异常:");
            throwable.printStackTrace();
        }
    }

    /**
     * 登出
     */
    public static void logout(Activity activity) {
        PnLog.d(TAG, "logout()");
        if (getTencentInstance(activity) == null) {
            PnLog.d(TAG, "mTencent is null, return");
            return;
        }
        // Uses the field directly, relying on the check above having set it.
        mTencent.logout(activity);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        PnLog.d(TAG, "onActivityResult()");
        // 11101: QQ登录的请求码
        if (requestCode == 11101) {
            // Routes the activity result back into the same loginListener, so login only completes
            // if the host activity forwards its onActivityResult here.
            Tencent.onActivityResultData(requestCode, resultCode, data, loginListener);
        }
    }


    /**
     * Turns every SDK callback into one doComplete call. A non-empty JSON response is passed
     * through, while null, an empty object, an error, a cancel or a warning all become
     * doComplete(null). The base doComplete does nothing, so a subclass decides what null means.
     */
    private static class BaseUiListener implements IUiListener {

        protected void doComplete(JSONObject values) {
        }

        @Override
        public void onComplete(Object response) {
            PnLog.d(TAG, "登录结束。 ");
            if (null == response) {
                PnLog.e(TAG, "返回为空,登录失败");
                doComplete(null);
                return;
            }

            JSONObject jsonResponse = (JSONObject) response;
            // An empty object is treated the same as no response.
            if (jsonResponse.length() == 0) {
                PnLog.e(TAG, "返回空字符串,登录失败");
                doComplete(null);
                return;
            }
            PnLog.i_permission(TAG, "登录成功");
            doComplete((JSONObject) response);
        }

        @Override
        public void onError(UiError e) {
            PnLog.e(TAG, "onError code:" + e.errorCode + ", msg:"
                    + e.errorMessage + ", detail:" + e.errorDetail);
            doComplete(null);
        }

        @Override
        public void onCancel() {
            PnLog.d(TAG, "onCancel");
            doComplete(null);
        }

        @Override
        public void onWarning(int i) {
            PnLog.w(TAG, "onWarning: " + i);
            doComplete(null);
        }
    }

    /***
     * 仅检查是否配置
     */
    public static boolean hasTencent() {
        // Only checks that qq_appid is present, without creating the SDK instance.
        String appId = PnConfigParameterUtil.getConfig("qq_appid");
        if (TextUtils.isEmpty(appId)) {
            PnLog.d(TAG, "未配置qq_appId");
            return false;
        }

        PnLog.i_permission(TAG, "qq_appId :" + appId);
        return true;
    }

    /**
     * Returns an empty string instead of null when the app id is not configured, so callers only
     * need TextUtils.isEmpty.
     */
    private static String getAppId() {
        PnLog.d(TAG, "**--getAppId()--**");
        String appId = PnConfigParameterUtil.getConfig("qq_appid");
        if (TextUtils.isEmpty(appId)) {
            PnLog.e(TAG, "getAppId()>> not config qq appId , please check! return empty!");
            return "";
        }

        PnLog.i_permission(TAG, "appId :" + appId);
        return appId;
    }

}
