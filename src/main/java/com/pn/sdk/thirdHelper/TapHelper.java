/*
 * Wraps the TapTap SDK. It initialises the SDK from the tap_* config values, starts the in-game
 * update flow, and runs TapTap login and logout, reporting login outcomes through an
 * ILoginListener. Each action first checks that tap_clientid is configured and quietly does
 * nothing when it is not; the update paths also need tap_client_token. login runs on the UI thread
 * and there calls initTapTap, then registers the result callback, then opens the login screen, so
 * the SDK is initialised and listening before any result can arrive. Most SDK calls are wrapped so
 * that a Throwable is printed instead of reaching the caller.
 */
package com.pn.sdk.thirdHelper;

import android.app.Activity;
import android.text.TextUtils;

import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnLog;
import com.tapsdk.bootstrap.TapBootstrap;
import com.taptap.sdk.AccessToken;
import com.taptap.sdk.AccountGlobalError;
import com.taptap.sdk.TapLoginHelper;
import com.taptap.services.update.TapUpdate;
import com.taptap.services.update.TapUpdateCallback;
import com.tds.common.entities.TapConfig;

public class TapHelper {
    private static final String TAG = "PnSDK " + TapHelper.class.getSimpleName();

    /**
     * Builds a TapConfig from the stored client id, token and server URL and hands it to
     * TapBootstrap. Any Throwable, including a missing SDK class, is logged and swallowed so the
     * host keeps running.
     */
    public static void initTapTap(Activity activity) {
        if (!isConfigTapID()) {
            return;
        }

        PnLog.d(TAG, "初始化Tap");
        try {
            String tapClientId = PnConfigParameterUtil.getConfig("tap_clientid");
            String tapClientToken = PnConfigParameterUtil.getConfig("tap_client_token");
            String tapServerUrl = PnConfigParameterUtil.getConfig("tap_server");

            // Only the exact value "cn" selects region 0; any other value, including a missing
            // one, gives 1, e.g. "us" -> 1. TextUtils.equals tolerates null here.
            int tapRegionType;
            String tapRegion = PnConfigParameterUtil.getConfig("tap_region");
            if (TextUtils.equals(tapRegion, "cn")) {
                tapRegionType = 0;
            } else {
                tapRegionType = 1;
            }

            TapConfig tdsConfig = new TapConfig.Builder()
                    .withAppContext(activity)
                    .withClientId(tapClientId)
                    .withClientToken(tapClientToken)
                    .withServerUrl(tapServerUrl)
                    .withRegionType(tapRegionType)//0 中国大陆地区 ;1 海外地区
                    .build();
            TapBootstrap.init(activity, tdsConfig);
        } catch (Throwable throwable) {
            PnLog.e(TAG, "初始化Tap发生异常，请将异常发给sdk开发人员");
            throwable.printStackTrace();
        }

    }

    /**
     * Only registers the update service; updateGame must be called afterwards to show an update
     * prompt. Unlike initTapTap, exceptions from TapUpdate.init are not caught here.
     */
    public static void initTapUpdate(Activity activity) {
        if (!isSupportTapUpdate()) {
            PnLog.e(TAG, "未配置TapID或TapClientToken,或者TapUpdate不支持，return");
            return;
        }

        PnLog.d(TAG, "初始化TapUpdate");
        String tapClientId = PnConfigParameterUtil.getConfig("tap_clientid");
        String tapClientToken = PnConfigParameterUtil.getConfig("tap_client_token");

        TapUpdate.init(activity, tapClientId, tapClientToken);
    }

    public static boolean isSupportTapUpdate() {
        return isConfigTapID() && isConfigTapToken();
    }

    /**
     * Checks both config values directly, which gives the same result as isSupportTapUpdate. Only
     * cancellation is forwarded, and callback may be null, in which case the cancel is ignored.
     */
    public static void updateGame(Activity activity, final PnTapUpdateCallback callback) {
        if (!isConfigTapID() || !isConfigTapToken()) {
            PnLog.e(TAG, "updateGame, 未配置TapID或TapClientToken,retrun");
            return;
        }

        PnLog.d(TAG, "执行TapUpdate.updateGame唤起更新。");
        try {
            TapUpdate.updateGame(activity, new TapUpdateCallback() {
                @Override
                public void onCancel() {
                    if (callback != null) {
                        callback.onCancel();
                    }
                }
            });
        } catch (Throwable throwable) {
            PnLog.e(TAG, "执行TapUpdate.updateGame发生异常，请将异常发给sdk开发人员");
            throwable.printStackTrace();
        }
    }

    /**
     * Returns an empty string when TapTap is not configured so callers can tell the SDK is unused;
     * otherwise returns a fixed version string.
     */
    public static String getTapVer() {
        if (!isConfigTapID()) {
            return "";
        }

        return "3.29.0";
    }

    /**
     * 注册登录回调&处理
     */
    private static void registerLoginResult(final ILoginListener listener) {
        if (!isConfigTapID()) {
            return;
        }

        PnLog.d(TAG, "Tap注册登录监听(登录成功后会回调)");
        try {
            // Every outcome goes to the single listener. Success passes the token serialised as
            // JSON in the first data slot, cancel passes empty strings, and error passes the error
            // JSON with a false flag, so callers must check the flag before reading the string.
            TapLoginHelper.TapLoginResultCallback loginResultCallback = new TapLoginHelper.TapLoginResultCallback() {

                @Override
                public void onLoginSuccess(AccessToken accessToken) {
                    PnLog.d(TAG, "Tap登录成功");
                    // 登录成功的回调
                    listener.onLoginResult(true, accessToken.toJsonString(), "", "", "");
                }

                @Override
                public void onLoginCancel() {
                    PnLog.d(TAG, "Tap登录取消");
                    // 登录被取消的回调
                    listener.onLoginResult(false, "", "", "", "");

                }

                @Override
                public void onLoginError(AccountGlobalError error) {
                    PnLog.e(TAG, "Tap登录失败: " + error.toJsonString());
                    // 登录失败的回调
                    listener.onLoginResult(false, error.toJsonString(), "", "", "");
                }
            };
            TapLoginHelper.registerLoginCallback(loginResultCallback);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }


    public static void login(final Activity activity, final ILoginListener listener) {
        if (!isConfigTapID()) {
            return;
        }

        PnLog.d(TAG, "Tap登录...");
        // SDK init, callback registration and the login screen all run on the UI thread. The
        // method returns before login finishes, and results arrive only through the registered
        // callback.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Initialising here means login works whether or not initTapTap was called
                // earlier.
                initTapTap(activity);
                registerLoginResult(listener);
                //settings , 设置权限
                try {
                    // Requests only the public_profile scope.
                    TapLoginHelper.startTapLogin(activity, new String[]{"public_profile"});
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        });

    }

    public static void logout() {
        if (!isConfigTapID()) {
            return;
        }

        PnLog.d(TAG, "Tap登出...");
        try {
            TapLoginHelper.logout();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * The presence of tap_clientid is the switch for every TapTap feature; null and empty both
     * count as not configured.
     */
    private static boolean isConfigTapID() {
        String tapClientId = PnConfigParameterUtil.getConfig("tap_clientid");
        return !TextUtils.isEmpty(tapClientId);
    }

    /**
     * Needed only by the update paths, together with the client id.
     */
    private static boolean isConfigTapToken() {
        String tapClientToken = PnConfigParameterUtil.getConfig("tap_client_token");
        return !TextUtils.isEmpty(tapClientToken);
    }

    /**
     * Lets callers learn that the player dismissed the update prompt without depending on
     * TapUpdate types.
     */
    public interface PnTapUpdateCallback {
        void onCancel();
    }
}
