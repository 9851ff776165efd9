/*
 * Connects a game SDK to several third-party analytics and attribution libraries. It starts each
 * library from configuration values, then sends each sign-in, level, payment and custom event to
 * every library that was started. initThird (overseas) or initThirdForCN runs first. Each init
 * helper sets a static has-flag only when its config key is non-empty, and the tracking methods
 * check those flags before calling AppsFlyer, EvsaNor, Toutiao or TikTok. Firebase is gated
 * instead by the cached mFirebaseAnalytics instance, which is created lazily outside mainland
 * builds. Both init entry points report completion to the caller's listener from the device ID
 * callback.
 */
package com.pn.sdk.thirdHelper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.appsflyer.AppsFlyerConsent;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.bytedance.ads.convert.BDConvert;
import com.bytedance.applog.AppLog;
import com.bytedance.applog.ILogger;
import com.bytedance.applog.InitConfig;
import com.bytedance.applog.game.GameReportHelper;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.huawei.agconnect.crash.AGConnectCrash;
import com.pn.sdk.PnSDK;
import com.pn.sdk.ali.cloud.AliCloudHelper;
import com.pn.sdk.api.Api;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.bean.PnAccountInfo;
import com.pn.sdk.huawei.HuaweiHelper;
import com.pn.sdk.netease.NeteaseQuicklogin;
import com.pn.sdk.permissions.IRequestPermissionsListener;
import com.pn.sdk.utils.IDeviceIdListener;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnJwtUtil;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnUtils;
import com.evsanor.sdk.EvsaNor;
import com.tiktok.TikTokBusinessSdk;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds only static state, so the flags and the Firebase instance are shared by every caller in
 * the process and keep whatever the last init call set.
 */
public class DataHelper {

    private static final String TAG = "PnSDK DataHelper";

    /**
     * Set by initEvsaNor and read before every EvsaNor call below. It stays false until an init
     * entry point runs, so tracking calls made earlier skip EvsaNor.
     */
    private static boolean hasEvsaNor = false;
    /**
     * True only when the "appflyer" dev key is non-empty. getAppsFlyerUID and getAppsflyerVer
     * return "" while it is false.
     */
    private static boolean hasAppflyer = false;
    /**
     * Read before every Toutiao call below, each of which is wrapped in try/catch; initToutiao
     * decides when it turns true.
     */
    private static boolean hasToutiao = false;
    /**
     * Set by initTikTok, which initThird runs through the UI thread, so it may still be false for
     * calls made right after initThird returns.
     */
    private static boolean hasTikTok = false;

    /**
     * Created in initThird outside mainland builds, or on first use by firebaseAnalyticsLogEvent.
     * In a mainland build it stays null and Firebase events are dropped.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Overseas start-up. It starts AppsFlyer and EvsaNor synchronously, hands TikTok to the UI
     * thread and sets Firebase consent outside mainland builds. It reports completion only when
     * the device ID callback fires; the TikTok task is not waited for.
     */
    public static void initThird(Activity activity, IThirdInitListener listener) {
        initAppFlyer();

        String channel = PnUtils.getChannel();
        initEvsaNor(channel);

        FacebookHelper.getInstance().getVersion();

        // TikTok在UI线程初始化
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // runOnUiThread runs this at once when initThird is already on the UI thread and
                // otherwise queues it, so TikTok may start after initThird has returned.
                initTikTok();
            }
        });

        // Firebase is set up only here and only outside mainland builds; initThirdForCN never
        // creates it.
        if (!PnUtils.isCN()) {
            try {
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(PnApplication.mPnApplication);

                // Every consent type this code knows is granted unconditionally. The
                // values().length check below guards the two newer ad-related types.
                Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consentMap = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
                consentMap.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
                consentMap.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
                PnLog.d(TAG, "FirebaseAnalytics.ConsentType.values().length:" + FirebaseAnalytics.ConsentType.values().length);
                // More than two ConsentType constants is taken as the sign that AD_USER_DATA and
                // AD_PERSONALIZATION exist. Otherwise only the two basic types are sent and a
                // version warning is logged.
                if (FirebaseAnalytics.ConsentType.values().length > 2) {
                    consentMap.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, FirebaseAnalytics.ConsentStatus.GRANTED);
                    consentMap.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, FirebaseAnalytics.ConsentStatus.GRANTED);
                } else {
                    PnLog.e(TAG, "注意:隐私意见征求firebase-analytics的版本过低，和SDK不匹配，请升级firebase-analytics版本！");
                }

                PnLog.w(TAG, "FirebaseAnalytics setConsent(" + consentMap + ")");
                mFirebaseAnalytics.setConsent(consentMap);
            } catch (Throwable e) {
                PnLog.e(TAG, "initThird发生异常,会导致debugView异常！");
                e.printStackTrace();
                try {
                    Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consentMap = new EnumMap<>(FirebaseAnalytics.ConsentType.class);

                    consentMap.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
                    consentMap.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
                    mFirebaseAnalytics.setConsent(consentMap);
                } catch (Throwable eee) {
                    PnLog.e(TAG, "initThird发生异常:");
                    eee.printStackTrace();
                }
            }
        }

        // Completion is tied to this callback rather than to the method returning, so callers must
        // wait for onComplete before relying on the device ID.
        PnUtils.initDeviceId(PnApplication.mPnApplication, new IDeviceIdListener() {
            @Override
            public void onDeviceId(String deviceid) {
                PnLog.d(TAG, "onDeviceId: " + deviceid);
                listener.onComplete();
            }
        });
    }

    /**
     * Mainland start-up. It runs the same AppsFlyer, EvsaNor and device ID steps as initThird,
     * plus push registration, number-login prefetch, Toutiao behind the phone-state permission
     * flow, and the update check. It starts neither TikTok nor Firebase.
     */
    public static void initThirdForCN(Activity activity, IThirdInitListener listener) {
        PnLog.d(TAG, "initThirdForCN");

        initAppFlyer();

        String channel = PnUtils.getChannel();
        initEvsaNor(channel);

        AliCloudHelper.registerPush();

        // 检测运营商参数，用于号码登录
        prefetchMobileNumber(PnApplication.mPnApplication);

        // Toutiao may start only after the permission request completes, so hasToutiao can still
        // be false when the device ID callback reports completion.
        initToutiaoWhithPermission(activity);

        TapHelper.initTapUpdate(activity);

        PnUtils.initDeviceId(PnApplication.mPnApplication, new IDeviceIdListener() {
            @Override
            public void onDeviceId(String deviceid) {
                PnLog.d(TAG, "onDeviceId: " + deviceid);
                listener.onComplete();
            }
        });
    }

    /**
     * Starts EvsaNor only when canInitEvsaNor finds an ID. Otherwise it clears hasEvsaNor, so
     * every later EvsaNor call in this class is skipped.
     */
    private static void initEvsaNor(String channel) {
        PnLog.d(TAG, "initEvsanor channel: " + channel);
        if (canInitEvsaNor()) // 这里只有可以初始化TapDB才能去调用TapDB相关的方法。
        {
            PnLog.d(TAG, "存在TapDB配置，初始化TapDB...");

            // Applied before TapDBinit and only when evsanor_host is non-empty.
            String evsanorDomain = PnConfigParameterUtil.getConfig("evsanor_host");
            if (!TextUtils.isEmpty(evsanorDomain)) {
                PnLog.d(TAG, "TapDB.setHost(" + evsanorDomain + ")");
                EvsaNor.setHost(evsanorDomain);
            }

            // canInitEvsaNor has just confirmed that one of the two IDs is set, so with unchanged
            // config TapDBinit takes one of its init branches.
            hasEvsaNor = true;

            // EvsaNor logging follows PnLog.DEBUG and is set before init runs.
            EvsaNor.enableLog(PnLog.DEBUG);

            TapDBinit(channel);

            PnLog.d(TAG, "TapDB.init结束");

            PnLog.d_out_thirddata("初始化TapDB，成功！");

            // The OAID certificate is passed only after init and only when configured. The log
            // prints it through PnUtils.replaceStar rather than raw.
            String oaidCert = PnConfigParameterUtil.getConfig("oaid_cert");
            if (!TextUtils.isEmpty(oaidCert)) {
                PnLog.d(TAG, "TapDB.setOAIDCert(" + PnUtils.replaceStar(oaidCert) + ")");
                EvsaNor.setOAIDCert(oaidCert);
            }

        } else {
            PnLog.e(TAG, "不存在TapDB配置");
            hasEvsaNor = false;
        }
    }

    /**
     * Chooses between the two EvsaNor init overloads from config. With neither ID set it only logs
     * an error, which initEvsaNor prevents by checking canInitEvsaNor first.
     */
    private static void TapDBinit(String channel) {
        PnLog.d(TAG, "TapDB.init开始...");

        String evsanorAppId = PnConfigParameterUtil.getConfig("evsanor");
        String evsanorClientId = PnConfigParameterUtil.getConfig("evsanor_client_id");

        // "evsanor" takes precedence, and evsanor_client_id is used only when "evsanor" is empty.
        if (!TextUtils.isEmpty(evsanorAppId)) {
            PnLog.d(TAG, "存在tapdb配置，TapDB.init(" + PnUtils.replaceStar(evsanorAppId) + ", " + channel + ", null)");
            EvsaNor.init(PnApplication.mPnApplication, evsanorAppId, channel, null);
        } else if (!TextUtils.isEmpty(evsanorClientId)) {
            // The region match ignores case because of toLowerCase. For example, tap_region "CN"
            // or "cn" gives isCN true, while "us" or a missing value leaves it false for the
            // six-argument init.
            String tapRegion = PnConfigParameterUtil.getConfig("tap_region");
            boolean isCN = false;
            if (!TextUtils.isEmpty(tapRegion)) {
                isCN = TextUtils.equals(tapRegion.toLowerCase(), "cn");
            }

            PnLog.d(TAG, "存在tapdb_client_id配置，TapDB.init(" + PnUtils.replaceStar(evsanorClientId) + ", " + channel + ", null, " + isCN + ", null)");
            EvsaNor.init(PnApplication.mPnApplication, evsanorClientId, channel, "", isCN, null);
        } else {
            PnLog.e(TAG, "看到这个日志，就要检查代码了!!!");
        }
    }

    /**
     * Config-only check with no side effects. initEvsaNor uses it to decide whether to start
     * EvsaNor, and it can be called before any init has run.
     */
    public static boolean canInitEvsaNor() {
        String evsanorAppId = PnConfigParameterUtil.getConfig("evsanor");
        String evsanorClientId = PnConfigParameterUtil.getConfig("evsanor_client_id");

        // True when at least one of "evsanor" and "evsanor_client_id" is non-empty.
        return !(TextUtils.isEmpty(evsanorAppId) && TextUtils.isEmpty(evsanorClientId));
    }

    /**
     * Starts AppsFlyer in this order: consent, init, start, optional debug log, then GUID-based
     * additional data. An empty dev key leaves hasAppflyer false and returns before any AppsFlyer
     * call.
     */
    private static void initAppFlyer() {
        PnLog.d(TAG, "初始AppsFlyer...");

        final String appflyerDevKey = PnConfigParameterUtil.getConfig("appflyer");
        if (TextUtils.isEmpty(appflyerDevKey)) {
            PnLog.e(TAG, "没有配置AppFlyer!");
            hasAppflyer = false;
            return;
        }

        hasAppflyer = true;

        PnLog.d(TAG, "appflyerDevKey: " + PnUtils.replaceStar(appflyerDevKey));

        PnLog.d_out_thirddata("初始AppsFlyer，" + PnUtils.replaceStar(appflyerDevKey));

        // These callbacks only log what AppsFlyer reports; no state in this class depends on them.
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {

            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                for (String attrName : conversionData.keySet())
                    PnLog.d(TAG, "AppFlyer,attribute: " + attrName + " = " + conversionData.get(attrName));

                PnLog.d_out_thirddata("初始AppsFlyer，成功！");
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                PnLog.e(TAG, "AppFlyer,error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
                for (String attrName : attributionData.keySet())
                    PnLog.d(TAG, "AppFlyer,attribute: " + attrName + " = " + attributionData.get(attrName));
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                PnLog.e(TAG, "AppFlyer,error onAttributionFailure : " + errorMessage);
            }
        };

        // Consent is set before init and start and grants both data usage and ad personalization.
        // Only NoClassDefFoundError is caught, which is what the runtime throws when
        // AppsFlyerConsent is absent, so an AppsFlyer library without that class still gets
        // initialized below.
        try{
            boolean hasConsentForDataUsage = true;
            boolean hasConsentForAdsPersonalization = true;
            AppsFlyerConsent gdprUserConsent = AppsFlyerConsent.forGDPRUser(hasConsentForDataUsage, hasConsentForAdsPersonalization);
            AppsFlyerLib.getInstance().setConsentData(gdprUserConsent);
        } catch (NoClassDefFoundError e) {
            PnLog.e(TAG, "initAppFlyer合规同意书发生异常:");
            e.printStackTrace();
        }


        // init receives the application context and start receives the application object. Both
        // come from PnApplication.mPnApplication, which must already be set.
        AppsFlyerLib.getInstance().init(appflyerDevKey, conversionListener, PnApplication.mPnApplication.getApplicationContext());
        AppsFlyerLib.getInstance().start(PnApplication.mPnApplication);

        if ( PnUtils.isPrivateTrackLog() ) {
            PnLog.d(TAG, "AppsFlyerLib setDebugLog true");
            AppsFlyerLib.getInstance().setDebugLog(true);
        }

        // Dashes are removed before the GUID is sent; for example "ab12-cd34" becomes "ab12cd34".
        // An empty GUID sends no additional data here, and didSignIn sets the map again later.
        String guid = PnUtils.getGuid();
        if ( ! TextUtils.isEmpty(guid) ) {
            guid = guid.replaceAll("-", "");
            PnLog.d(TAG, "guid: " + guid);
            HashMap<String, Object> CustomDataMap = new HashMap<>();
            CustomDataMap.put("ta_distinct_id", guid);
            AppsFlyerLib.getInstance().setAdditionalData(CustomDataMap);  //额外数据传递给 AppsFlyer (可选)
        }
    }

    /**
     * Reads the app ID and the channel from config and starts BDConvert and AppLog. A missing
     * channel is logged and skips init, and any throwable from init is caught and logged.
     */
    private static void initToutiao(Activity activity) {
        String toutiaoAppid = PnConfigParameterUtil.getConfig("toutiao_appid");
        if (!TextUtils.isEmpty(toutiaoAppid)) {

            // The flag turns true here, before the channel check. It is therefore true even when
            // the init below is skipped or throws.
            hasToutiao = true;

            String toutiaoChannel = PnConfigParameterUtil.getConfig("channel");
            if (TextUtils.isEmpty(toutiaoChannel)) {
                PnLog.e(TAG, "头条缺少渠道信息！");
            } else {
                try {
                    // 初始化头条火山引擎
                    PnLog.d(TAG, "初始化头条");
                    InitConfig config = new InitConfig(toutiaoAppid, toutiaoChannel);
                    config.setUriConfig(0);
                    config.setImeiEnable(false);
                    config.setAutoTrackEnabled(true);
                    config.setEnablePlay(true);
                    // These static AppLog settings, and the BDConvert binding to
                    // AppLog.getInstance(), are all applied before AppLog.init is called.
                    AppLog.setEncryptAndCompress(true);

                    // The logger forwards only non-empty AppLog messages to PnLog, and only when
                    // private track logging is on; otherwise AppLog logging is turned off.
                    if ( PnUtils.isPrivateTrackLog() ) {
                        config.setLogEnable(true);
                        config.setLogger(new ILogger() {
                            @Override
                            public void log(String msg, Throwable th) {
                                if (!TextUtils.isEmpty(msg))
                                    PnLog.d(TAG, "applog: " + msg);
                            }
                        });
                    } else {
                        config.setLogEnable(false);
                    }

                    BDConvert.getInstance().init(PnApplication.mPnApplication, AppLog.getInstance());

                    AppLog.init(PnApplication.mPnApplication, config, activity);

                    PnLog.d(TAG, "初始化头条结束");

                    PnLog.d_out_thirddata("初始化头条，成功！");
                } catch ( Throwable throwable ) {
                    PnLog.e(TAG, "初始化头条，失败！");

                    throwable.printStackTrace();
                }
            }
        } else {
            PnLog.e(TAG, "不存在toutiao_appid配置");
            hasToutiao = false;
        }
    }

    /**
     * Starts TikTok when "tiktok_appid" is set. The package name is used as the app ID, the
     * configured value as the TikTok app ID, and automatic in-app purchase tracking is enabled.
     */
    private static void initTikTok() {
        // 初始化TikTok
        String tiktokAppid = PnConfigParameterUtil.getConfig("tiktok_appid");
        if (!TextUtils.isEmpty(tiktokAppid)) {
            hasTikTok = true;

            PnLog.d(TAG, "初始化TikTok");

            TikTokBusinessSdk.TTConfig ttConfig = new TikTokBusinessSdk.TTConfig(PnApplication.mPnApplication).
                    setAppId(PnApplication.mPnApplication.getPackageName()).
                    setTTAppId(tiktokAppid).enableAutoIapTrack();
            TikTokBusinessSdk.initializeSdk(ttConfig);

            PnLog.d(TAG, "TikTok startTrack...");
            // startTrack follows initializeSdk. hasTikTok was already set true before either call.
            TikTokBusinessSdk.startTrack();

            PnLog.d_out_thirddata("初始化TikTok，成功！");
        } else {
            PnLog.e(TAG, "不存在tiktok_appid配置");
            hasTikTok = false;
        }
    }

    /**
     * Returns "" instead of calling AppsFlyer when AppsFlyer was not started.
     */
    public static String getAppsFlyerUID() {
        if (hasAppflyer) {
            return AppsFlyerLib.getInstance().getAppsFlyerUID(PnApplication.mPnApplication);
        } else {
            return "";
        }
    }

    /**
     * Uses the same guard as getAppsFlyerUID: it returns the SDK version string, or "" when
     * AppsFlyer was not started.
     */
    public static String getAppsflyerVer() {
        if (hasAppflyer) {
            return AppsFlyerLib.getInstance().getSdkVersion();
        } else {
            return "";
        }
    }

    /**
     * Both Firebase version getters return fixed strings; neither value is read from the linked
     * Firebase library.
     */
    public static String getFirebaseCommonVer() {
        return "21.0.0";
    }

    public static String getFirebaseMessageVer() {
        return "23.1.2";
    }

    /**
     * Called after a sign-in with the account JWT. It parses the JWT once, passes the identity to
     * each started library, then calls Facebook and Firebase on every call. Each call with
     * AppsFlyer started logs af_complete_registration, and every call reaches
     * completedRegistration, so repeated sign-ins repeat those events.
     */
    public static void didSignIn(Context activity, String strJwt) {
        PnLog.i(TAG, "didSignIn()");

        PnAccountInfo accountInfo = PnJwtUtil.parseJwt(strJwt);
        String identifier = accountInfo.getIdentifier();

        if (hasEvsaNor) {
            PnLog.d(TAG, "TapDB didSignIn");

            // The EvsaNor user ID prefers the JWT tapdbid and falls back to the identifier. For
            // example, tapdbid "" with identifier "u42" sets user "u42". setName runs only after
            // setUser and only with a non-empty uid.
            String tapdbid = accountInfo.getTapdbid();
            if (TextUtils.isEmpty(tapdbid))
                tapdbid = identifier;
            if (!TextUtils.isEmpty(tapdbid)) {
                PnLog.d(TAG, "TapDB.setUser(" + tapdbid + ")");

                EvsaNor.setUser(tapdbid);

                String uid = accountInfo.getUid();
                if (!TextUtils.isEmpty(uid)) {
                    PnLog.d(TAG, "TapDB.setName(" + uid + ")");
                    EvsaNor.setName(uid);
                }
            } else {
                PnLog.e(TAG, "TapDB not setUser!");
            }
        }

        if (HuaweiHelper.isHarmonyOS()) {
            // 华为Crash设置用户唯一id
            try {
                // The Huawei user ID comes from PnSDK.getAccountInfo(), not from the parsed JWT.
                // Exceptions such as a failed cast land in the first catch; Errors, such as a
                // missing Huawei class, fall through to the Throwable catch.
                String uid = (String) PnSDK.getAccountInfo().get("uid");

                PnLog.d(TAG, "登录完成，HuaweiCrash设置用户唯一ID: " + uid);
                AGConnectCrash.getInstance().setUserId(uid);
            } catch (Exception e) {
                PnLog.e(TAG, "HuaweiCrash设置用户唯一ID失败: ");
                e.printStackTrace();
            } catch (Throwable e) {
                PnLog.e(TAG, "HuaweiCrash设置用户唯一ID失败:检查是否缺少华为包！ ");
                e.printStackTrace();
            }
        }

        if (hasAppflyer) {
            PnLog.d(TAG, "Appsflyer didSignIn");

            // The registration method is sent as an empty string.
            Map<String, Object> eventValue = new HashMap<>();
            eventValue.put("af_registration_method", "");
            PnLog.d(TAG, "didSignIn: AFInAppEventType.COMPLETE_REGISTRATION");
            AppsFlyerLib.getInstance().logEvent(activity, "af_complete_registration", eventValue);

            // Unlike initAppFlyer, this map is sent even when the GUID is empty, so ta_distinct_id
            // carries whatever getGuid returned, next to ta_account_id. The identifier also
            // becomes the AppsFlyer customer user ID.
            HashMap<String, Object> CustomDataMap = new HashMap<>();
            String guid = PnUtils.getGuid();
            if ( ! TextUtils.isEmpty(guid) ) {
                PnLog.d(TAG, "origin guid: " + guid);
                guid = guid.replaceAll("-", "");
                PnLog.d(TAG, "after parsing guid: " + guid);
            }
            CustomDataMap.put("ta_distinct_id", guid);
            CustomDataMap.put("ta_account_id", identifier);
            AppsFlyerLib.getInstance().setAdditionalData(CustomDataMap);  //额外数据传递给 AppsFlyer (可选)
            AppsFlyerLib.getInstance().setCustomerUserId(identifier);
            //setCustomerUserId: 设置可用于与服务器端关联的用户ID。
        }

        if (hasToutiao) {
            PnLog.d(TAG, "Toutiao didSignIn");

            // Toutiao registration uses the JWT provider as its method and is skipped when the
            // provider is empty. The user unique ID is set only for a non-empty identifier, and
            // the login event is sent in either case.
            String longinType = accountInfo.getProvider();
            try {
                if (!TextUtils.isEmpty(longinType)) {
                    GameReportHelper.onEventRegister(longinType, true);
                    PnLog.d(TAG, "toutiao didSignIn onEventRegister");
                } else {
                    PnLog.d(TAG, "longinType is empty! toutiao not didSignIn onEventRegister");
                }

                String userId = accountInfo.getIdentifier();
                if (!TextUtils.isEmpty(userId)) {
                    AppLog.setUserUniqueID(userId);
                } else {
                    PnLog.d(TAG, "Toutiao didSignIn not setUserUniqueID!");
                }

                GameReportHelper.onEventLogin("", true);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

        if (hasTikTok) {
            PnLog.d(TAG, "TikTok didSignIn");

            // Only the identifier is passed; the other three fields are empty strings.
            TikTokBusinessSdk.identify(identifier, "", "", "");
        }

        // Facebook and Firebase are not gated by a has-flag here. Firebase relies on the null and
        // region checks inside firebaseAnalyticsLogEvent.
        FacebookHelper.getInstance().completedRegistration();

        firebaseAnalyticsLogEvent("login", null);
    }

    /**
     * Logs through the cached instance when it exists. Outside a mainland build a null instance is
     * created and cached on the spot; in a mainland build with no instance the event is dropped
     * without a log line. Only the lazy path is wrapped in try/catch.
     */
    private static void firebaseAnalyticsLogEvent(String event, Bundle params) {
        if (mFirebaseAnalytics != null) {
            // initThird时候会初始化
            PnLog.d(TAG, "mFirebaseAnalytics.logEvent(" + event + ",null)");
            mFirebaseAnalytics.logEvent(event, params);
        } else if ( ! PnUtils.isCN() ) {
            PnLog.d(TAG, "mFirebaseAnalytics.logEvent(" + event + ",null) ,getInstance");
            try {
                // 兼容处理：initThird没有初始化时
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(PnApplication.mPnApplication);

                mFirebaseAnalytics.logEvent(event, params);
            } catch (Throwable e) {
                PnLog.e(TAG, "firebaseAnalyticsLogEvent发生异常:");
                e.printStackTrace();
            }
        }
    }

    /**
     * Reports a level to every started library plus Facebook and Firebase. AppsFlyer gets
     * af_level_achieved with the application object as context.
     */
    public static void setLevel(int level) {
        PnLog.d(TAG, "setLevel(" + level + ")");
        if ( hasEvsaNor ) {
            PnLog.d(TAG, "TapDB.setLevel(" + level + ")");
            EvsaNor.setLevel(level);
        }

        if ( hasAppflyer ) {
            Map<String, Object> eventValue = new HashMap<>();
            eventValue.put("af_level", level);
            AppsFlyerLib.getInstance().logEvent(PnApplication.mPnApplication, "af_level_achieved", eventValue);
        }

        if ( hasToutiao ) {
            try {
                GameReportHelper.onEventUpdateLevel(level);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

        FacebookHelper.getInstance().trackLevel(level);

        Bundle bundle = new Bundle();
        // The int level is widened to long for the Firebase LEVEL parameter; for example, 12
        // becomes 12L.
        bundle.putLong(FirebaseAnalytics.Param.LEVEL, level);
        firebaseAnalyticsLogEvent(FirebaseAnalytics.Event.LEVEL_UP, bundle);
    }

    /**
     * Only EvsaNor receives the server ID, and nothing is sent when EvsaNor was not started.
     */
    public static void setServer(String svrid) {
        if (hasEvsaNor) {
            PnLog.d(TAG, String.format(Locale.CHINA, "TapDB.setServer(%s)", svrid));
            EvsaNor.setServer(svrid);
        }
    }

    /**
     * Works like setLevel but also sets the EvsaNor server and passes the server to Facebook.
     * level must not be null, because it is unboxed for putLong below.
     */
    public static void trackAccount(Activity activity, String svrid, Integer level) {
        if (hasEvsaNor) {
            EvsaNor.setServer(svrid);
            EvsaNor.setLevel(level);
        }

        if ( hasAppflyer ) {
            Map<String, Object> eventValue = new HashMap<>();
            eventValue.put("af_level", level);
            AppsFlyerLib.getInstance().logEvent(activity, "af_level_achieved", eventValue);
        }

        if ( hasToutiao ) {
            try {
                GameReportHelper.onEventUpdateLevel(level);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

        FacebookHelper.getInstance().trackAccount(svrid, level);

        Bundle bundle = new Bundle();
        bundle.putLong(FirebaseAnalytics.Param.LEVEL, level);
        firebaseAnalyticsLogEvent(FirebaseAnalytics.Event.LEVEL_UP, bundle);

        PnLog.d(TAG, "trackAccount  over");
    }

    /**
     * Reports a completed purchase. A price of zero or less returns before anything is sent, so
     * 0.0f reports nothing anywhere. orderid appears only in the AppsFlyer log line.
     */
    public static void paymentSuccess(Activity activity, String productID, float price, String orderid, String currency, String type) {
        PnLog.d(TAG, "充值结束,上报数据");

        if ( price <= 0 ) {
            PnLog.d(TAG, "paymentSuccess()，price <= 0 , return!");
            return;
        }

        // Facebook gets the purchase only when config fb_autolog equals "true" exactly; the
        // comparison is case-sensitive, so "TRUE" or "1" counts as off.
        if ( PnConfigParameterUtil.getConfig("fb_autolog").equals("true") ) {
            PnLog.d(TAG, "paymentSuccess()，fb_autolog == true");
            FacebookHelper.getInstance().onPaymentSuccess(currency, price);
        } else {
            PnLog.d(TAG, "paymentSuccess()，fb_autolog == false");
        }

        if (hasAppflyer) {
            PnLog.d(TAG, String.format(Locale.CHINA, "AppsFlyerLib.trackEvent(%s, %s, %s, %s)", productID, String.valueOf(price), orderid, currency));

            // af_purchase carries the float price as revenue and the payment type as content type.
            Map<String, Object> eventValue = new HashMap<>();
            eventValue.put("af_revenue", price);
            eventValue.put("af_content_type", type); // 传入支付方式
            eventValue.put("af_content_id", productID);
            eventValue.put("af_currency", currency);
            AppsFlyerLib.getInstance().logEvent(activity, "af_purchase", eventValue);
        }

        if ( hasToutiao ) {
            try {
                PnLog.d(TAG, String.format(Locale.CHINA, "GameReportHelper.onEventPurchase(%s, %s, %s, %s, %s, %s, %s)",
                        "", productID, productID, "1", "¥", "true", String.valueOf(price)));

                // Toutiao gets quantity 1, currency "¥", success true and the price cast to int,
                // which drops the fraction: 6.99f is sent as 6.
                GameReportHelper.onEventPurchase("", productID, productID, 1, type, "¥", true, (int)price);
            } catch (Throwable throwable) {
                PnLog.e(TAG, "paymentSuccess(),巨量统计发生异常：");
                throwable.printStackTrace();
            }
        }
    }

    /**
     * Generic event entry point: optional duplicate suppression, then standardized mapping, then a
     * raw send of the name. Names starting with "dup" bypass the duplicate check. For other names,
     * when isNeedDistinct is true and PnEventHelper.trackedEvent returns true, nothing is sent.
     */
    public static void evtTrack(Activity activity, String evtName, boolean isNeedDistinct) {
        if ( !evtName.startsWith("dup") && isNeedDistinct ) {
            if ( PnEventHelper.getInstance().trackedEvent(evtName) ) {
                //duplicated trigger pre event send
                return;
            }
        }

        // A mapped event returns here, so it skips evtUnlockedAchievement and the raw sends below.
        if (eventTrackTransferred(activity, evtName)) { // 判断是否是标准化的事件
            return;
        }

        // Raw path: Facebook achievement, AppsFlyer and Toutiao with empty parameters, and
        // Firebase with an empty Bundle rather than null.
        FacebookHelper.getInstance().evtUnlockedAchievement(evtName);

        if ( hasAppflyer ) {
            Map<String, Object> eventValue = new HashMap<>();
            PnLog.d(TAG, "Appflyer evtTrack: " + evtName);
            AppsFlyerLib.getInstance().logEvent(activity, evtName, eventValue);
        }

        if ( hasToutiao ) {
            try {
                PnLog.d(TAG, "Toutiao evtTrack：" + evtName);
                JSONObject paramsObj = new JSONObject();
                AppLog.onEventV3(evtName, paramsObj);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

        PnLog.d(TAG, "Firebase evtTrack：" + evtName);
        Bundle bundle = new Bundle();
        firebaseAnalyticsLogEvent(evtName, bundle);
    }

    // 标准化事件：映射到各平台的标准事件后上报，返回true；否则返回false
    private static Boolean eventTrackTransferred(Activity activity, String eventName) {
        // Substring checks run before the exact-name switch, and "stdspend" is tested before
        // "dupspend". For example, "stdspend_100" sends Facebook "Donate" plus the name itself,
        // and the unchanged name to AppsFlyer, Firebase and Toutiao; "dupspend_100" does the same
        // with "FindLocation".
        if ( eventName.contains("stdspend") ) {
            FacebookHelper.getInstance().evtTrackTransferred("Donate");
            FacebookHelper.getInstance().evtTrackTransferred(eventName);
            evtTrackTransferredAppsFlyer(activity, eventName);
            evtTrackTransferredFirebase(eventName);
            evtTrackTransferredToutiao(eventName);
            return true;
        }

        if ( eventName.contains("dupspend") ) {
            FacebookHelper.getInstance().evtTrackTransferred("FindLocation");
            FacebookHelper.getInstance().evtTrackTransferred(eventName);
            evtTrackTransferredAppsFlyer(activity, eventName);
            evtTrackTransferredFirebase(eventName);
            evtTrackTransferredToutiao(eventName);
            return true;
        }

        // Only exact, case-sensitive matches count. Each case sends fixed Facebook, AppsFlyer and
        // Firebase names while Toutiao keeps the original name; for example, "stdlevel" becomes
        // af_add_to_cart and add_to_cart. Any other name returns false, and evtTrack then sends it
        // raw.
        switch (eventName) {
            case "stdhour1":
                FacebookHelper.getInstance().evtTrackTransferred("fb_mobile_add_payment_info");
                evtTrackTransferredAppsFlyer(activity, "af_add_payment_info");
                evtTrackTransferredFirebase("add_payment_info");
                evtTrackTransferredToutiao("stdhour1");
                return true;
            case "stdlevel":
                FacebookHelper.getInstance().evtTrackTransferred("fb_mobile_add_to_cart");
                evtTrackTransferredAppsFlyer(activity, "af_add_to_cart");
                evtTrackTransferredFirebase("add_to_cart");
                evtTrackTransferredToutiao("stdlevel");
                return true;
            case "stdhour3":
                FacebookHelper.getInstance().evtTrackTransferred("fb_mobile_add_to_wishlist");
                evtTrackTransferredAppsFlyer(activity, "af_add_to_wishlist");
                evtTrackTransferredFirebase("add_to_wishlist");
                evtTrackTransferredToutiao("stdhour3");
                return true;
            case "stdexhausted":
                FacebookHelper.getInstance().evtTrackTransferred("fb_mobile_content_view");
                evtTrackTransferredAppsFlyer(activity, "af_content_view");
                evtTrackTransferredFirebase("select_content");
                evtTrackTransferredToutiao("stdexhausted");
                return true;
            case "stdstaminapurchase":
                FacebookHelper.getInstance().evtTrackTransferred("fb_mobile_initiated_checkout");
                evtTrackTransferredAppsFlyer(activity, "af_initiated_checkout");
                evtTrackTransferredFirebase("select_promotion");
                evtTrackTransferredToutiao("stdstaminapurchase");
                return true;
            case "stdrechargeprompt":
                FacebookHelper.getInstance().evtTrackTransferred("fb_mobile_search");
                evtTrackTransferredAppsFlyer(activity, "af_search");
                evtTrackTransferredFirebase("search");
                evtTrackTransferredToutiao("stdrechargeprompt");
                return true;
            case "stdrecharge":
                FacebookHelper.getInstance().evtTrackTransferred("fb_mobile_spent_credits");
                evtTrackTransferredAppsFlyer(activity, "af_spent_credits");
                evtTrackTransferredFirebase("spend_virtual_currency");
                evtTrackTransferredToutiao("stdrecharge");
                return true;
            case "stdmonthly":
                FacebookHelper.getInstance().evtTrackTransferred("Subscribe");
                evtTrackTransferredAppsFlyer(activity, "af_share");
                evtTrackTransferredFirebase("share");
                evtTrackTransferredToutiao("stdmonthly");
                return true;
            case "stdlackofdiamonds":
                FacebookHelper.getInstance().evtTrackTransferred("Schedule");
                evtTrackTransferredAppsFlyer(activity, "af_customer_segment");
                evtTrackTransferredFirebase("view_item_list");
                evtTrackTransferredToutiao("stdlackofdiamonds");
                return true;
            case "stdrate":
                FacebookHelper.getInstance().evtTrackTransferred("fb_mobile_rate");
                evtTrackTransferredAppsFlyer(activity, "af_rate");
                evtTrackTransferredFirebase("post_score");
                evtTrackTransferredToutiao("stdrate");
                return true;
            case "stdtransaction":
                FacebookHelper.getInstance().evtTrackTransferred("AdClick");
                evtTrackTransferredAppsFlyer(activity, "af_ad_click");
                evtTrackTransferredFirebase("view_item");
                evtTrackTransferredToutiao("stdtransaction");
                return true;
            default:
                return false;
        }
    }

    /**
     * Sends with an empty value map, and only when AppsFlyer was started.
     */
    private static void evtTrackTransferredAppsFlyer(Activity activity, String evtName) {
        if ( hasAppflyer ) {
            PnLog.d(TAG, "evtTrackTransferredAppsFlyer: " + evtName);

            Map<String, Object> eventValue = new HashMap<>();
            AppsFlyerLib.getInstance().logEvent(activity, evtName, eventValue);
        } else {
            PnLog.d(TAG, "evtTrackTransferredAppsFlyer: cancel");
        }
    }

    /**
     * Sends empty JSON parameters and catches any throwable from AppLog. The call is skipped when
     * Toutiao was not started.
     */
    private static void evtTrackTransferredToutiao(String evtName) {
        if ( hasToutiao ) {
            try {
                PnLog.d(TAG, "evtTrackTransferredToutiao: " + evtName);

                JSONObject paramsObj = new JSONObject();
                AppLog.onEventV3(evtName, paramsObj);

            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        } else {
            PnLog.d(TAG, "evtTrackTransferredToutiao: cancel");
        }
    }

    /**
     * Passes null parameters, unlike the empty Bundle that evtTrack uses.
     */
    private static void evtTrackTransferredFirebase(String evtName) {
        PnLog.d(TAG, "evtTrackTransferredFirebase: " + evtName);
        firebaseAnalyticsLogEvent(evtName, null); // 该方法内已经判断mFirebaseAnalytics是否为空
    }

    /**
     * Config-only checks. They do not show whether the SDK was actually started.
     */
    public static boolean hasToutiaoConfig() {
        String toutiaoAppid = PnConfigParameterUtil.getConfig("toutiao_appid");
        return ! TextUtils.isEmpty(toutiaoAppid);
    }

    public static boolean hasTikTokConfig() {
        String tikTokAppid = PnConfigParameterUtil.getConfig("tiktok_appid");
        return ! TextUtils.isEmpty(tikTokAppid);
    }

    /**
     * Checks against the application context; the permission counts as held only when the result
     * equals PERMISSION_GRANTED.
     */
    private static boolean hasReadPhoneStatePermission() {
        boolean hasReadPhoneStatePermission = false;
        int checkReadPhoneStatePermission = ContextCompat.checkSelfPermission(PnApplication.mPnApplication, Manifest.permission.READ_PHONE_STATE);
        PnLog.d(TAG, "手机状态权限: " + checkReadPhoneStatePermission);
        if (checkReadPhoneStatePermission == PackageManager.PERMISSION_GRANTED)
            hasReadPhoneStatePermission = true;
        return hasReadPhoneStatePermission;
    }

    /**
     * 检测READ_PHONE_STATE权限，
     * 如果有，那么就执行；
     * 如果没有，那么就发起权限申请，并且在申请完成后去执行；
     */
    public static void initToutiaoWhithPermission(final Activity activity) {
        PnLog.d(TAG, "initToutiaoWhithPermission");

        if ( hasReadPhoneStatePermission() ) {
            PnLog.d(TAG, "initToutiaoWhithPermission,已经拥有READ_PHONE_STATE权限。执行初始化火山引擎SDK");
            startToutiao(activity);
        } else {
            // When Api reports the permission as prohibited, no request is made and Toutiao starts
            // at once. A denied request still reaches startToutiao through the callback, so a
            // denial never blocks Toutiao.
            boolean prohibitPermission = Api.getInstance().isProhibitPermission(Manifest.permission.READ_PHONE_STATE);
            if (!prohibitPermission) {
                requestReadPhoneStatePermission(activity,new IRequestPhoneStateListener() {
                    @Override
                    public void onComplete() {
                        PnLog.d(TAG, "initToutiaoWhithPermission,完成READ_PHONE_STATE的请求。执行初始化火山引擎SDK");
                        startToutiao(activity);
                    }
                });
            } else {
                PnLog.d(TAG, "initToutiaoWhithPermission,已经禁止READ_PHONE_STATE权限。执行初始化火山引擎SDK");
                startToutiao(activity);
            }
        }
    }

    /**
     * Acts only when the permission is missing and not prohibited; otherwise it does nothing. Its
     * callback calls startToutiao, which runs initToutiao and AppLog.init again even if they
     * already ran.
     */
    public static void initToutiaoWhithPermissionForNewIntent(Activity activity) {
        PnLog.d(TAG, "initToutiaoWhithPermissionForNewIntent");

        boolean prohibitPermission = Api.getInstance().isProhibitPermission(Manifest.permission.READ_PHONE_STATE);
        if ( !hasReadPhoneStatePermission() && !prohibitPermission ) {
            PnLog.d(TAG, "initToutiaoWhithPermissionForNewIntent,没有READ_PHONE_STATE权限,也没被禁止。请求权限");
            requestReadPhoneStatePermission(activity, new IRequestPhoneStateListener() {
                @Override
                public void onComplete() {
                    PnLog.d(TAG, "initToutiaoWhithPermissionForNewIntent,完成READ_PHONE_STATE的请求。执行初始化火山引擎SDK");
                    startToutiao(activity);
                }
            });
        }
    }

    /**
     * Does nothing without toutiao_appid. Otherwise it initializes Toutiao and then calls
     * AppLog.onResume with the activity, catching a failure there separately.
     */
    private static void startToutiao(Activity activity) {
        if (hasToutiaoConfig()) {
            initToutiao(activity);

            try {
                AppLog.onResume(activity);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    /**
     * Runs only when the provider list contains "ntauth". A null instance is skipped, and only
     * Errors are caught, not Exceptions.
     */
    private static void prefetchMobileNumber(Context context) {
        if (PnUtils.containProvider("ntauth")) {
            // 网易一键登录在初始化完成后，进行预取号操作
            PnLog.d(TAG, "Provider初始化网易一键登录");

            try {
                NeteaseQuicklogin neteaseQuicklogin = NeteaseQuicklogin.getInstance(context);
                if (neteaseQuicklogin != null) {
                    neteaseQuicklogin.prefetchMobileNumber();
                }
            } catch (Error error) {
                PnLog.d(TAG, "Provider初始化网易一键登录发生错误");
                error.printStackTrace();
            }
        }
    }

    /**
     * Every path ends in listener.onComplete: granted, denied, already granted, or an Exception
     * from the check. Callers therefore continue whatever the outcome. The check is repeated here
     * with the activity as context.
     */
    private static void requestReadPhoneStatePermission(final Activity activity, final IRequestPhoneStateListener listener) {
        PnLog.d(TAG, "国内包。判断是否缺少READ_PHONE_STATE权限");
        try {
            int checkReadPhoneStatePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE);
            if (checkReadPhoneStatePermission != PackageManager.PERMISSION_GRANTED) {
                PnLog.d(TAG, "请求READ_PHONE_STATE权限");

                PnSDK.requestPermissions(activity, new IRequestPermissionsListener() {
                    @Override
                    public void onSuccess() {
                        PnLog.d(TAG, "请求READ_PHONE_STATE权限成功");
                        listener.onComplete();
                    }

                    @Override
                    public void onFailed() {
                        PnLog.d(TAG, "请求READ_PHONE_STATE权限失败");
                        listener.onComplete();
                    }
                }, false, Manifest.permission.READ_PHONE_STATE);
            } else {
                PnLog.d(TAG, "已经拥有READ_PHONE_STATE权限");

                listener.onComplete();
            }
        } catch (Exception exception) {
            // onComplete runs before the failure is logged.
            listener.onComplete();
            PnLog.d(TAG, "请求READ_PHONE_STATE权限发生异常");
            exception.printStackTrace();
        }
    }

    /**
     * Used by the phone-state permission flow. It carries no result, only the fact that the
     * request finished.
     */
    public interface IRequestPhoneStateListener {
        void onComplete();
    }

    /**
     * Signalled by initThird and initThirdForCN from the device ID callback.
     */
    public interface IThirdInitListener {
        void onComplete();
    }
}
