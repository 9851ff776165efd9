/*
 * Hooks the SDK into the host app's Activity lifecycle and runs a repeating two-minute task while
 * the app is in the foreground. initPnProvider must run first: it stores the Application, caches
 * pnsdk/config.json from assets in tempCache, PnSP and configJSONObject, registers the lifecycle
 * callbacks and saves the launcher Activity class under "mainClassName". The callbacks count
 * started Activities to flip isForground, posting the timer on entry to the foreground and
 * removing it on exit, and they compare Activity class names with mainClassName to decide when to
 * call Api.onRePurchasesDelayed and AppLog. checkAntiAddiction and checkRestartAntiAddiction share
 * disableFcmDialogNum to hold the timer off while certain pages are open, and exitApp finishes the
 * recorded Activities and ends the process.
 */
package com.pn.sdk.application;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.bytedance.applog.AppLog;
import com.pn.sdk.PnSDK;
import com.pn.sdk.R;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.ali.cloud.AliCloudHelper;
import com.pn.sdk.api.Api;
import com.pn.sdk.billing.BillingManager;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.thirdHelper.DataHelper;
import com.pn.sdk.utils.LogOverlayManager;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wrappWebview.JsUtils;
import com.pn.sdk.wrappWebview.PnWebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于获取 application 并监听 Activity 生命周期
 * initPnProvider() 注册生命周期监听，根据 activity 的生命周期，处理 sdk 各种流程
 */
public class PnApplication extends Application {

    private static final String TAG = "PnSDK PnApplication";
    public static Application mPnApplication;
    /**
     * Filled by initPnProvider with the raw config string under the key "config"; static, so it is
     * shared across the whole process.
     */
    public static Map<String, String> tempCache = new HashMap<>();
    /**
     * Stays null if the config string cannot be parsed, because initPnProvider only prints the
     * JSONException.
     */
    public static JSONObject configJSONObject; //本地 config.json 配置
    /**
     * Number of open pages whose URL contains disable_fcm_dialog. While it is above zero the timer
     * is not reposted: with two such pages it is 2, closing one leaves 1 and the timer stays off,
     * and closing the second reaches 0 and calls restartDelayed.
     */
    private static int disableFcmDialogNum = 0;
    /**
     * Set on create, start and resume; the stop and destroy callbacks clear it only when it still
     * points at that same instance, so an older Activity stopping does not erase a newer one.
     */
    public static Activity currentActivity = null;
    //定时任务（防沉迷检查、alive.html）
    private static Handler handler = new Handler();
    //120000:2分钟
    private static final int time = 120000;
    /**
     * Each run loads antiaddiction.html in a fresh off-screen PnWebView when
     * PnUtils.isAntiaddiction() is true, then opens alive.html, then reposts itself, so it repeats
     * every 120000 ms until handler.removeCallbacks cancels it.
     */
    private static final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            PnLog.d(TAG, "执行定时任务");
            if (PnUtils.isAntiaddiction()) {
                PnLog.d(TAG, "防沉迷检查antiaddiction.html");
                //防沉迷触发
                PnWebView mWebView = new PnWebView(mPnApplication) {
                    @Override
                    public void onPageData() {
                    }
                };
                JsApi api = new JsApi(mWebView, null);
                // The page reaches JsApi through the name PnSDKNative; binding before loadUrl
                // makes the object visible to that page load.
                mWebView.addJavascriptInterface(api, "PnSDKNative");
                mWebView.loadUrl("file:///android_asset/pnsdk/ui/assets/html/pages/antiaddiction.html");
            }
            //调用alive.html页面
            onAlive();
            // Reposting from inside run is what makes the task periodic; one removeCallbacks call
            // stops the chain.
            handler.postDelayed(this, time);
        }
    };

    /**
     * Incremented in onActivityStarted and decremented in onActivityStopped; any value above zero
     * counts as foreground.
     */
    private static int actAccount = 0;//app运行 activity 总数
    public static boolean isForground = false;//app是否前台运行
    /**
     * One-shot: the next PnMainActivity destroy with its private exit flag set reads it and resets
     * it to false.
     */
    public static boolean ignoreExitFlag = false;  //是否忽略退出
    //记录当前存活的Activity
    private static ArrayList<WeakReference<Activity>> sActivity = new ArrayList<>();
    /**
     * Only cancels pending posts of the timer; isForground and disableFcmDialogNum are left
     * unchanged.
     */
    private static void pauseDelayed() {
        if (handler != null) {
            PnLog.d(TAG, "暂停定时任务");
            handler.removeCallbacks(runnable);
        }
    }

    /**
     * Does nothing in the background, so the timer then restarts only through onActivityStarted on
     * the next return to the foreground.
     */
    private static void restartDelayed() {
        if (!isForground || handler == null) {
            return;
        }
        PnLog.d(TAG, "恢复定时任务");
        handler.postDelayed(runnable, time);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * 已废弃，仅打印日志
     */
    @Deprecated
    public static void onCreate(Application pnApplication) {
        PnLog.d(TAG, "api onCreate，Deprecated");
    }

    /**
     * sdk 在 Provider 类中调用此方法来初始化
     */
    public static void initPnProvider(Context context) {
        PnLog.d(TAG, "initPnProvider...");
        // The cast requires the passed context to be the Application object itself; every later
        // SDK call here uses this static field.
        mPnApplication = (Application) context; //直接使用 Application
        //多进程支持
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Application.getProcessName and WebView.setDataDirectorySuffix exist from API 28; the
            // suffix is set only in the process named after the package, and it has to be set
            // before any WebView is created in that process.
            String processName = Application.getProcessName();
            String packageName = mPnApplication.getPackageName();
            if (processName.equals(packageName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }
        //.将本地配置添加到内存，以后多次使用
        String configStr = PnUtils.getAssetsJson("pnsdk/config.json");
        tempCache.put("config", configStr);
        // Also stored in PnSP under localConfigJson, so the same string is kept in three places.
        PnSP.put("localConfigJson", configStr);
        try {
            configJSONObject = new JSONObject(configStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only Activities created after this registration are counted or added to sActivity.
        mPnApplication.registerActivityLifecycleCallbacks(getLifecycleCallbacks());
        try {
            PnLog.d(TAG, "初始化oaid");
            // Any failure to load the native library is caught, including link errors through the
            // Error clause, so initialisation continues.
            System.loadLibrary("msaoaidsec");
        } catch (NoClassDefFoundError e) {
            PnLog.e(TAG, "System.loadLibrary msaoaidsec.so not found!");
            e.printStackTrace();
        } catch (Exception e){
            PnLog.e(TAG, "System.loadLibrary msaoaidsec.so fail!");
            e.printStackTrace();
        } catch (Error error) {
            error.printStackTrace();
        }

        //初始化阿里云推送组件
        AliCloudHelper.initCloudChannel(mPnApplication);
        //获取默认主页面名称
        try {
            PackageManager pm = mPnApplication.getPackageManager();
            // A package without a launcher Activity gives a null intent; the resulting exception
            // is caught and mainClassName stays unset, so later comparisons against the default ""
            // never match.
            Intent mainIntent = pm.getLaunchIntentForPackage(mPnApplication.getPackageName());
            ComponentName cn = mainIntent.getComponent();
            String mainClassName = cn.getClassName();
            if (!TextUtils.isEmpty(mainClassName)) {
                PnSP.put("mainClassName", mainClassName);
            }
        }catch (Exception e) {
            PnLog.e(TAG, "获取主页面名称发生异常");
            e.printStackTrace();
        }
    }


    /***获取生命周期管理接口*/
    private static Application.ActivityLifecycleCallbacks getLifecycleCallbacks() {
        return new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                PnLog.i(TAG, "监听Activity生命周期>> onActivityCreated: " + activity);
                // Every created Activity is recorded as a weak reference for exitApp.
                currentActivity = activity;
                add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                PnLog.i(TAG, "监听Activity生命周期>> onActivityStarted: " + activity);
                currentActivity = activity;
                actAccount++;
                // True only for the first start after every Activity was stopped, i.e. a return
                // from the background.
                if (!isForground) {
                    //app后台 => 前台
                    PnLog.i(TAG, "监听Activity生命周期>> App返回前台");
                    isForground = true;
                    // For non-CN builds, when the Activity coming to the foreground is the
                    // launcher Activity, Api.onRePurchasesDelayed is called, which the log
                    // describes as a purchase-recovery pass.
                    if (!PnUtils.isCN()) {//先看应用的类名，获取主页面名称
                        String nowActivity = activity.getComponentName().getClassName();//如com.tencent.proj.wxapi.WXEntryActivity
                        String mainClassName = (String) PnSP.get("mainClassName", "");
                        PnLog.d(TAG, "当前类名 = " + nowActivity + " , 默认主页类名 = " + mainClassName);
                        if (TextUtils.equals(nowActivity, mainClassName)) {
                            PnLog.d(TAG, "监听Activity生命周期>> 重新返回游戏执行一次补单操作!");
                            Api.onRePurchasesDelayed(activity);
                        }
                    }
                    //app 切换到前台 重启防沉迷检查 (a page that disables the checks restarts them when it closes)
                    if (handler != null && disableFcmDialogNum <= 0) {
                        handler.postDelayed(runnable, time);
                    }
                    // alive.html also runs once on every return to the foreground, in addition to
                    // the timer.
                    onAlive();
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                PnLog.i(TAG, "监听Activity生命周期>> onActivityResumed: " + activity);
                currentActivity = activity;
                //.打开日志浮窗
                LogOverlayManager.openLogOverlay(activity);

                // Resume and pause calls to AppLog happen only for the launcher Activity, and only
                // when DataHelper.hasToutiaoConfig() is true.
                String componentName = activity.getComponentName().getClassName();
                String mainClassName = (String) PnSP.get("mainClassName", "");
                PnLog.d(TAG, "监听Activity生命周期>> 当前页面: " + componentName + " App启动页面: " + mainClassName);
                if (TextUtils.equals(componentName, mainClassName)) {
                    PnLog.d(TAG, "监听Activity生命周期>> 主页面resumed!");
                    //.头条sdk相关
                    if (DataHelper.hasToutiaoConfig()) {
                        PnLog.d(TAG, "监听Activity生命周期>> has toudiao,AppLog.onResume()");
                        try {
                            // Wrapped in a Throwable catch so that an error from AppLog cannot
                            // crash the host Activity.
                            AppLog.onResume(activity);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                PnLog.i(TAG, "监听Activity生命周期>> onActivityPaused: " + activity);
                // Uses equals on the stored value with "" as default, so no match is possible when
                // no launcher class was saved.
                String componentName = activity.getComponentName().getClassName();
                //关闭浮窗
                LogOverlayManager.closeDebugLogOverlay();
                //-- 头条相关
                if (componentName.equals(PnSP.get("mainClassName", ""))) {
                    //.头条sdk相关
                    if (DataHelper.hasToutiaoConfig()) {
                        PnLog.d(TAG, "监听Activity生命周期>> has toudiao,AppLog.onPause()");
                        try {
                            AppLog.onPause(activity);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                PnLog.i(TAG, "监听Activity生命周期>> onActivityStopped: " + activity);

                // Cleared only when it is this instance, for the same reason as in
                // onActivityDestroyed.
                if (currentActivity == activity) {
                    currentActivity = null;
                }
                // Example: A starts (1), B starts (2), A stops (1) keeps the app in the
                // foreground; B stops (0) switches to the background.
                actAccount--;
                if (!isForgroundAppValue()) {
                    //应用进程 前台 => 后台
                    isForground = false;
                    PnLog.i(TAG, "监听Activity生命周期>> App退至后台");
                    if (!PnUtils.isCN()) { //国际版 应用切后台清空标志
                        // For non-CN builds the purchasing order id is emptied whenever the app
                        // goes to the background.
                        BillingManager.mPurchasingOrderId = "";
                    }
                    //应用切换到后台，关掉防沉迷和定时任务
                    if (handler != null) {
                        handler.removeCallbacks(runnable);
                    }
                }

                // An Activity whose toString() equals the stored tapupdate_activity_id is finished
                // on every stop, whether or not the app as a whole went to the background.
                String tapUpdateActivityId = (String) PnSP.get("tapupdate_activity_id","");
                if (TextUtils.equals(tapUpdateActivityId, activity.toString())) {
                    PnLog.d(TAG, "应用切换后台，关掉调用TapUpdateGame的页面");
                    activity.finish();
                }

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                PnLog.i(TAG, "监听Activity生命周期>> onActivitySaveInstanceState: " + activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                PnLog.i(TAG, "监听Activity生命周期>> onActivityDestroyed: " + activity);
                if (currentActivity == activity)
                    currentActivity = null;
                String componentClass = activity.getComponentName().getClassName();
                // The class-name check guards the cast below; only PnMainActivity instances go
                // through the exit checks.
                if (TextUtils.equals(componentClass, PnMainActivity.class.getName())) {
                    PnMainActivity pnMainActivity = (PnMainActivity) activity;
                    // With the private exit flag set, the SDK signs out and exits unless
                    // ignoreExitFlag is set; the flag is reset in both cases.
                    if (pnMainActivity.isPrivateExitFlag()) {
                        PnLog.e(TAG, "监听Activity生命周期>> exitApp! privateEXITFlag:true");
                        if (!ignoreExitFlag) {
                            //.退出登录
                            PnSDK.signOut(activity);
                            exitApp();
                        }
                        ignoreExitFlag = false;
                    } else {
                        PnLog.d(TAG, "监听Activity生命周期>> privateEXITFlag:false");
                    }

                    //防沉迷关闭应用检查
                    FragmentManager fm = ((AppCompatActivity) activity).getSupportFragmentManager();
                    if (fm != null) {
                        // The fragment held in R.id.frameLayout is cast to BaseFragment; if
                        // isHiddenClose() is true and getAAStatus() returns "restricted", the
                        // whole app exits.
                        BaseFragment mainFragment = (BaseFragment) fm.findFragmentById(R.id.frameLayout);
                        if (mainFragment != null && mainFragment.isHiddenClose()) {//目前是防沉迷页面，退出app
                            if (PnUtils.getAAStatus().equals("restricted")) {
                                PnLog.w(TAG, "监听Activity生命周期>> onActivityDestroyed(),防沉迷状态，退出app！");
                                exitApp();
                            } else {
                                PnLog.d(TAG, "监听Activity生命周期>> onActivityDestroyed(),不是防沉迷状态");
                            }

                        } else {
                            if (mainFragment != null) {
                                PnLog.d(TAG, "监听Activity生命周期>> onActivityDestroyed(), baseFragment.isHiddenClose(): " + mainFragment.isHiddenClose());
                            } else {
                                PnLog.d(TAG, "监听Activity生命周期>> onActivityDestroyed(), baseFragment is null!");
                            }
                        }
                    } else {
                        PnLog.d(TAG, "监听Activity生命周期>> fragmentManager is null");
                    }

                }
                // remove is empty, so the weak reference stays in sActivity until exitApp clears
                // the list.
                remove(activity);
            }
        };
    }

    /**
     * If either permission is missing, both are requested together with request code 0; any
     * exception is only printed.
     */
    private static void checkPermission(Activity activity) {
        PnLog.d(TAG, "checkPermission");
        try {
            int phone = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE);
            int storage = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (phone != PackageManager.PERMISSION_GRANTED
                    || storage != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, 0);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean isForgroundAppValue() {
        return actAccount > 0;
    }

    //<editor-fold desc="存活的Activity管理功能">
    /**
     * 添加Activity
     */
    private static void add(Activity activity) {
        // Null is ignored; weak references let destroyed Activities be collected even though list
        // entries are never removed.
        if (activity != null) {
            WeakReference<Activity> newRef = new WeakReference<>(activity);
            sActivity.add(newRef);
        }
    }

    /**
     * 移除 Activity（空实现，列表保留到退出程序时统一 finish）
     */
    private static void remove(Activity activity) {
    }

    /**
     * 退出应用
     */
    public static void exitApp() {
        PnLog.w(TAG, "exitApp()");
        int size = sActivity.size();
        // Entries whose Activity has already been collected return null and are skipped.
        for (int i = 0; i < size; i++) {
            WeakReference<Activity> weakActivity = sActivity.get(i);
            Activity activity = weakActivity.get();
            if (activity != null) {
                PnLog.w(TAG, "exitApp finish(): " + activity.getLocalClassName());
                activity.finish();
            }
        }
        if (sActivity != null && sActivity.size() > 0){
            sActivity.clear();
        }

        // finish() only asks each Activity to close; System.exit(0) then ends the whole process
        // with status 0.
        System.exit(0);
    }
//</editor-fold>

    /*** 检查这个 url 是否包含防沉迷检查 */
    public static boolean checkAntiAddiction(String url) {
        final String antiAddictionCheckKey = "disable_fcm_dialog";
        if (!TextUtils.isEmpty(url) && url.contains(antiAddictionCheckKey)) {
            PnLog.d(TAG, url + " 包含: " + antiAddictionCheckKey + "，暂停防沉迷检查。");
            // Each matching URL adds one, so every counted page needs one
            // checkRestartAntiAddiction call for the timer to come back.
            disableFcmDialogNum++;
            PnLog.d(TAG, "暂停防沉迷检查的页面数量: " + disableFcmDialogNum);
            // The timer stops as soon as the first matching page is reported.
            pauseDelayed();
            return true;
        } else {
            PnLog.d(TAG, url + " 不包含: " + antiAddictionCheckKey);
            return false;
        }
    }

    public static void checkRestartAntiAddiction() {
        // At zero the call returns without changing anything, so extra calls cannot drive the
        // counter below zero.
        if (disableFcmDialogNum <= 0) {
            PnLog.d(TAG, "防沉迷检查有效，不需要重置。" + disableFcmDialogNum);
            return;
        }
        disableFcmDialogNum--;
        if (disableFcmDialogNum <= 0) {
            PnLog.d(TAG, "不存在禁用防沉迷的页面，恢复防沉迷检查。");
            // Posts again only when the app is in the foreground, as restartDelayed checks
            // isForground first.
            restartDelayed();
        } else {
            PnLog.d(TAG, "存在" + disableFcmDialogNum + "个禁用防沉迷的页面，不恢复防沉迷检查。");
        }
    }

    private static void onAlive() {//触发alive.html
        // Secondary processes return here, so only the main process loads alive.html.
        if(!PnUtils.isMainProcess(mPnApplication)){
            PnLog.d(TAG, "不是主进程，不执行alive.html");
            return;
        }
        // Creating the WebView is handed to JsUtils.executeMain because WebView instances must be
        // created and used on the UI thread.
        JsUtils.executeMain(new Runnable() {
            @Override
            public void run() {
                PnLog.d(TAG, "执行alive.html");
                PnWebView mWebView = new PnWebView(mPnApplication) {
                    @Override
                    public void onPageData() {
                    }
                };
                JsApi api = new JsApi(mWebView, null);
                mWebView.addJavascriptInterface(api, "PnSDKNative");
                mWebView.loadUrl("file:///android_asset/pnsdk/ui/assets/html/pages/alive.html");
            }
        });

    }
}
