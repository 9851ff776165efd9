/*
 * Static entry point that a host game calls for setup, sign-in, web pages, sharing, permissions,
 * local notifications, store queries and tracking. Most public methods reject a null Activity, log
 * the call, and delegate to Api, DataHelper, FacebookHelper, BillingManager, HuaweiIAPHelper or
 * WorkManagerHelper. Startup runs saveInit, which writes app id, key, channel and language into
 * PnSP. It then either opens a terms page or initializes DataHelper and posts Api.init to the UI
 * thread. Static state is shared across calls: checkTerm gates the terms check in the
 * five-argument startWithAppID, signInlastClick throttles signIn, and PnUtils.lastClick is one
 * throttle used by both payment and Instagram sharing. Store queries branch on
 * HuaweiHelper.isHarmonyOS; on other devices each query gets a fresh BillingManager.
 */
package com.pn.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.api.Api;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.bean.PnAccountInfo;
import com.pn.sdk.billing.BillingManager;
import com.pn.sdk.billing.IProductDetailsResponseListener;
import com.pn.sdk.billing.IPurchaseResponseListener;
import com.pn.sdk.billing.ISkuDetailsResponseListener;
import com.pn.sdk.billing.ISpeificPurchaseListener;
import com.pn.sdk.billing.ProductDetails;
import com.pn.sdk.fragment.PnFragmentParamsHelper;
import com.pn.sdk.huawei.HuaweiHelper;
import com.pn.sdk.huawei.HuaweiIAPHelper;
import com.pn.sdk.huawei.HuaweiToGoogleHelper;
import com.pn.sdk.huawei.InAppPurchaseDataMy;
import com.pn.sdk.permissions.IRequestPermissionsListener;
import com.pn.sdk.thirdHelper.AppLovinHelper;
import com.pn.sdk.thirdHelper.DataHelper;
import com.pn.sdk.thirdHelper.FacebookHelper;
import com.pn.sdk.thirdHelper.IFeedListener;
import com.pn.sdk.thirdHelper.ScanQRCodeHelper;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnHelper;
import com.pn.sdk.utils.PnJwtUtil;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.workManagerPush.WorkManagerHelper;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wrappWebview.JsUtils;
import com.pn.sdk.wrappWebview.PnWebView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PnSDK入口类
 */
public class PnSDK {

    //region static

    /**
     * sdk tag
     */
    private static final String TAG = "PnSDK PnSDK";

    /**
     * 上次调用signIn的时间（秒）
     */
    private static long signInlastClick = 0L;

    /**
     * Starts true, so the five-argument startWithAppID checks the terms. The six-argument overload
     * sets it to false just before delegating, and nothing in this class sets it back, so every
     * later five-argument call in the same process skips the terms check.
     */
    private static boolean checkTerm = true;
    //endregion

    /**
     * Broadcast type notification
     */
    public static final String ACTION_SDK_PASSPORT = "PnSDKPassportNotification";

    /**
     * Complete transaction callback notification
     */
    public static final String ACTION_PAYMENT = "PnSDKPaymentNotification";

    /**
     * Advertising reward callback notice
     */
    public static final String ACTION_AD_REWARDS = "PnSDKAdRewardsNotification";

    /**
     * Internal request payment process notification
     */
    public static final String ACTION_REQUEST_PAYMENT = "PnSDKRequestPaymentNotification";

    /**
     * Set the language to force the language within the SDK
     *
     * @param langID languageID
     *               zh-CN, zh-TW, en-US ...
     */
    public static void setLanguage(String langID) {
        PnLog.d_out(TAG, String.format(Locale.CHINA, "setLanguage(%s)", langID));
        // Stored under the same langid key that saveInit writes, so whichever of setLanguage or an
        // init call runs last decides the stored language.
        PnSP.put("langid", langID);
        PnUtils.clearCacheTranslateText();
    }

    /**
     * 根据配置项term_method判断是否开启条款页面
     * 未配置时开启，配置为none时不开启
     */
    private static boolean openTerm() {
        // Defaults to true. An unset or empty term_method keeps the terms page on, only the exact
        // value none turns it off, and any other value, such as web, leaves it on.
        boolean openTerm = true;
        String termMethod = PnConfigParameterUtil.getConfig("term_method");
        if (!TextUtils.isEmpty(termMethod)) {
            openTerm = !TextUtils.equals(termMethod, "none");
        }
        PnLog.d(TAG, "openTerm: " + openTerm);
        return openTerm;
    }

    /**
     * Initialize the SDK. (Must be called)
     *
     * @param activity Application Context
     * @param appID    This parameter is backward compatible
     * @param appKey   This parameter is backward compatible
     * @param channel  Channel logo, which can be a custom string
     * @param langID   language
     * @param map      termAgreed->true/false ...
     */
    public static void initWithAppID(final Activity activity, String appID, String appKey,
                                     String channel, String langID, Map map) {
        if (activity == null) {
            throw new NullPointerException("initWithAppID(...) , activity does not allow null");
        }
        // saveInit runs before any branch, so app id, key, channel and language are already in
        // PnSP even when the terms page is shown and initialization does not start here.
        saveInit(appID, appKey, channel, langID);
        outputVersion();
        PnLog.d_out(TAG, String.format(Locale.CHINA, "initWithAppID(activity,%s, %s, %s, %s, %s)",
                appID, PnUtils.replaceStar(appKey), channel, langID, map));

        // needTerms starts true and only a Boolean termAgreed flips it: true gives false, false
        // gives true. A String such as "true" fails the cast and a null value fails unboxing; both
        // exceptions are caught and leave needTerms true.
        boolean needTerms = true;
        if (map != null) {
            PnLog.d_out(TAG, "extraMap: " + map.toString());
            if (map.containsKey("termAgreed")) {
                try {
                    needTerms = !(boolean) map.get("termAgreed");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // The terms page opens only when the caller did not report agreement, PnUtils has no
        // stored agreement, and term_method is not none. Either source of agreement is enough to
        // skip it.
        boolean termsAgreed = PnUtils.termAgreed();

        PnLog.d(TAG, "needTerms: " + needTerms + " termsAgreed: " + termsAgreed);

        // This branch shows the CN terms page and registers TermBroadcastReceiver; neither
        // DataHelper nor Api.init is started on this path.
        if (needTerms && !termsAgreed && openTerm()) {
            Map<String, Object> infoMap = new HashMap<>();
            infoMap.put("sdkOpenTerm", true);
            showWebContent(activity, "file:///android_asset/pnsdk/ui/assets/html/pages/term_cn.html", infoMap);
            TermBroadcastReceiver.getInstance(activity).registBroadcast();
        } else {
            // initThirdForCN finishes through a listener. Api.init is posted with runOnUiThread,
            // so it runs on the main thread whichever thread onComplete arrives on.
            DataHelper.initThirdForCN(activity, new DataHelper.IThirdInitListener() {
                @Override
                public void onComplete() {
                    PnLog.d(TAG, "initThirdForCN完成，执行startWithAppID(...)");
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Api.getInstance().init(activity);
                        }
                    });
                }
            });
        }
    }

    /**
     * 更新Activity的Intent；国内包未登录时，重新初始化头条相关逻辑
     *
     * @param activity
     * @param intent
     */
    public static void onNewIntent(Activity activity, Intent intent) {
        PnLog.d_out(TAG, "onNewIntent()");
        // Replaces the Activity's intent so later getIntent calls return the new one. The host
        // must forward its own onNewIntent here for that to happen.
        activity.setIntent(intent);
        // Only CN builds with no signed-in user rerun DataHelper's init for the new intent. Other
        // cases just keep the intent.
        if (PnUtils.isCN() && !Api.isSigned()) {
            DataHelper.initToutiaoWhithPermissionForNewIntent(activity);
        }
    }

    /**
     * 初始化SDK，未同意条款时先打开条款页面
     *
     * @param activity Application Context
     * @param appID    AppID is backward compatible
     * @param appKey   AppKey is backward compatible
     * @param channel  Channel logo, which can be a custom string
     * @param langID   language
     * @param map      termAgreed-->true/false ...
     */
    public static void startWithAppID(final Activity activity, String appID, String appKey,
                                      String channel, String langID, Map map) {
        if (activity == null) {
            throw new NullPointerException("startWithAppID(...extraMap) , activity does not allow null");
        }
        PnLog.d_out(TAG, String.format(Locale.CHINA, "startWithAppID(activity,%s, %s, %s, %s, %s)",
                appID, PnUtils.replaceStar(appKey), channel, langID, map));
        // On the non-terms branch the five-argument overload calls saveInit again with the same
        // raw arguments. Because saveInit starts from the raw channel each time, the language
        // suffix is not doubled.
        saveInit(appID, appKey, channel, langID);

        // Same termAgreed parsing as initWithAppID: only a Boolean value changes needTerms.
        boolean needTerms = true;
        if (map != null) {
            PnLog.d_out(TAG, "extraMap: " + map.toString());
            if (map.containsKey("termAgreed")) {
                try {
                    needTerms = !(boolean) map.get("termAgreed");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        boolean termsAgreed = PnUtils.termAgreed();

        PnLog.d(TAG, "needTerms: " + needTerms + " termsAgreed: " + termsAgreed);

        // The terms branch uses the non-CN terms page and prints the version itself. The other
        // branch leaves version output to the delegated overload.
        if (needTerms && !termsAgreed && openTerm()) {
            outputVersion();
            Map<String, Object> infoMap = new HashMap<>();
            infoMap.put("sdkOpenTerm", true);
            showWebContent(activity, "file:///android_asset/pnsdk/ui/assets/html/pages/term.html", infoMap);
            TermBroadcastReceiver.getInstance(activity).registBroadcast();
        } else {
            // Must be cleared before the call below. Otherwise a caller-reported agreement with no
            // stored agreement would reach the five-argument overload, which would call back here
            // with a null map and show the terms page anyway.
            checkTerm = false;
            startWithAppID(activity, appID, appKey, channel, langID);
        }
    }

    /**
     * 初始化SDK，未同意条款时转到带extraMap的startWithAppID打开条款页面
     *
     * @param activity Application Context
     * @param appID    AppID is backward compatible
     * @param appKey   AppKey is backward compatible
     * @param channel  Channel logo, which can be a custom string
     * @param langID   language
     */
    public static void startWithAppID(final Activity activity, String appID, String appKey, String channel, String langID) {
        if (activity == null) {
            throw new NullPointerException("startWithAppID(...) , activity does not allow null");
        }
        // Redirecting with a null map leaves needTerms true, so the six-argument overload shows
        // the terms page. This happens only while checkTerm is still true.
        if (checkTerm && !PnUtils.termAgreed() && openTerm()) {
            PnLog.d_out(TAG, String.format(Locale.CHINA, "startWithAppID(activity,%s, %s, %s, %s) 用户未同意条款，开启条款页面"
                    , appID, PnUtils.replaceStar(appKey), channel, langID));
            startWithAppID(activity, appID, appKey, channel, langID, null);
            return;
        }
        PnLog.d_out(TAG, String.format(Locale.CHINA, "startWithAppID(activity,%s, %s, %s, %s)",
                appID, PnUtils.replaceStar(appKey), channel, langID));
        // Reached both for direct calls and from the six-argument overload; each time saveInit
        // applies config overrides and the channel suffix to the raw arguments.
        saveInit(appID, appKey, channel, langID);
        outputVersion();

        // The non-CN path uses DataHelper.initThird. Api.init is again posted to the UI thread, so
        // it does not run on whatever thread onComplete uses.
        DataHelper.initThird(activity, new DataHelper.IThirdInitListener() {
            @Override
            public void onComplete() {
                PnLog.d(TAG, "initThird完成，执行init()...");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Api.getInstance().init(activity);
                    }
                });
            }
        });
    }

    /**
     * 初始化信息
     *
     * @param appid
     * @param appkey
     * @param channel
     */
    private static void saveInit(String appid, String appkey, String channel, String langId) {
        PnLog.d(TAG, "saveInit() appid: " + appid + " appkey: " + PnUtils.replaceStar(appkey) + " channel: " + channel + " langId: " + langId);

        // Values from PnConfigParameterUtil win over the arguments: a non-empty configured appid
        // or channel replaces what the caller passed. appkey and langId always come from the
        // arguments.
        String configAppId = PnConfigParameterUtil.getConfig("appid");
        String configChannel = PnConfigParameterUtil.getConfig("channel");
        if (!TextUtils.isEmpty(configAppId)) {
            PnLog.d(TAG, "优先使用配置的Appid：" + configAppId);
            appid = configAppId;
        }

        if (!TextUtils.isEmpty(configChannel)) {
            PnLog.d(TAG, "优先使用配置的Channel: " + configChannel);
            channel = configChannel;
        }
        // After any config override, the channel gets an underscore and the system language
        // appended. A channel store is saved as store_ followed by PnUtils.getSyslang(). An empty
        // or null channel is saved unchanged after a warning.
        if (!TextUtils.isEmpty(channel)) {//如果渠道非空
            channel = channel + "_" + PnUtils.getSyslang();
        } else {
            PnLog.w(TAG, "渠道标识(channel)未传入SDK! ");
        }
        PnLog.d(TAG, "After, appid: " + appid + " appkey: " + PnUtils.replaceStar(appkey) + " channel: " + channel + " langId: " + langId);
        // These PnSP keys are what the rest of the SDK reads back. langid written here overwrites
        // any value set earlier through setLanguage.
        PnSP.put("appid", appid);
        PnSP.put("appkey", appkey);
        PnSP.put("channel", channel);
        PnSP.put("langid", langId);
    }

    /**
     * 输出当前SDK版本
     */
    private static void outputVersion() {
        try {
            // Copies the build stamp into Api.SDK_VER before the final log line prints it. Any
            // Throwable is caught, so version output cannot stop initialization.
            if (!TextUtils.isEmpty("2025-02-11 17:16:29")) {
                Api.SDK_VER = "2025-02-11 17:16:29";
            }
            PnLog.d_out(TAG, "PnSDK_VER_CODE: 1.3.36");
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        PnLog.d_out(TAG, "PnSDK_VER: " + Api.SDK_VER);
    }


    /**
     * get login information,If not login返回null
     */
    public static Map<String, Object> getAccountInfo() {
        if (!Api.isSigned()) {
            PnLog.w_out(TAG, "getAccountInfo()：用户没登录，返回null");
            return null;
        }
        PnLog.d_out(TAG, "getAccountInfo()");
        // Fields come from PnJwtUtil. The map is returned only when both jwt and uid are
        // non-empty, otherwise null, so callers must handle null even when Api.isSigned is true.
        PnAccountInfo accountInfo = PnJwtUtil.parseJwt("");
        String jwt = accountInfo.getJwt();
        String uid = accountInfo.getUid();
        if (!TextUtils.isEmpty(jwt) && !TextUtils.isEmpty(uid)) {
            Map<String, Object> accountInfoMap = new HashMap<>();
            accountInfoMap.put("jwt", jwt);
            accountInfoMap.put("uid", uid);
            accountInfoMap.put("age", accountInfo.getAge());
            accountInfoMap.put("idmd5", accountInfo.getIdmd5());
            accountInfoMap.put("guest", accountInfo.getGuest());
            // aa-status is read from PnApplication.tempCache under privateAntiAStatus and is an
            // empty string when that entry is absent.
            String aaStatus = PnApplication.tempCache.getOrDefault("privateAntiAStatus", "");
            accountInfoMap.put("aa-status", aaStatus);
            return accountInfoMap;
        } else return null;
    }

    /**
     * Call the login screen.
     *
     * @param activity ..
     */
    public static void signIn(Activity activity) {
        if (activity == null) {
            throw new NullPointerException("signIn(activity) , activity does not allow null");
        }
        PnLog.d_out(TAG, String.format(Locale.CHINA, "signIn(%s)", activity.toString()));
        // The throttle compares whole seconds. With signInlastClick at 100, a call at 100.9 s
        // truncates to 100 and is dropped, while one at 101.0 s passes. The stamp is updated only
        // by calls that pass.
        long curTime = System.currentTimeMillis() / 1000;
        if (curTime - signInlastClick < 1) {
            PnLog.d_out(TAG, "调用signIn接口时间间隔小于1秒，return");
            return;
        }
        signInlastClick = curTime;
        // Login is PnMainActivity started without a type extra, unlike storeReview and
        // showWebContent, which set one.
        Intent intent = new Intent(activity, PnMainActivity.class);
        activity.startActivity(intent);
    }

    /**
     * slient signIn
     *
     * @param activity ..
     */
    public static void muteSignIn(Activity activity) {
        if (activity == null) {
            throw new NullPointerException("muteSignIn(activity) , activity does not allow null");
        }
        PnLog.d_out(TAG, String.format(Locale.CHINA, "muteSignIn(%s)", activity.toString()));
        Api.getInstance().muteSignIn(activity);
    }

    /**
     * Sign out of the account.
     *
     * @param activity ..
     */
    public static void signOut(Activity activity) {
        if (activity == null) {
            throw new NullPointerException("signOut(activity) , activity does not allow null");
        }
        PnLog.d_out(TAG, String.format(Locale.CHINA, "signOut(%s)", activity.toString()));
        Api.getInstance().signOut(activity);
    }


    /**
     * 扫描二维码接口
     *
     * @param activity         Application Context
     * @param scanQRListener   扫描二维码结果回调
     * @param extraMap         扩展自定义参数，目前未使用
     */
    public static void scanQRCode(Activity activity, final PnScanQRListener scanQRListener, final Map extraMap) {
        if (activity == null) {
            throw new NullPointerException("scanQRCode(activity ,scanQRListener , extraMap) , activity does not allow null");
        }
        PnLog.d_out(TAG, String.format(Locale.CHINA, "scanQRCode(%s , scanQRListener , extraMap)", activity.toString()));
        // extraMap is not passed on; only the listener reaches the helper.
        ScanQRCodeHelper.openScanQRCode(activity, scanQRListener);
    }

    /**
     * open user center
     *
     * @param activity Context
     * @param srvid    当前所在服务器ID
     * @param nickname 当前所在昵称
     * @param version  version
     * @param extraMap {"level":value} 等级
     */
    public static void userCenter(Activity activity, String srvid, String nickname, String version, Map extraMap) {
        if (activity == null) {
            throw new NullPointerException("userCenter(...) , activity does not allow null");
        }
        PnLog.d_out(TAG, String.format(Locale.CHINA, "userCenter(%s,%s, %s, %s, %s)", activity.toString(),
                srvid, nickname, version, extraMap));
        //当extraMap不为空，中含有 level 对象时
        if (extraMap != null && extraMap.containsKey("level")) {
            try {
                // Any value whose String.valueOf parses as an int works, so 12 and "12" both give
                // 12. "12.5" or a null value throws, is caught, and leaves the level unset without
                // blocking navigation.
                int level = Integer.parseInt(String.valueOf(extraMap.get("level")));
                DataHelper.setLevel(level);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The server is recorded for DataHelper before navigating, even when srvid is null or
        // empty.
        DataHelper.setServer(srvid);
        Api.getInstance().navigate(activity, "userCenter", srvid, nickname, version, extraMap);
    }

    /**
     * 玩家报告接口。
     *
     * @param activity Application Context
     * @param srvid    当前所在服务器ID
     * @param nickname 当前所在昵称
     * @param version  version
     * @param options  {"level":value} 用户当前等级
     */
    public static void bugReport(Activity activity, String srvid, String nickname,
                                 String version, Map options) {
        if (activity == null) {
            throw new NullPointerException("bugReport(...) , activity does not allow null");
        }
        PnLog.d_out(TAG, String.format(Locale.CHINA, "bugReport(%s,%s, %s, %s, %s)", activity.toString(),
                srvid, nickname, version, options));
        //当options不为空，中含有 level 对象时
        if (options != null && options.containsKey("level")) {
            try {
                // Same level parsing as userCenter. Afterwards the server is recorded and
                // Api.navigate is called with the bugReport route.
                int level = Integer.parseInt(String.valueOf(options.get("level")));
                DataHelper.setLevel(level);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        DataHelper.setServer(srvid);
        Api.getInstance().navigate(activity, "bugReport", srvid, nickname, version, options);
    }

    /**
     * 打开对应服务页面
     *
     * @param activity Context
     * @param service  服务名称
     * @param extraMap 扩展参数
     */
    public static void openService(Activity activity, String service, Map extraMap) {
        if (activity == null) {
            throw new NullPointerException("openService(...) , activity does not allow null");
        }
        PnLog.d_out(TAG, String.format(Locale.CHINA, "openService(%s,%s,%s)", activity.toString(), service, extraMap));
        // Unlike userCenter and bugReport, no level or server is recorded; service and extraMap go
        // to Api.navigate as given.
        Api.getInstance().navigate(activity, "openService", service, extraMap);
    }


    /**
     * Event burying points API
     *
     * @param activity  Context
     * @param eventName Event name
     */
    public static void evtTrack(Activity activity, String eventName) {
        PnLog.d_out(TAG, String.format(Locale.CHINA, "evtTrack(activity,%s)", eventName));
        // Always passes true as DataHelper.evtTrack's third argument. There is no Activity check
        // here, so a null activity goes straight to DataHelper.
        DataHelper.evtTrack(activity, eventName, true);
    }

    /**
     * 应用评分接口
     *
     * @param activity ..
     */
    @Deprecated
    public static void storeReview(Activity activity) {
        PnLog.d_out(TAG, "storeReview(activity)");
        // Opens PnMainActivity with type storereview, while appReview goes through Api.appReview
        // instead.
        Intent intent = new Intent(activity, PnMainActivity.class);
        intent.putExtra("type", "storereview");
        activity.startActivity(intent);
    }

    /**
     * 应用评分，国内包不做任何操作
     */
    public static void appReview(Activity activity, String srvid, String nickname,
                           String version, Map options) {
        // The CN check comes before the Activity check, so on CN builds even a null activity
        // returns quietly.
        if (PnUtils.isCN()) {
            PnLog.d_out(TAG, "appReview()国内包，安卓不弹评分，评分接口直接return不做任何操作");
        } else {
            if (activity == null) {
                throw new NullPointerException("appReview(...) , activity does not allow null");
            }
            PnLog.d_out(TAG, String.format(Locale.CHINA, "appReview(%s,%s, %s, %s, %s)", activity.toString(),
                    srvid, nickname, version, options));
            //当options不为空，中含有 level 对象时
            if (options != null && options.containsKey("level")) {
                try {
                    int level = Integer.parseInt(String.valueOf(options.get("level")));
                    DataHelper.setLevel(level);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            DataHelper.setServer(srvid);
            // Uses the route name appreview and goes through Api.appReview rather than
            // Api.navigate, after level and server bookkeeping like userCenter.
            Api.getInstance().appReview(activity, "appreview", srvid, nickname, version, options);
        }
    }


    /**
     * Call the payment interface
     *
     * @param activity  Application Context
     * @param productID product ID
     * @param serverID  server ID
     * @param nonce     nonce
     * @param extraMap  .. {"level":level}
     */
    public static void payWithProductID(Activity activity, String productID, String serverID,
                                        String nonce, Map extraMap) {
        if (activity == null) {
            throw new NullPointerException("payWithProductID(...) , activity does not allow null");
        }
        PnLog.d_out(TAG, String.format(Locale.CHINA, "payWithProductID(%s,%s, %s, %s, %s)", activity.toString(),
                productID, serverID, nonce, extraMap));
        // A missing srvid or nonce only produces a warning and the payment still proceeds. The
        // warning line is written even when both are present, then as an empty message.
        StringBuilder alertLog = new StringBuilder();
        if (TextUtils.isEmpty(serverID)) {
            alertLog.append("请传递srvid参数！ ");
        }
        if (TextUtils.isEmpty(nonce)) {
            alertLog.append("nonce参数为empty。");
        }
        PnLog.w(TAG, alertLog.toString());

        //防内购快速点击的问题
        long timeStamp = System.currentTimeMillis() / 1000;
        PnLog.d(TAG, "点击时间timestamp: " + timeStamp + " 上次点击时间lastClick: " + PnUtils.lastClick + " 时间差: " + (timeStamp - PnUtils.lastClick) + "秒");
        // Three-second throttle on PnUtils.lastClick, which instagramFeedWithImage also reads and
        // writes, so a share within three seconds of a payment, or the reverse, is dropped. With
        // lastClick at 200, a call at 202.9 s (truncated to 202) returns, and 203 s passes.
        if (timeStamp - PnUtils.lastClick < 3) {
            PnLog.d_out(TAG, "点击时间小于3秒，return");
            return;
        }
        // Written only after the check passes, so dropped taps do not push the window further out.
        PnUtils.lastClick = timeStamp;

        //当extraMap不为空，中含有 level 对象时
        if (extraMap != null && extraMap.containsKey("level")) {
            try {
                int level = Integer.parseInt(String.valueOf(extraMap.get("level")));
                DataHelper.setLevel(level);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // srvid, and level when given, are recorded for DataHelper before Api.payment starts the
        // purchase.
        DataHelper.setServer(serverID);
        Api.getInstance().payment(activity, productID, serverID, nonce, extraMap);
    }

    /**
     * Format price according to the currency format.
     *
     * @param sku An instance of SkuDetails..
     * @return ..
     */
    @Deprecated
    public static String formatPrice(SkuDetails sku) {
        // A null SkuDetails gives an empty string instead of throwing.
        if (sku == null) {
            PnLog.w_out(TAG, "formatPrice(sku) , sku does not allow null,retuen empty string");
            return "";
        }
        PnLog.d_out(TAG, "formatPrice(" + sku.toString() + ")");
        // Micros divided by one million: 4990000 gives 4.99 and 12000000 gives 12.0.
        double money = (double) sku.getPriceAmountMicros() / 1000000;
        DecimalFormat df = new DecimalFormat("0.00");
        String resultStr = df.format(money);
        String currencyCode = sku.getPriceCurrencyCode();
        // Currency.getInstance throws for a currency code it does not recognise, and that is not
        // caught here.
        Currency currency = Currency.getInstance(currencyCode);
        // Trailing zeros and then a bare dot are removed. 12.00 becomes 12. then 12, has no dot
        // left, and stays 12. 12.50 becomes 12.5, still has a dot, and is reformatted to 12.50.
        // Only whole amounts lose their decimals.
        if (resultStr.indexOf(".") > 0) {
            // 去掉多余的0
            resultStr = resultStr.replaceAll("0+?$", "");
            // 如最后一位是.则去掉
            resultStr = resultStr.replaceAll("[.]$", "");
            if (resultStr.indexOf(".") > 0) {
                resultStr = df.format(Double.valueOf(resultStr));
            }
        }
        // The symbol from Currency.getSymbol for the default locale is prepended with no space; in
        // a US English locale 4.99 USD gives $4.99.
        String resultPrice = currency.getSymbol() + resultStr;
        PnLog.d_out(TAG, "formatPrice result: " + resultPrice);
        return resultPrice;
    }


    // Facebook

    public static void facebookFeedWithImage(Activity context, Bitmap image, IFeedListener iFeedListener) {
        if (context == null) {
            throw new NullPointerException("facebookFeedWithImage(...) , activity does not allow null");
        }
        PnLog.d_out(TAG, "facebookFeedWithImage");
        // Goes through the FacebookHelper singleton with the caller's listener; the bitmap is not
        // checked here.
        FacebookHelper.getInstance().facebookFeedWithImage(context, image, iFeedListener);
    }

    public static void facebookFeedWithImage(Activity context, Bitmap image, Map extra, IFeedListener iFeedListener) {
        // extra is only turned into JSON for the log line. The share itself runs through the
        // three-argument overload, which never sees it.
        String extraStr = "";
        if (extra != null) {
            JSONObject jsonObject = new JSONObject(extra);
            extraStr = jsonObject.toString();
        }
        PnLog.d_out(TAG, "facebookFeedWithImage() extra: " + extraStr);
        facebookFeedWithImage(context, image, iFeedListener);
    }

    public static void facebookFeedWithMessage(Activity context, String quote, String link, IFeedListener iFeedListener) {
        if (context == null) {
            throw new NullPointerException("facebookFeedWithMessage(...) , activity does not allow null");
        }
        PnLog.d_out(TAG, String.format(Locale.CHINA, "facebookFeedWithMessage(activity,%s, %s)", quote, link));
        // quote and link go to FacebookHelper.feedWithLink, which reports through the given
        // listener.
        FacebookHelper.getInstance().feedWithLink(context, quote, link, iFeedListener);
    }

    public static void facebookFeedWithMessage(Activity context, String quote, String link, Map extra, IFeedListener iFeedListener) {
        // Same pattern as the image overload: the map appears only in the log, and the share
        // ignores it.
        String extraStr = "";
        if (extra != null) {
            JSONObject jsonObject = new JSONObject(extra);
            extraStr = jsonObject.toString();
        }
        PnLog.d_out(TAG, "facebookFeedWithMessage() extra: " + extraStr);
        facebookFeedWithMessage(context, quote, link, iFeedListener);
    }

    public static void instagramFeedWithImage(Activity context, Bitmap image) {
        if (context == null) {
            throw new NullPointerException("instagramFeedWithImage(...) , activity does not allow null");
        }
        PnLog.d_out(TAG, "instagramFeedWithImage()");
        // 防止快速点击
        long time = System.currentTimeMillis() / 1000;
        // Shares PnUtils.lastClick with payWithProductID. Within three seconds of a payment or
        // another share this returns silently, without even a log line.
        if (time - PnUtils.lastClick < 3) return;
        PnUtils.lastClick = time;
        // A static helper call, unlike the Facebook feeds, and no listener is passed, so the
        // caller gets no result.
        FacebookHelper.instagramFeed(context, image);
    }

    public static void instagramFeedWithImage(Activity context, Bitmap image, Map extra) {
        // The extra map is logged as JSON and then dropped before the two-argument overload runs.
        String extraStr = "";
        if (extra != null) {
            JSONObject jsonObject = new JSONObject(extra);
            extraStr = jsonObject.toString();
        }
        PnLog.d_out(TAG, "instagramFeedWithImage() extra: " + extraStr);
        instagramFeedWithImage(context, image);
    }

    /**
     * 本地图片分享
     *
     * @param context
     * @param path
     * @param extra
     */
    public static void feedWithFile(Activity context, String path, Map extra) {
        if (context == null) {
            throw new NullPointerException("feedWithFile(...) , activity does not allow null");
        }
        // An empty path logs an error and returns; nothing is reported back to the caller.
        if (TextUtils.isEmpty(path)) {
            PnLog.e(TAG, "feedWithFile() imgFilePath is empty");
            return;
        }
        PnLog.d_out(TAG, "feedWithFile(" + path + ") extraMap:" + extra);
        //path 为 图片路径
        final Bitmap bitmap = BitmapFactory.decodeFile(path);
        // decodeFile returns null for a missing or undecodable file, which ends the share here.
        if (bitmap == null) {
            PnLog.e(TAG, "feedWithFile() bitmap is null");
            return;
        }
        // The bitmap is saved as a new entry in the shared MediaStore image collection, giving a
        // content URI another app can read; each call adds another copy. A null or empty result
        // means the insert failed.
        String saveImageFromBimap = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, null, null);
        if (!TextUtils.isEmpty(saveImageFromBimap)) {
            PnLog.d(TAG, "feedWithFile() uriString: " + saveImageFromBimap);
            Uri uri = Uri.parse(saveImageFromBimap);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            context.startActivity(Intent.createChooser(intent, null));
        } else {
            PnLog.e(TAG, "uriString is empty, feedWithFile() failed!!!!");
        }
    }

    /**
     * 处理输出结果，转交给Facebook处理
     *
     * @param requestCode requestCode
     * @param resultCode  resultCode
     * @param data        data
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        PnLog.d_out(TAG, "onActivityResult(" + requestCode + "," + resultCode + ")");
        // Every result goes to FacebookHelper. The host Activity has to forward its own
        // onActivityResult here for share callbacks to arrive.
        FacebookHelper.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 申请权限
     *
     * @param activity
     * @param isNecessary 是否为必须授予的权限
     * @param permissions 申请权限列表的数组
     */
    public static void requestPermissions(Activity activity,
                                          final IRequestPermissionsListener permissionsListener,
                                          boolean isNecessary, String... permissions) {
        if (activity == null) {
            throw new NullPointerException("requestPermissions(...) , activity does not allow null");
        }
        PnLog.d_out(TAG, "requestPermissions(" + activity.toString() + ", listener , " + isNecessary + " , " + Arrays.toString(permissions) + ")");
        // The clone and the joined string only feed the log line below; Api.requestPermissions
        // receives the original array.
        String[] permissionArray = permissions.clone();
        StringBuilder permissionsArrayStr = new StringBuilder();
        if (permissionArray.length > 0) {
            for (String perm : permissionArray) {
                permissionsArrayStr.append(perm).append(" ");
            }
            PnLog.d(TAG, "requestPermissionsArrayStr: " + permissionsArrayStr.toString());
        }
        // Forwards the source label sdk along with isNecessary and the listener.
        Api.getInstance().requestPermissions(activity, permissionsListener, "sdk", isNecessary, permissions);
    }

    /**
     * 申请权限
     *
     * @param activity
     * @param permissions 申请权限列表的数组
     */
    @Deprecated
    public static void requestPermission(Activity activity, final IRequestPermissionsListener permissionsListener, String... permissions) {
        PnLog.d_out(TAG, "requestPermission");
        // This deprecated form always treats the permissions as not necessary.
        requestPermissions(activity, permissionsListener, false, permissions);
    }

    /**
     * 申请权限
     *
     * @param activity
     * @param cancelableOnClickKeyBack 取反后作为isNecessary传入
     * @param permissions              申请权限列表的数组
     */
    @Deprecated
    public static void requestPermission(Activity activity, final IRequestPermissionsListener permissionsListener, boolean cancelableOnClickKeyBack, String... permissions) {
        // The flag is inverted: a request cancelable by the back key (true) becomes isNecessary
        // false, and false becomes true.
        requestPermissions(activity, permissionsListener, !cancelableOnClickKeyBack, permissions);
    }

    /**
     * 已弃用，不需要再调用
     *
     * @param application App's Application
     */
    @Deprecated
    public static void onCreateApplication(Application application) {
        PnLog.w_out(TAG, "onCreatApplication(application)，该方法已弃用，不需要再调用");
    }

    /**
     * 打开展示网页
     *
     * @param activity Application Context
     * @param url      url
     */
    public static void showWebContent(Activity activity, String url) {
        // Same as the three-argument form with null options.
        showWebContent(activity, url, null);
    }

    /**
     * 打开展示网页
     *
     * @param activity Application Context
     * @param url      url
     * @param options  Options
     */
    public static void showWebContent(Activity activity, String url, Map options) {
        if (activity == null) {
            throw new NullPointerException("showWebContent(...) , activity does not allow null");
        }
        PnLog.d_out(TAG, String.format(Locale.CHINA, "showWebContent(%s,%s)", activity.toString(), url));
        Intent intent = new Intent(activity, PnMainActivity.class);
        intent.putExtra("type", "openUrl");
        // URL and options are packed by PnFragmentParamsHelper into one Bundle under the bundle
        // extra, next to type openUrl. The init methods use this same route with sdkOpenTerm true
        // to show the terms page.
        Bundle urlBundle = PnFragmentParamsHelper.getOpenUrlParams(url, options);
        intent.putExtra("bundle", urlBundle);
        activity.startActivity(intent);
    }

    /**
     * Querying the distinct_id
     */
    public static String getDistinctID() {
        // Prefers the uid from PnJwtUtil and falls back to PnUtils.getGuid when that uid is empty.
        String guid = PnJwtUtil.parseJwt("").getUid();
        if (TextUtils.isEmpty(guid)) {
            PnLog.d_out(TAG, "getDistinctID() parseJwt no have guid，Obtain from self");
            guid = PnUtils.getGuid();
        }
        PnLog.d_out(TAG, "getDistinctID()," + "guid: " + guid);
        return guid;
    }


    /**
     * SDK 本地消息推送接口
     *
     * @param id               推送任务ID
     * @param delayTimeSeconds 延迟推送的秒数
     * @param title            标题
     * @param content          内容
     * @param options          扩展参数
     */
    public static void setNotification(String id, long delayTimeSeconds, String title
            , String content, Map options) {
        PnLog.d_out(TAG, String.format(Locale.CHINA, "setNotification(%s,%s,%s,%s,%s)",
                id, delayTimeSeconds, title, content, options));
        // Seconds are converted to milliseconds for WorkManagerHelper: 90 becomes 90000.
        WorkManagerHelper.workEnqueue(id, delayTimeSeconds * 1000, title, content, options);
    }

    /**
     * SDK 本地消息推送接口
     *
     * @param id          推送任务ID
     * @param pushDate    推送时间
     * @param title       标题
     * @param content     内容
     * @param jumpOptions 扩展参数
     */
    public static void setNotification(String id, Date pushDate, String title, String content
            , Map jumpOptions) {
        PnLog.d_out(TAG, String.format(Locale.CHINA, "setNotification(%s,%s,%s,%s,%s)",
                id, pushDate, title, content, jumpOptions));
        // The Date is passed through unchanged; only the delay overload converts units.
        WorkManagerHelper.workEnqueue(id, pushDate, title, content, jumpOptions);
    }

    /**
     * delete Scheduled push Notifications
     *
     * @param ids ids
     */
    public static void deleteNotifications(List<String> ids) {
        PnLog.d_out(TAG, "deleteNotifications(notificationIds)");
        // The id list goes to WorkManagerHelper.deleteWork as given.
        WorkManagerHelper.deleteWork(ids);
    }

    /**
     * 查询指定商品
     *
     * @param activity                    application context
     * @param skus                        商品
     * @param iSkuDetailsResponseListener 回调
     */
    @Deprecated
    public static void queryWithProducts(final Activity activity, final List<String> skus, final ISkuDetailsResponseListener iSkuDetailsResponseListener) {
        // Deprecated: logs an error first but still runs the full query.
        PnLog.e_out(TAG, "该查询方法已经弃用，请参考文档更换调用接口");
        if (activity == null) {
            throw new NullPointerException("queryWithProducts(...) , activity does not allow null");
        }
        // A null list is answered at once with an empty list, not null, before any store work.
        if (skus == null) {
            PnLog.e_out(TAG, "查询充值项价格时，传入的skuList为null，回调方法返回null。");
            iSkuDetailsResponseListener.onSkuDetailsResponse(new ArrayList<>());
            return;
        }
        PnLog.d_out(TAG, String.format(Locale.CHINA, "queryWithProducts(%s, %s)", activity.toString(), skus));
        if (skus.size() > 0) {
            for (String sku : skus) {
                PnLog.d_out(TAG, "sku: " + sku);
            }
        }

        // HarmonyOS devices query through HuaweiIAPHelper with the caller's listener. Other
        // devices use a BillingManager created for this one query.
        if (HuaweiHelper.isHarmonyOS()) {
            HuaweiIAPHelper.getInstance().queryWithProductsByIds(activity, skus, iSkuDetailsResponseListener);
        } else {
            try {
                // One BillingManager per query, with null as its second argument. Its connection
                // is ended inside the callback after the result is passed on.
                final BillingManager mBillingManager = new BillingManager(activity, null);
                mBillingManager.queryWithProductIds(skus, new ISkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(List<SkuDetails> skuDetailslist) {
                        PnLog.d_out(TAG, "queryWithProductIds()--> onSkuDetailsResponse()");
                        // A null result is replaced with an empty list, so this path never hands
                        // null to the caller.
                        List<SkuDetails> skuDetailsList = null;
                        if (skuDetailslist != null) {
                            skuDetailsList = skuDetailslist;
                        } else {
                            skuDetailsList = new ArrayList<>();
                        }
                        iSkuDetailsResponseListener.onSkuDetailsResponse(skuDetailsList);
                        mBillingManager.billingClientEndConnection();
                    }
                });
            } catch (NoClassDefFoundError e) {
                // NoClassDefFoundError means the billing library classes could not be loaded; the
                // caller still gets an empty list.
                iSkuDetailsResponseListener.onSkuDetailsResponse(new ArrayList<>());
                PnLog.e_out(TAG, "查询产品项，BillingManager init error.");
                e.printStackTrace();
            }
        }
    }

    /**
     * 查询指定商品
     *
     * @param activity                        application context
     * @param productIds                      商品
     * @param iProductDetailsResponseListener 回调
     */
    public static void queryWithProducts(final Activity activity, final List<String> productIds
            , final IProductDetailsResponseListener iProductDetailsResponseListener) {
        if (activity == null) {
            throw new NullPointerException("queryWithProducts(...) , activity does not allow null");
        }
        if (productIds == null) {
            PnLog.e_out(TAG, "查询充值项价格时，传入的skuList为null，回调方法返回null。");
            // Null ids are answered with an empty list at once, like the deprecated overload.
            iProductDetailsResponseListener.onPnProductDetailsResponse(new ArrayList<>());
            return;
        }
        PnLog.d_out(TAG, String.format(Locale.CHINA, "queryWithProducts(%s, %s)", activity.toString(), productIds));
        if (productIds.size() > 0) {
            for (String productId : productIds) {
                PnLog.d_out(TAG, "sku: " + productId);
            }
        }

        // Same store split as the SkuDetails overload, but results are ProductDetails delivered
        // through onPnProductDetailsResponse.
        if (HuaweiHelper.isHarmonyOS()) {
            HuaweiIAPHelper.getInstance().queryWithProductsByIds(activity, productIds, iProductDetailsResponseListener);
        } else {
            try {
                final BillingManager mBillingManager = new BillingManager(activity, null);
                mBillingManager.queryWithProductIds(productIds, new IProductDetailsResponseListener() {
                    @Override
                    public void onPnProductDetailsResponse(List<ProductDetails> productDetailsList) {
                        if (productDetailsList != null)
                            PnLog.d_out(TAG, "查询充值项结束，size：" + productDetailsList.size());
                        else {
                            PnLog.d_out(TAG, "查询充值项结束,没有查询到结果。");
                            // The null result is swapped for an empty list before the callback, so
                            // callers never receive null here.
                            productDetailsList = new ArrayList<>();
                        }
                        iProductDetailsResponseListener.onPnProductDetailsResponse(productDetailsList);
                        // Ended only after the caller's callback returns, so that callback runs
                        // while the connection is still open.
                        mBillingManager.billingClientEndConnection();
                    }
                });
            } catch (NoClassDefFoundError e) {
                iProductDetailsResponseListener.onPnProductDetailsResponse(new ArrayList<>());
                PnLog.e_out(TAG, "查询产品项，BillingManager init error.");
                e.printStackTrace();
            }
        }
    }


    /**
     * 查询是否存在已购买的一个订阅项，如果存在返回该订阅项的，不存在返回 null，包含其他异常返回 null
     *
     * @param activity                 application context
     * @param subscriptionId           订阅项
     * @param iSpeificPurchaseListener 回调
     */
    public static void querySubscription(final Activity activity, final String subscriptionId, final ISpeificPurchaseListener iSpeificPurchaseListener) {
        if (activity == null) {
            throw new NullPointerException("querySubscription(...) , activity does not allow null");
        }
        PnLog.d_out(TAG, String.format(Locale.CHINA, "querySubscription(%s, %s , listener)", activity.toString(), subscriptionId));
        // HarmonyOS fetches every owned subscription and searches for the id locally. Other
        // devices ask BillingManager for that one subscription.
        if (HuaweiHelper.isHarmonyOS()) {
            HuaweiIAPHelper.getInstance().obtainOwnedSubscriptionPurchases(activity, new HuaweiIAPHelper.InAppPurchaseDataListener() {
                @Override
                public void onResultListener(List<InAppPurchaseDataMy> inAppPurchaseDataList) {
                    // Each path below calls the listener exactly once. It gets null for an empty
                    // list, an unmatched id, an invalid subscription or a failed conversion, and
                    // the converted Purchase only for a valid match.
                    if (inAppPurchaseDataList == null || inAppPurchaseDataList.size() == 0) {
                        PnLog.w_out(TAG, "没有查询到已购买的订阅项");
                        iSpeificPurchaseListener.onPurchaseResponse(null);
                        return;
                    }
                    boolean isExists = false;
                    // Stops at the first entry whose product id equals subscriptionId;
                    // TextUtils.equals also counts two nulls as equal.
                    for (InAppPurchaseData inAppPurchaseData : inAppPurchaseDataList) {
                        if (TextUtils.equals(subscriptionId, inAppPurchaseData.getProductId())) {
                            PnLog.d_out(TAG, "查询到此订阅项已经购买：" + subscriptionId);
                            isExists = true;
                            // isSubValid decides the answer: an owned but invalid subscription
                            // yields null, the same as one never bought.
                            if (inAppPurchaseData.isSubValid()) {
                                // HuaweiToGoogleHelper converts the entry into a billing Purchase,
                                // so both store paths hand back the same type.
                                Purchase purchase = HuaweiToGoogleHelper.convertInAppPurchaseDataToPurchase(inAppPurchaseData);
                                if (purchase != null) {
                                    PnLog.d_out(TAG, "查询到此订阅项在服务期，返回数据误。");
                                    iSpeificPurchaseListener.onPurchaseResponse(purchase);
                                } else {
                                    PnLog.e_out(TAG, "类的转换发生错误。");
                                    iSpeificPurchaseListener.onPurchaseResponse(null);
                                }

                            } else {
                                PnLog.w_out(TAG, "查询的订阅项不处于服务状态");
                                iSpeificPurchaseListener.onPurchaseResponse(null);
                            }
                            break;
                        }
                    }
                    // Reached with isExists false only when no entry matched, because every match
                    // answers and breaks out.
                    if (!isExists) {
                        PnLog.w_out(TAG, "没有查询到订阅项：" + subscriptionId);
                        iSpeificPurchaseListener.onPurchaseResponse(null);
                    }
                }
            });
        } else {
            try {
                final BillingManager mBillingManager = new BillingManager(activity, null);
                mBillingManager.querySubscription(subscriptionId, new ISpeificPurchaseListener() {
                    @Override
                    public void onPurchaseResponse(Purchase result) {
                        PnLog.d_out(TAG, "查询指定订阅，回调...");
                        // The result, null included, is forwarded as is before the connection is
                        // ended.
                        iSpeificPurchaseListener.onPurchaseResponse(result);
                        mBillingManager.billingClientEndConnection();
                    }
                });
            } catch (NoClassDefFoundError e) {
                // When the billing classes are unavailable the caller gets null, the same as no
                // subscription.
                iSpeificPurchaseListener.onPurchaseResponse(null);
                PnLog.e_out(TAG, "查询指定订阅时，发生错误：");
                e.printStackTrace();
            }
        }
    }

    /**
     * 查询已购买的有效的订阅项
     *
     * @param activity                  application context
     * @param iPurchaseResponseListener 回调
     */
    public static void querySubscriptions(final Activity activity, final IPurchaseResponseListener iPurchaseResponseListener) {
        if (activity == null) {
            throw new NullPointerException("querySubscriptions(...) , activity does not allow null");
        }
        PnLog.d_out(TAG, "querySubscriptions(activity , listener)");
        if (HuaweiHelper.isHarmonyOS()) {
            HuaweiIAPHelper.getInstance().obtainOwnedSubscriptionPurchases(activity, new HuaweiIAPHelper.InAppPurchaseDataListener() {
                @Override
                public void onResultListener(List<InAppPurchaseDataMy> inAppPurchaseDataList) {
                    // A null or empty list is answered with a new empty list rather than null.
                    if (inAppPurchaseDataList == null || inAppPurchaseDataList.size() == 0) {
                        PnLog.w_out(TAG, "没有查询到已购买的订阅项");
                        iPurchaseResponseListener.onPurchaseResponse(new ArrayList<Purchase>());
                        return;
                    }
                    List<Purchase> res = new ArrayList<>();
                    for (InAppPurchaseData inAppPurchaseData : inAppPurchaseDataList) {
                        PnLog.d_out(TAG, "查询到的订阅项：" + inAppPurchaseData.getProductId() + "  是否处于服务状态：" + inAppPurchaseData.isSubValid());
                        // Only entries with isSubValid are converted. Entries whose conversion
                        // returns null are logged and left out, so the list can be shorter than
                        // the number of valid entries.
                        if (inAppPurchaseData.isSubValid()) {//未过期
                            Purchase purchase = HuaweiToGoogleHelper.convertInAppPurchaseDataToPurchase(inAppPurchaseData);
                            if (purchase != null) {
                                res.add(purchase);
                            } else {
                                PnLog.e_out(TAG, "类的转换发生错误: " + inAppPurchaseData.getProductId());
                            }
                        }
                    }
                    // Both branches hand over a non-null list. With three valid entries and one
                    // failed conversion, a list of size 2 is delivered.
                    if (res.size() > 0) {
                        PnLog.d_out(TAG, "获取到订阅项，size： " + res.size());
                        iPurchaseResponseListener.onPurchaseResponse(res);
                    } else {
                        PnLog.d_out(TAG, "获取到订阅项，size：0");
                        iPurchaseResponseListener.onPurchaseResponse(new ArrayList<Purchase>());
                    }
                }
            });
        } else {
            try {
                final BillingManager mBillingManager = new BillingManager(activity, null);
                mBillingManager.querySubscriptions(new IPurchaseResponseListener() {
                    @Override
                    public void onPurchaseResponse(List<Purchase> purchases) {
                        PnLog.d_out(TAG, "查询有效订阅项结束，回调...");
                        // A null list from BillingManager becomes an empty list before the
                        // connection is ended.
                        iPurchaseResponseListener.onPurchaseResponse((purchases == null ? new ArrayList<Purchase>() : purchases));
                        mBillingManager.billingClientEndConnection();
                    }
                });
            } catch (NoClassDefFoundError e) {
                // Billing classes could not be loaded, so the caller gets an empty list.
                iPurchaseResponseListener.onPurchaseResponse(new ArrayList<Purchase>());
                PnLog.e_out(TAG, "查询有效订阅项时，发生错误：");
                e.printStackTrace();
            }
        }
    }

    /**
     * 查询未完成的交易并补单
     *
     * @param activity application context
     */
    public static void queryPendingTransaction(Activity activity) {
        if (activity == null) {
            throw new NullPointerException("queryPendingTransaction(activity) , activity does not allow null");
        }
        PnLog.d_out(TAG, "queryPendingTransaction(" + activity.toString() + ")");
        // testExchange runs first, so the broadcast for a cached product id goes out before
        // Api.onRePurchases starts.
        testExchange();
        Api.onRePurchases(activity);
    }

    /**
     * 如果本地缓存了待处理的商品ID，发送请求支付广播，并清除该缓存
     */
    private static void testExchange() {
        PnLog.d_out(TAG, "testExchange()");
        try {
            // The PnSP key that holds a cached product id. An empty value, including the default
            // used when the key is absent, means there is nothing to send.
            String productidFlag = "privateProductIdFlag";
            String productid = (String) PnSP.get(productidFlag, "");
            PnLog.d_out(TAG, "productid: " + productid);
            // 发送广播给CP接收
            if (!TextUtils.isEmpty(productid)) {
                // Sends ACTION_REQUEST_PAYMENT with the productid extra; setPackage limits
                // delivery to receivers in this app's own package.
                Intent intent = new Intent(ACTION_REQUEST_PAYMENT);
                intent.putExtra("productid", productid);
                intent.setPackage(PnApplication.mPnApplication.getPackageName());
                // The key is removed after sending, so a later queryPendingTransaction does not
                // repeat the broadcast for the same id. Any Throwable, such as
                // PnApplication.mPnApplication not being set yet, is caught and only printed.
                PnApplication.mPnApplication.sendBroadcast(intent);
                // 清除临时缓存项
                PnSP.remove(productidFlag);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * 展示AppLovin广告，extraMap中debug不为false时打开debug页面
     *
     * @param activity
     */
    public static void showAdWithExtra(Activity activity, Map extraMap) {
        if (activity == null) {
            throw new NullPointerException("showAdWithExtra(activity , extraMap) , activity does not allow null");
        }
        PnLog.d_out(TAG, String.format(Locale.CHINA, "showAdWithExtra(%s , %s)", activity.toString(), extraMap));
        // The key comes from a string resource looked up by name through PnHelper.getIdentifier.
        // An empty value stops here and no ad is shown.
        String appLovinKey = PnApplication.mPnApplication.getString(PnHelper.getIdentifier("pn_applovin_sdk_key", "string"));
        if (TextUtils.isEmpty(appLovinKey)) {
            PnLog.e(TAG, "appLovinKey缺少配置，不显示广播！");
            return;
        }
        //当extraMap不为空，中含有 debug 对象时
        if (extraMap != null && extraMap.containsKey("debug")) {
            try {
                // Any debug value other than the text false opens the debug screen instead of an
                // ad. Boolean false and "false" show the ad, while true, "yes" or a null value
                // (String.valueOf gives "null") open debug.
                if (!TextUtils.equals(String.valueOf(extraMap.get("debug")), "false")) {
                    PnLog.d_out(TAG, "AppLovin打开debug页面");
                    AppLovinHelper.getInstance(activity).showDebugAd(activity);
                    // Returns so no ad follows the debug screen. If showDebugAd throws, the catch
                    // falls through and showAd runs instead.
                    return;
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        try {//展示广告
            // showAd failures are caught and printed; the caller gets no error.
            AppLovinHelper.getInstance(activity).showAd();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * 账号追踪接口
     *
     * @param accountID 追踪的账号ID
     * @param data      自定义参数，会与openid一起传给track_account.html
     */
    public static void trackAccount(String accountID, Map data) {
        PnLog.d_out(TAG, String.format(Locale.CHINA, "trackAccount(%s, %s)", accountID, data));
        // The WebView is created inside the Runnable given to JsUtils.executeMain, with the
        // Application context rather than an Activity, and is not added to any view.
        JsUtils.executeMain(new Runnable() {
            @Override
            public void run() {
                PnLog.d(TAG, "执行track_account.html");
                final PnWebView pnWebView = new PnWebView(PnApplication.mPnApplication) {
                    @Override
                    public void onPageData() {
                        String parameters = "";
                        JSONObject jsonObject = new JSONObject();
                        if (data != null) {
                            jsonObject = new JSONObject(data);
                        }
                        try {
                            // openid is put after data is copied, so a caller key named openid is
                            // replaced by accountID. With data null the JSON holds only openid.
                            jsonObject.put("openid", accountID);
                            parameters = jsonObject.toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        PnLog.d(TAG, "track_account.html参数:" + parameters);
                        // Hands the JSON text to PnWebView. If put threw, the empty string is sent
                        // instead.
                        setPageData(parameters);
                    }
                };
                // JsApi is exposed to the page's JavaScript under the name PnSDKNative, with null
                // as its second argument.
                pnWebView.addJavascriptInterface(new JsApi(pnWebView, null), "PnSDKNative");
                pnWebView.loadUrl("file:///android_asset/pnsdk/ui/assets/html/pages/track_account.html");
            }
        });
    }

    /**
     * 交易追踪接口，当用户支付成功后，调用此接口，告诉SDK进行transaction追踪
     *
     * @param productIdentifier 产品ID
     * @param transactionID     交易ID
     * @param price             价格
     * @param currency          币种
     */
    public static void trackTransaction(Activity activity, String productIdentifier,
                                        String transactionID, float price, String currency) {
        // The five-argument form checks sign-in here and again in the six-argument form it
        // delegates to, passing null data.
        if (!Api.isSigned()) {
            PnLog.w_out(TAG, "trackTransaction()：用户没登录，return.");
            return;
        }
        PnLog.d_out(TAG, "trackTransaction()，不使用扩展参数");
        trackTransaction(activity, productIdentifier, transactionID, price, currency, null);
    }

    /**
     * 交易追踪接口，当用户支付成功后，调用此接口，告诉SDK进行transaction追踪
     *
     * @param productIdentifier 产品ID
     * @param transactionID     交易ID
     * @param price             价格
     * @param currency          币种
     * @param data              用户自定义参数，会与交易信息一起传给track_transaction.html
     */
    public static void trackTransaction(final Activity activity, final String productIdentifier,
                                        final String transactionID, final float price,
                                        final String currency, final Map data) {
        // A signed-out user returns before both the DataHelper report and the page load.
        if (!Api.isSigned()) {
            PnLog.w_out(TAG, "trackTransaction()：用户没登录，return.");
            return;
        }
        PnLog.d_out(TAG, String.format(Locale.CHINA, "trackTransaction(%s,%s, %s, %s, %s, %s)",
                activity.toString(), productIdentifier, transactionID, price, currency, data));
        // Reports the payment to DataHelper first, with the store label huawei on HarmonyOS and
        // google otherwise; price, order id and currency go in as given.
        DataHelper.paymentSuccess(activity, productIdentifier, price, transactionID, currency, HuaweiHelper.isHarmonyOS() ? "huawei" : "google");
        JsUtils.executeMain(new Runnable() {
            @Override
            public void run() {
                PnLog.d(TAG, "执行track_transaction.html");
                final PnWebView pnWebView = new PnWebView(PnApplication.mPnApplication) {
                    @Override
                    public void onPageData() {
                        String parameters = "";
                        JSONObject jsonObject = new JSONObject();
                        if (data != null) {
                            jsonObject = new JSONObject(data);
                        }
                        try {
                            // Transaction fields are put after data is copied, so orderid,
                            // product, currency or price keys in data are overwritten. The float
                            // price is widened to double, so 4.99f appears as 4.989999771118164.
                            jsonObject.put("orderid", transactionID);
                            jsonObject.put("product", productIdentifier);
                            jsonObject.put("currency", currency);
                            jsonObject.put("price", price);
                            parameters = jsonObject.toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        PnLog.d(TAG, "track_transaction.html参数:" + parameters);
                        setPageData(parameters);
                    }
                };
                // Same bridge setup as trackAccount, so the page can call back through PnSDKNative
                // before loading starts.
                pnWebView.addJavascriptInterface(new JsApi(pnWebView, null), "PnSDKNative");
                pnWebView.loadUrl("file:///android_asset/pnsdk/ui/assets/html/pages/track_transaction.html");
            }
        });
    }

    /**
     * 回调监听
     */
    public interface PnScanQRListener {

        /**
         * 扫描完成后回调，处理QR码数据
         *
         * @param data
         */
        void onScanComplete(String data);
    }

}
