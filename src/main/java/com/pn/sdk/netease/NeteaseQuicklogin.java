/*
 * Wraps the NetEase quick-login library for one-tap phone-number login behind a lazily created
 * singleton. The first getInstance call stores the context and initialises the library with a
 * business id from config. prefetchMobileNumber asks the library for the device's number and, on
 * success, caches the token and number in PnApplication.tempCache. login prefetches first and only
 * then styles the login page and runs onePass, reporting the outcome to an ILoginListener. The
 * QuickLogin handle and the context are static and set once, so contexts passed to later
 * getInstance calls are ignored.
 */
package com.pn.sdk.netease;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import com.netease.nis.quicklogin.QuickLogin;
import com.netease.nis.quicklogin.helper.UnifyUiConfig;
import com.netease.nis.quicklogin.listener.QuickLoginPreMobileListener;
import com.netease.nis.quicklogin.listener.QuickLoginTokenListener;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.thirdHelper.ILoginListener;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnUtils;

/**
 * 这是一个关于网易的登录SDK
 */
public class NeteaseQuicklogin {
    private static final String TAG = "PnSDK NeteaseQuicklogin 一键登录：";
    private static QuickLogin quickLogin;
    /**
     * Holds the context from the first getInstance call, which is used for orientation, resources
     * and building the UI config.
     */
    private static Context mContext;

    private static NeteaseQuicklogin instance = null;

    public static NeteaseQuicklogin getInstance(Context context) {
        // A null context returns null without creating the instance, so callers must check the
        // result.
        if (context == null) {
            PnLog.e(TAG, "context is null , getInstance fail!");
            return null;
        }

        if (instance == null) {
            //进行同步锁
            synchronized (NeteaseQuicklogin.class) {
                // The second check inside the lock stops two threads that both saw null from each
                // constructing an instance.
                if (instance == null) {
                    instance = new NeteaseQuicklogin(context);
                }
            }
        }
        return instance;
    }

    private NeteaseQuicklogin(Context context) {
        mContext = context;
        // Both Exception and Error from init are caught, so an instance is returned even when
        // initialisation failed.
        try {
            init(context);
        } catch (Exception e) {
            PnLog.e(TAG, "初始化网易一键登录失败");
            e.printStackTrace();
        } catch (Error e) {
            PnLog.e(TAG, "初始化网易一键登录错误");
            e.printStackTrace();
        }
    }

    /**
     * 网易一键登录的初始化
     */
    private void init(Context context) {
        PnLog.d(TAG, "init");
        // The ntauth_key config value is passed to the library as its business id.
        String businessId = PnConfigParameterUtil.getConfig("ntauth_key");
        PnLog.d(TAG, "businessId: " + businessId);
        quickLogin = QuickLogin.getInstance();
        quickLogin.init(context, businessId);
    }

    /**
     * 预取号结果回调
     */
    private interface IPrefetchMobileListener {
        void onGetMobileResult(boolean isSuccess);
    }

    public void prefetchMobileNumber(IPrefetchMobileListener prefetchMobileListener) {
        quickLogin.prefetchMobileNumber(new QuickLoginPreMobileListener() {
            @Override
            public void onGetMobileNumberSuccess(String YDToken, String mobileNumber) {
                PnLog.d(TAG, "预取号成功，手机号为：" + mobileNumber);
                // The listener runs before the token and number are put into tempCache, so code
                // inside onGetMobileResult does not yet see this call's values.
                if (prefetchMobileListener != null) {
                    prefetchMobileListener.onGetMobileResult(true);
                }
                //为了防止ttoken过期，这里先将从号码校验中收到的ttoken和号码存起来
                PnApplication.tempCache.put("nttoken", YDToken);
                PnApplication.tempCache.put("mobileNum", mobileNumber);
            }

            @Override
            public void onGetMobileNumberError(String YDToken, String msg) {
                // Nothing is cached on failure, so tempCache keeps the values from any earlier
                // successful prefetch.
                PnLog.d(TAG, "预取号失败，失败原因：" + msg + " YDToken: " + YDToken);
                if (prefetchMobileListener != null) {
                    prefetchMobileListener.onGetMobileResult(false);
                }
            }
        });
    }

    /**
     * 预取号，不关心结果
     */
    public void prefetchMobileNumber() {
        prefetchMobileNumber(null);
    }

    public void login(ILoginListener loginListener) {
        // loginListener is used without a null check in every branch, so it must not be null.
        prefetchMobileNumber(new IPrefetchMobileListener() {

            @Override
            public void onGetMobileResult(boolean isSuccess) {
                if (isSuccess) {
                    //预取号成功再配置样式
                    try {
                        // A styling failure is only logged, and onePass still runs.
                        quickLogin.setUnifyUiConfig(getUiConfig());
                    } catch (Exception e) {
                        PnLog.e(TAG, "设置页面样式发生错误：");
                        e.printStackTrace();
                    }
                    PnLog.d(TAG, "login,预取号成功,执行一键登录");
                    quickLogin.onePass(new QuickLoginTokenListener() {

                        @Override
                        public void onGetTokenSuccess(String YDToken, String accessCode) {
                            PnLog.d(TAG, "一键登录成功");
                            // On success, accessCode and YDToken fill the second and third
                            // arguments. On failure those are empty strings and a message goes in
                            // the last argument. quitActivity follows in both callbacks.
                            loginListener.onLoginResult(true, accessCode, YDToken, "", "");
                            quickLogin.quitActivity();
                        }

                        @Override
                        public void onGetTokenError(String YDToken, String msg) {
                            PnLog.d(TAG, "一键登录失败，失败原因：" + msg + " YDToken: " + YDToken);
                            loginListener.onLoginResult(false, "", "", "", "一键登录失败");
                            quickLogin.quitActivity();
                        }
                    });
                } else {
                    PnLog.e(TAG, "login,预取号失败,不执行一键登录");
                    // onePass is never started on this path, so the listener only receives the
                    // prefetch-failure message.
                    loginListener.onLoginResult(false, "", "", "", "一键登录预取号失败。");
                }
            }
        });
    }

    /**
     * 配置一键登录页面样式
     */
    private UnifyUiConfig getUiConfig() {
        PnLog.d(TAG, "getUiConfig");
        int screenOrientation = PnUtils.getScreenOrientation(mContext);
        boolean isLandscape = false;
        // 0 表示横屏
        if (screenOrientation == 0) {
            isLandscape = true;
        }

        //使用启动Activity的图标作为logo
        PackageManager pm = PnApplication.mPnApplication.getPackageManager();
        // The logo is the icon resource of the app's launcher activity. launchIntent and ri are
        // used without null checks, so the package needs a launcher activity.
        Intent launchIntent = pm.getLaunchIntentForPackage(PnApplication.mPnApplication.getPackageName());
        ResolveInfo ri = pm.resolveActivity(launchIntent, PackageManager.MATCH_DEFAULT_ONLY);
        int icon = ri.getIconResource();
        Drawable drawable = mContext.getResources().getDrawable(icon);

        return new UnifyUiConfig.Builder()
                .setLandscape(isLandscape)
                .setLoginBtnBackgroundRes("pn_umcsdk_login_btn_bg")
                .setLogoIconDrawable(drawable)
                .setBackPressedAvailable(true)
                .build(mContext);
    }
}
