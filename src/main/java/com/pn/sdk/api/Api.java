/*
 * Acts as the SDK's central singleton that game-facing calls go through. init starts a PnWebView
 * loading init.html with the PnSDKNative bridge, then sets up the push token, WeChat, TapTap,
 * Tencent and AppLovin. signIn routes by provider type to helper classes or PnMainActivity
 * screens, and signOut clears the session and reports through a broadcast and a logout page.
 * Payments and purchase restores open PnMainActivity or query pending purchases, then answer the
 * game with package-scoped broadcasts. Permission requests keep the still-ungranted list in
 * waitingGrantlist and the listener in a field, and a self-unregistering receiver reports the
 * result; denied and prohibited permissions persist in PnSP as comma-terminated strings.
 */
package com.pn.sdk.api;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.Purchase;
import com.bytedance.applog.AppLog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.pn.sdk.PnSDK;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.ali.AliMobileLoginHelper;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.billing.BillingManager;
import com.pn.sdk.billing.IPurchaseResponseListener;
import com.pn.sdk.fragment.PnFragmentParamsHelper;
import com.pn.sdk.huawei.HuaweiHelper;
import com.pn.sdk.huawei.HuaweiIAPHelper;
import com.pn.sdk.huawei.HuaweiLoginHelper;
import com.pn.sdk.huawei.InAppPurchaseDataMy;
import com.pn.sdk.netease.NeteaseQuicklogin;
import com.pn.sdk.permissions.IRequestPermissionsListener;
import com.pn.sdk.permissions.baselibrary.overlay.setting.LSettingPage;
import com.pn.sdk.permissions.baselibrary.source.ActivitySource;
import com.pn.sdk.thirdHelper.AppLovinHelper;
import com.pn.sdk.thirdHelper.DataHelper;
import com.pn.sdk.thirdHelper.FacebookHelper;
import com.pn.sdk.thirdHelper.GoogleHelper;
import com.pn.sdk.thirdHelper.IFeedListener;
import com.pn.sdk.thirdHelper.ILoginListener;
import com.pn.sdk.thirdHelper.TapHelper;
import com.pn.sdk.thirdHelper.TencentHelper;
import com.pn.sdk.utils.IDeviceIdListener;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnHelper;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnMessage;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnTemp;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.wechat.WechatHelper;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wrappWebview.JsUtils;
import com.pn.sdk.wrappWebview.PnWebView;
import com.evsanor.sdk.EvsaNor;
import com.tiktok.TikTokBusinessSdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static fields such as pnWebView, lastGetLanguage and mIRequestPermissionResult are shared by the
 * whole process, while the permission list and listener live on the single instance from
 * getInstance.
 */
public class Api {
    private final static String TAG = "PnSDK Api";

    public static String SDK_VER = "2022-12-08 17:00:00";


    // 请求权限的结果
    static IRequestPermissionResult mIRequestPermissionResult;

    /**
     * Created on the first getInstance call and reused afterwards; nothing in this class resets
     * it.
     */
    private static Api instance;

    /**
     * Listener of the latest requestPermissions call that actually opened a request screen; the
     * broadcast receiver reports onSuccess or onFailed to it, and each such new request replaces
     * it.
     */
    private IRequestPermissionsListener requestPermissionsListener;

    /**
     * Holds the permissions from the latest request that are still ungranted. It is shared by all
     * calls on this instance.
     */
    private List<String> waitingGrantlist=new ArrayList<String>();

    /**
     * Holds the helper from the most recent ali() call.
     */
    AliMobileLoginHelper aliMobileLoginHelper;

    /**
     * init and muteSignIn each assign a new Activity-bound view here, so the latest call owns it;
     * jsLogout builds its own separate views instead.
     */
    private static PnWebView pnWebView;

    private static long lastGetLanguage = 0;

    /**
     * Double-checked creation: the outer null check avoids locking once the instance exists, and
     * the inner check stops two threads that both saw null from building two instances.
     */
    public static Api getInstance() {
        if (instance == null) {
            synchronized (Api.class) {
                if (instance == null) {
                    instance = new Api();
                }
            }
        }
        return instance;
    }

    //请求权限的Action
    public static final String REQUEST_PERMISSION_ACTION="requestPermissions";


    /**
     * Request code handed to ActivityCompat.requestPermissions by the PERMIT case of permission().
     */
    public static final int REQUEST_PERMISSION_CODE=50001;//请求权限REQUEST_CODE

    //登录类型
    public static final String LOGIN_TYPE_GOOGLE = "google";
    /**
     * These type strings are matched exactly, via TextUtils.equals, against providerType in signIn
     * and against the cached loginType in signOut.
     */
    public static final String LOGIN_TYPE_HUAWEI = "huawei";
    public static final String LOGIN_TYPE_FACEBOOK = "facebook";
    public static final String LOGIN_TYPE_ATAUTH = "atauth";
    public static final String LOGIN_TYPE_NTAUTH = "ntauth";
    public static final String LOGIN_TYPE_TAPTAP = "taptap";
    public static final String LOGIN_TYPE_QQ = "qq";
    public static final String LOGIN_TYPE_WECHAT = "wechat";
    public static final String LOGIN_TYPE_SMS = "sms";
    public static final String LOGIN_TYPE_EMAIL = "email";

    /**
     * A cached evsanorDeviceId lets init.html load at once. Without one, the page waits for the
     * device id callback. The page still loads when that id comes back empty; the empty id is only
     * logged. The remaining setup below runs straight away in both cases, without waiting for the
     * page.
     */
    public void init(Activity activity) {
        PnLog.d(TAG, String.format(Locale.CHINA, "init(activity)"));

        // A fresh view is made on every init call and replaces whatever the static field held
        // before.
        pnWebView = new PnWebView(activity);
        // Read from PnSP with an empty default; a non-empty value is taken as proof that a device
        // id was obtained before, so the page can load without waiting.
        String evsanorDeviceId = String.valueOf(PnSP.get("evsanorDeviceId", ""));
        if (!TextUtils.isEmpty(evsanorDeviceId)) {
            PnLog.d(TAG, "执行初始化init.html,evsanorDeviceId: " + evsanorDeviceId);
            // The bridge is registered before loadUrl so that it is already in place when the page
            // load begins.
            pnWebView.addJavascriptInterface(new JsApi(pnWebView, null), "PnSDKNative");
            pnWebView.loadUrl("file:///android_asset/pnsdk/ui/assets/html/pages/init.html");
        } else {
            // The page load continues inside onDeviceId; the setup steps after this if/else run
            // without waiting for it.
            PnUtils.initDeviceId(activity, new IDeviceIdListener() {

                @Override
                public void onDeviceId(String id) {
                    PnLog.d(TAG, "init()>> onDeviceId() id:" + id);
                    if (TextUtils.isEmpty(id)) {
                        PnLog.e(TAG, "没有获得到deviceId");
                    }

                    // The callback may arrive on any thread, but Android WebView calls must be
                    // made on the thread that owns the view, which is why they go through
                    // executeMain.
                    JsUtils.executeMain(new Runnable() {
                        @Override
                        public void run() {
                            PnLog.d(TAG, "执行初始化init.html");
                            pnWebView.addJavascriptInterface(new JsApi(pnWebView, null), "PnSDKNative");
                            pnWebView.loadUrl("file:///android_asset/pnsdk/ui/assets/html/pages/init.html");
                        }
                    });
                }
            });
        }

        // Stores the current Firebase token in PnSP once the token task completes.
        checkNewestFirebaseToken();
        initWechat();
        TapHelper.initTapTap(activity);
        // signIn and signOut make the same hasTencent check before calling TencentHelper, so a
        // build without Tencent configuration skips all three uses.
        if(TencentHelper.hasTencent()) {
            TencentHelper.init(activity);
        }

        // The AppLovin helper is created only when the pn_applovin_sdk_key string resource is
        // non-empty. Catching Throwable also covers errors such as NoClassDefFoundError when the
        // SDK classes are absent.
        String appLovinKey = PnApplication.mPnApplication.getString(PnHelper.getIdentifier("pn_applovin_sdk_key", "string"));
        if(!TextUtils.isEmpty(appLovinKey)){
            try {
                PnLog.d(TAG, "存在AppLovinSDK配置");
                // Called only for its side effect of creating the helper; the returned object is
                // not kept here.
                AppLovinHelper.getInstance(activity);
            } catch (Throwable throwable) {
                PnLog.e(TAG, "初始化AppLovinSdk错误:");
                throwable.printStackTrace();
            }
        }else{
            PnLog.d(TAG, "appLovinKey is empty,Do not initialize AppLovinSdk.");
        }
    }

    /**
     * The page data is {"mute":true}. If building the JSON fails, an empty string is passed
     * instead. This replaces the shared pnWebView created by init.
     */
    public void muteSignIn(Activity activity) {
        // Signs in silently by loading main.html with the mute flag as page data.
        PnLog.d(TAG, "muteSigin()");

        String params = "";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mute", true);
            params = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        PnLog.d(TAG, "静默登录main.html,params:" + params);
        pnWebView = new PnWebView(activity);
        // The page data is attached to the view before its page load is started.
        pnWebView.setPageData(params);
        pnWebView.addJavascriptInterface(new JsApi(pnWebView, null), "PnSDKNative");
        pnWebView.loadUrl("file:///android_asset/pnsdk/ui/assets/html/pages/main.html");
    }

    public void getMultilingualText(){
        // Whole seconds, so the gap depends on second boundaries: calls at 100.2 s and 100.9 s
        // both give 100 and the second returns early, while 100.9 s and 101.1 s give 100 and 101
        // and both pass.
        long currentTime = System.currentTimeMillis()/1000;
        if(currentTime - lastGetLanguage < 1){
            PnLog.d(TAG, "getMultilingualText() time < 1s");
            return;
        }
        lastGetLanguage = currentTime;

    }

    /**
     * Without a sign-in, the failure broadcast is still sent so the game's payment listener is not
     * left waiting.
     */
    public void payment(Activity activity, String product, String srvid, String nonce, Map extraMap) {
        PnLog.d(TAG, String.format(Locale.CHINA, "payment(activity,%s, %s, %s, %s)", product, srvid, nonce, extraMap));
        // isSigned looks at the in-memory privateSigned flag, not at the stored jwt.
        if (!isSigned()) {
            PnLog.d(TAG, "充值需要登录账号");
            PnMessage.showMessageTranslate("ERROR_NOT_LOGIN");

            sendPaymentFailedBroadcast();
            return;
        }
        // The screen is chosen by the type extra, and the order fields travel in the bundle built
        // by PnFragmentParamsHelper.
        Intent Intent = new Intent(activity, PnMainActivity.class);
        Intent.putExtra("type", "payment");
        Bundle bundle = PnFragmentParamsHelper.getPaymentParmas(product, srvid, nonce, extraMap);
        Intent.putExtra("bundle", bundle);
        activity.startActivity(Intent);
    }

    /**
     * 充值取消，未成功，或者异常
     */
    public void sendPaymentFailedBroadcast() {
        // Uses the same action and extra keys as sendPaymentEndBroadcast, but with every field
        // empty, which is how a receiver can tell this outcome apart from a completed payment.
        PnLog.e(TAG, "充值失败(取消或者异常)，发送广播通知游戏");
        Intent intent = new Intent("PnSDKPaymentNotification");
        intent.putExtra("productid", "");
        intent.putExtra("nonce", "");
        intent.putExtra("orderid", "");
        intent.putExtra("transactionid", "");
        // setPackage limits delivery to receivers inside this app's own package.
        intent.setPackage(PnApplication.mPnApplication.getPackageName());
        PnApplication.mPnApplication.sendBroadcast(intent);
    }


    /**
     * 广播 充值结束
     *
     * @param productid
     * @param nonce
     * @param orderid
     * @param transactionid
     */
    public void sendPaymentEndBroadcast(String productid, String nonce, String orderid, String transactionid) {
        PnLog.v(TAG, String.format(Locale.CHINA, "充值结束，发送广播 sendPaymentEndBroadcast(%s,%s,%s,%s)", productid, nonce, orderid, transactionid));
        // Unlike the failure broadcast, the real identifiers are sent, so the game can match the
        // nonce it passed to payment().
        Intent intent = new Intent("PnSDKPaymentNotification");
        intent.putExtra("productid", productid);
        intent.putExtra("nonce", nonce);
        intent.putExtra("orderid", orderid);
        intent.putExtra("transactionid", transactionid);
        intent.setPackage(PnApplication.mPnApplication.getPackageName());
        PnApplication.mPnApplication.sendBroadcast(intent);
    }


    public void navigate(Activity activity, String type, String srvid, String nickname, String version, Map extraMap){
        PnLog.d(TAG, String.format(Locale.CHINA, "navigate(activity,%s, %s, %s, %s, %s)", type, srvid, nickname, version, extraMap));

        // type is used twice: as the intent's type extra and as input to the params helper.
        Intent intent = new Intent(activity, PnMainActivity.class);
        intent.putExtra("type", type);
        Bundle bundle = null;

        // The null assignment above is always overwritten here; the bundle holds all five values.
        bundle = PnFragmentParamsHelper.getNavigateParams(type, srvid, nickname, version, extraMap);

        intent.putExtra("bundle", bundle);
        activity.startActivity(intent);
    }

    /**
     * Unlike navigate, type is not passed to the params helper; it only becomes the intent's type
     * extra.
     */
    public void appReview(Activity activity, String type, String srvid, String nickname, String version, Map extraMap){
        PnLog.d(TAG, String.format(Locale.CHINA, "appReview(activity,%s, %s, %s, %s, %s)", type, srvid, nickname, version, extraMap));

        Intent intent = new Intent(activity, PnMainActivity.class);
        intent.putExtra("type", type);
        Bundle bundle = null;

        bundle = PnFragmentParamsHelper.getAppReviewParams(srvid, nickname, version, extraMap);

        intent.putExtra("bundle", bundle);
        activity.startActivity(intent);
    }

    public void navigate(Activity activity, String type, String target,Map extraMap){
        PnLog.d(TAG, String.format(Locale.CHINA, "navigate(activity,%s, %s, %s)", type, target, extraMap));

        // The "URL" target opens web content directly instead of starting PnMainActivity. A
        // missing or empty url entry only logs and returns.
        if(TextUtils.equals(target,"URL")){
            if(extraMap!=null&&extraMap.containsKey("url")){
                // The cast expects the url value to be a String; a value of another type throws
                // ClassCastException here.
                String url = (String) extraMap.get("url");
                if(TextUtils.isEmpty(url)){
                    PnLog.e(TAG, "navigate>> 传入URL类型，但是附加参数url为空，return!");
                    return;
                }

                PnLog.d(TAG, "navigate>> 传入URL类型,附加参数url: " + url);
                PnSDK.showWebContent(activity,url);

            }else{
                PnLog.e(TAG, "navigate>> 传入URL类型，但是附加参数缺少url配置，return!");
            }
        }else{
            // Every other target, null included, builds service params and opens PnMainActivity.
            Bundle bundle = PnFragmentParamsHelper.getServiceParams(type, target, extraMap);

            Intent intent = new Intent(activity, PnMainActivity.class);
            intent.putExtra("type", type);
            intent.putExtra("bundle", bundle);
            activity.startActivity(intent);
        }
    }

    /**
     * The literal requestLogin serves both as the intent's type and as the first argument to the
     * params helper; provider, openid and extra are passed through unchanged.
     */
    public void requestLogin(Activity activity, String provider, String openid, String extra){
        PnLog.d(TAG, String.format(Locale.CHINA, "requestLogin(activity,%s, %s, %s)", provider, openid, extra));

        Intent intent = new Intent(activity, PnMainActivity.class);
        intent.putExtra("type", "requestLogin");
        Bundle bundle = null;

        bundle = PnFragmentParamsHelper.getRequestLoginParams("requestLogin", provider, openid, extra);

        intent.putExtra("bundle", bundle);
        activity.startActivity(intent);
    }
    /**
     * Any extra other than "bind", null included, sets SINGLE_TOP, so a PnMainActivity already on
     * top is reused instead of a new one being stacked. setFlags replaces any flags set earlier.
     */
    public void requesSmstLogin(Activity activity, String extra){
        PnLog.d(TAG, String.format(Locale.CHINA, "requesSmstLogin(activity,%s)", extra));

        Intent intent = new Intent(activity, PnMainActivity.class);

        if(!TextUtils.equals(extra, "bind")){
            PnLog.d(TAG, "not bind");
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }

        intent.putExtra("type", "requestSmsLogin");

        // extra goes straight into the intent here, whereas requestLogin wraps its values in a
        // bundle.
        intent.putExtra("extra", extra);

        activity.startActivity(intent);
    }

    /**
     * Same flag rule as requesSmstLogin: only an extra equal to "bind" starts without
     * FLAG_ACTIVITY_SINGLE_TOP.
     */
    public void requesEmailLogin(Activity activity, String extra){
        PnLog.d(TAG, String.format(Locale.CHINA, "requesEmailLogin(activity,%s)", extra));

        Intent intent = new Intent(activity, PnMainActivity.class);
        if(!TextUtils.equals(extra, "bind")){
            PnLog.d(TAG, "not bind");
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }

        intent.putExtra("type", "requestEmailLogin");

        intent.putExtra("extra", extra);

        activity.startActivity(intent);
    }

    /**
     * The provider checks are separate ifs, but the type constants are all different, so at most
     * one branch runs. For an empty or unknown type the listener is never called. For sms and
     * email, webClientId is passed on as the extra (for example "bind") and the listener is not
     * used.
     */
    public void signIn(Activity activity, String providerType, String webClientId, final ILoginListener listener) {
        PnLog.d(TAG, String.format(Locale.CHINA, "signIn(activity,%s, %s)", providerType, webClientId));
        // Null is caught by isEmpty as well, and in both cases the listener is never called.
        if (TextUtils.isEmpty(providerType)) {
            PnLog.d(TAG, "缺少provider参数");
            return;
        }

        if (TextUtils.equals(providerType, LOGIN_TYPE_FACEBOOK)) {
            FacebookHelper.getInstance().login(activity, listener);
        }
        if (TextUtils.equals(providerType, LOGIN_TYPE_GOOGLE)) {
            // For google, webClientId is handed to GoogleHelper as the client id.
            GoogleHelper.signIn(activity, webClientId, listener);
        }

        if (TextUtils.equals(providerType, LOGIN_TYPE_HUAWEI)) {
            // Off HarmonyOS this type only logs an error, and the listener is not called.
            if(HuaweiHelper.isHarmonyOS()) {
                HuaweiLoginHelper.getInstance(activity).SignInIdToken(activity, listener);
            }else{
                PnLog.e(TAG,"不是鸿蒙系统,不支持华为登录。传入的登录类型："+providerType);
            }
        }

        if(TextUtils.equals(providerType,LOGIN_TYPE_WECHAT)){
            WechatHelper.requestWxLogin(activity,"login",listener);
        }
        if (TextUtils.equals(providerType, LOGIN_TYPE_ATAUTH)) {
            // ali() returns without calling the listener when the atauth_key config is missing.
            ali(activity, listener);
        }

        if (TextUtils.equals(providerType, LOGIN_TYPE_NTAUTH)) {
            // getInstance is null-checked and then called again for login; when it returns null,
            // nothing happens and the listener is not called.
            if(NeteaseQuicklogin.getInstance(activity)!=null) {
                NeteaseQuicklogin.getInstance(activity).login(listener);
            }
        }

        if(TextUtils.equals(providerType,LOGIN_TYPE_TAPTAP)){
            TapHelper.login(activity,listener);
        }

        if(TextUtils.equals(providerType,LOGIN_TYPE_QQ)){
            // Without Tencent configuration only an error is logged and the listener is not
            // called.
            if(TencentHelper.hasTencent()) {
                TencentHelper.login(activity,listener);
            }else{
                PnLog.e(TAG,"缺少qq_appid配置");
            }
        }

        if (TextUtils.equals(providerType, LOGIN_TYPE_SMS)) {
            // webClientId is reused as the extra, so passing "bind" keeps the SINGLE_TOP flag off.
            requesSmstLogin(activity, webClientId);
        }

        if (TextUtils.equals(providerType, LOGIN_TYPE_EMAIL)) {
            requesEmailLogin(activity, webClientId);
        }
    }

    /**
     * The jwt and privateSigned are cleared first, so isSigned() already returns false for
     * anything run by the steps below. Provider logout depends on the cached loginType, and that
     * key is removed only when it was non-empty.
     */
    public void signOut(Activity activity){
        PnLog.d(TAG, "signOut()");

        // Removing the stored jwt and the in-memory privateSigned flag ends the session as seen by
        // isSigned and payment.
        PnSP.remove("jwt");

        //清除临时缓存中的privateSigned
        PnTemp.remove("privateSigned");


        //TapDB账户登出
        boolean canInitEvsaNor = DataHelper.canInitEvsaNor();
        // The EvsaNor user is cleared only when DataHelper reports that it can be initialised.
        if (canInitEvsaNor) {
            PnLog.d(TAG, "signOut()>> TapDB.clearUser()");
            EvsaNor.clearUser();
        }

        // Each analytics logout is wrapped in a Throwable catch, so a missing or failing SDK does
        // not stop the remaining sign-out steps.
        if(DataHelper.hasToutiaoConfig()){
            PnLog.d(TAG, "has toudiao,AppLog账户登出");
            try {
                // 在退出登录时，应用也根据自己的产品逻辑调用该接口
                AppLog.setUserUniqueID(null);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

        if(DataHelper.hasTikTokConfig()){
            PnLog.d(TAG, "has tiktok,TikTokBusinessSdk账户登出");
            try {
                TikTokBusinessSdk.logout();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

        //登录方式 如果有缓存
        String loginType = (String) PnSP.get("loginType","");
        // With no cached loginType, no provider logout is attempted and nothing is removed.
        if (!TextUtils.isEmpty(loginType)) {
            // Unlike signIn, this is an else-if chain on the stored type. wechat has an empty
            // branch, and atauth, sms and email have none, yet loginType is still removed for
            // them.
            if(TextUtils.equals(loginType,Api.LOGIN_TYPE_GOOGLE)){
                GoogleHelper.signOut(activity);
            }else if(TextUtils.equals(loginType,Api.LOGIN_TYPE_HUAWEI)){
                // Same HarmonyOS check as signIn: off HarmonyOS no Huawei call is made.
                if(HuaweiHelper.isHarmonyOS()) {
                    HuaweiLoginHelper.getInstance(activity).signOut();
                }
            }else if(TextUtils.equals(loginType,Api.LOGIN_TYPE_FACEBOOK)){
                FacebookHelper.getInstance().logout();
            }else if(TextUtils.equals(loginType,Api.LOGIN_TYPE_WECHAT)){

            }else if(TextUtils.equals(loginType,Api.LOGIN_TYPE_TAPTAP)){
                TapHelper.logout();
            }else if(TextUtils.equals(loginType,Api.LOGIN_TYPE_QQ)){
                if(TencentHelper.hasTencent()) {
                    TencentHelper.logout(activity);
                }
            }
            else if(TextUtils.equals(loginType,Api.LOGIN_TYPE_NTAUTH)){
                // For this type, sign-out only refetches the mobile number; nothing is logged out.
                if(NeteaseQuicklogin.getInstance(activity)!=null) {
                    NeteaseQuicklogin.getInstance(activity).prefetchMobileNumber();
                }
            }

            PnSP.remove("loginType");
        }

        // This broadcast carries no extras; it only signals the sign-out to receivers in this
        // package.
        Intent intent = new Intent("PnSDKPassportNotification");
        intent.setPackage(PnApplication.mPnApplication.getPackageName());
        PnApplication.mPnApplication.sendBroadcast(intent);
        // js登出

        jsLogout();

        // BYE is a message key that PnMessage translates before showing.
        PnMessage.showMessageTranslate("BYE");


        // Must stay the last step, because nothing after killProcess runs.
        if(PnUtils.getAppId().equals("2091031")){
            PnLog.d(TAG, "signOut()>> AppId:2091031,强制重启app");
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }



    /**
     * js登出
     */
    private void jsLogout(){
        // Both views are built on the main thread with the application context, so neither is tied
        // to an Activity.
        JsUtils.executeMain(new Runnable() {
            @Override
            public void run() {
                PnLog.d(TAG,"jsLogout()");
                // 执行 登出
                PnWebView pnWebViewJshelp = new PnWebView(PnApplication.mPnApplication) {
                    @Override
                    public void onPageData() {

                    }
                };
                pnWebViewJshelp.addJavascriptInterface(new JsApi(pnWebViewJshelp, null), "PnSDKNative");
                // loadUrl returns without waiting, so logout.html and init.html load in their own
                // views independently, and nothing here enforces which finishes first.
                pnWebViewJshelp.loadUrl("file:///android_asset/pnsdk/ui/assets/html/pages/logout.html");

                // 执行 初始化
                PnWebView pnWebViewInit = new PnWebView(PnApplication.mPnApplication) {
                    @Override
                    public void onPageData() {

                    }
                };
                pnWebViewInit.addJavascriptInterface(new JsApi(pnWebViewInit, null), "PnSDKNative");
                pnWebViewInit.loadUrl("file:///android_asset/pnsdk/ui/assets/html/pages/init.html");




            }
        });
    }

    /**
     * 是否已经登录
     * @return
     */
    public static boolean isSigned() {
        // A null cache means no sign-in has filled it yet.
        if(PnApplication.tempCache==null){
            PnLog.d(TAG,"临时缓存为null,没有完成登录。");
            return false;
        }

        String isSigned = PnApplication.tempCache.get("privateSigned");
        if(TextUtils.isEmpty(isSigned)){
            PnLog.d(TAG,"未登录状态。");
            return false;
        }
        // Only the exact string "true" counts; any other non-empty value, such as "false", falls
        // through to the final false.
        if(TextUtils.equals(isSigned,"true")){
            PnLog.d(TAG,"已登录状态。");
            return true;
        }
        PnLog.d(TAG,"未登录。");
        return false;

    }

    /**
     * 获取最新的firebaseToken并保存到本地
     */
    public void checkNewestFirebaseToken(){
        // Throwable is caught so that a missing or uninitialised Firebase setup only logs a
        // warning.
        try{
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            // On failure, whatever firebaseToken was stored earlier is left in
                            // place.
                            if (!task.isSuccessful()) {
                                PnLog.d(TAG,"Firebase获取token失败: " + task.getException());
                                return;
                            }
                            String token = task.getResult();
                            PnLog.d(TAG,"Firebase获取token: " + token);
                            PnSP.put("firebaseToken", token);
                        }
                    });
        }catch(Throwable e){
            PnLog.w(TAG,"Firebase获取token发生错误：");
            e.printStackTrace();
        }
    }


    public void facebookFeedWithImage(final Activity activity, final Bitmap bitmap, final IFeedListener listener){
        // Pure delegation; the result reaches the caller only through listener.
        FacebookHelper.getInstance().facebookFeedWithImage(activity, bitmap,listener);
    }




    /**
     * 查询未完成订单
     */
    public static void onRePurchases(Activity activity){
        // Static, so callers need no instance; like payment, it does nothing unless isSigned is
        // true.
        PnLog.d(TAG, "查询未完成订单...");
        if (!isSigned()) {
            PnLog.w(TAG, "未登录，退出查询未完成订单!");
            return;
        }
        excuteRePurchases(activity);
    }

    /**
     * 延迟补单
     * @param activity
     */
    public static void onRePurchasesDelayed(final Activity activity) {
        PnLog.d(TAG,"延迟补单>>3秒后执行查询补单");
        // A Handler made without a Looper binds to the calling thread's Looper, so this has to be
        // called from a thread that has one, such as the main thread.
        Handler mhandler=new Handler();
        mhandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Both conditions are checked when the task runs, not when it is posted: signed in
                // at posting but signed out 3000 ms later means no query.
                if(PnApplication.isForground) {
                    if (isSigned()) {
                        PnLog.d(TAG, "延迟补单>>延迟了3秒并且应用活跃于前台，执行查询补单。");
                        excuteRePurchases(activity);
                    } else {
                        PnLog.d(TAG, "延迟补单>>未登录状态，不执行补单!");
                    }
                }else{
                    PnLog.d(TAG,"延迟补单>>延迟了3秒，但是应用已经退到后台，不执行查询补单。");
                }
            }
        }, 3000);
    }

    /**
     * On HarmonyOS the Huawei IAP helper is queried, and elsewhere BillingManager is. Each run
     * acts on the first pending item only, and the rest wait for later queries.
     */
    private static void excuteRePurchases(Activity activity) {
        PnLog.d(TAG, "执行查询补单");
        if(HuaweiHelper.isHarmonyOS()) {
            // The listener receives the pending Huawei purchases, and only the first entry is
            // examined.
            HuaweiIAPHelper.getInstance().getPendingTransaction(activity,new HuaweiIAPHelper.InAppPurchaseDataListener() {
                @Override
                public void onResultListener(List<InAppPurchaseDataMy> list) {
                    // A null list and an empty list are treated the same: nothing is broadcast.
                    if (list == null||list.size()==0) {
                        //没有未确认的购买项
                        PnLog.d(TAG, "查询补单>> 没有查询到未消费的商品");

                    } else {
                        //处理第一个
                        InAppPurchaseDataMy inAppPurchaseData = list.get(0);

                        String productid=inAppPurchaseData.getProductId();
                        // An empty product id stops here, before any broadcast.
                        if(TextUtils.isEmpty(productid)){
                            PnLog.e(TAG,"查询补单>> productid is empty, return!");
                            return;
                        }
                        PnLog.d(TAG, "查询补单>> 查询到存在未消费的商品: "+productid + " consumptionState: "
                                +inAppPurchaseData.getConsumptionState());

                        // Only items whose consumptionState is 0 are broadcast for restore. Any
                        // other state is logged and left alone.
                        if(inAppPurchaseData.getConsumptionState() == 0)
                        {
                            PnLog.d(TAG, "查询补单>> 需要补单的购买项："+productid);
                            //广播 补单
                            Intent intent = new Intent("PnSDKRequestPaymentNotification");
                            intent.putExtra("productid", productid);
                            intent.setPackage(PnApplication.mPnApplication.getPackageName());
                            PnApplication.mPnApplication.sendBroadcast(intent);
                        }
                    }
                }
            });
        }else {
            // A new BillingManager is made for every query, and its connection is closed in the
            // callback before the result is used. NoClassDefFoundError is caught so that a build
            // without the billing classes only logs the error.
            try {
                //初始化支付管理类
                final BillingManager mBillingManager = new BillingManager(activity, null);
                //查询未完成的订单 查询订单是异步的
                mBillingManager.queryUnacknowlegePurchase(new IPurchaseResponseListener() {
                    @Override
                    public void onPurchaseResponse(List<Purchase> purchases) {
                        // The manager captured from the enclosing scope is the one created for
                        // this query.
                        PnLog.d(TAG, "查询补单>> billingManager: " + mBillingManager.toString());
                        //关闭连接
                        mBillingManager.billingClientEndConnection();
                        // With nothing pending, the list of orders already being restored is
                        // cleared as well.
                        if (purchases == null||purchases.size()==0) {
                            //没有未确认的购买项
                            PnLog.d(TAG, "查询补单>> 没有查询到未确认的购买项");
                            // repayOrderIdList is static on BillingManager, so this clears it for
                            // every caller.
                            BillingManager.repayOrderIdList.clear();
                            return;
                        }
                        //处理第一个
                        Purchase purchase = purchases.get(0);

                        //订单号
                        String responseJson = purchase.getOriginalJson();
                        JSONObject obj;
                        String productid = "";
                        String paymentOrderId = "";
                        try {

                            PnLog.d(TAG, "查询补单>> 解析购买项JSON数据:" + responseJson);

                            // If parsing fails, productid stays empty, and the check below returns
                            // without broadcasting.
                            obj = new JSONObject(responseJson);
                            productid = obj.getString("productId");
                            // getString throws when a key is missing. With productId present but
                            // orderId missing, productid is already set while paymentOrderId stays
                            // empty, so the flow continues with an empty order id.
                            paymentOrderId = obj.getString("orderId");
                        } catch (JSONException e) {
                            PnLog.e(TAG, "查询补单>> 解析购买项JSON数据发生错误：");
                            e.printStackTrace();
                        }
                        if (TextUtils.isEmpty(productid)) {
                            PnLog.e(TAG, "查询补单>> 购买项id为null，return");
                            return;
                        }

                        //判断当前购买订单是否已经正在进行(补单和线上不能同时执行)
                        if (!TextUtils.isEmpty(BillingManager.mPurchasingOrderId)
                                && TextUtils.equals(paymentOrderId, BillingManager.mPurchasingOrderId)) {
                            // When this order is the one currently being bought, the restore is
                            // skipped once and mPurchasingOrderId is reset, so the next query
                            // treats the same order as an ordinary restore.
                            PnLog.w(TAG, "购买任务未结束，不执行补单相关操作。");
                            //清空线上存储的orderId
                            BillingManager.mPurchasingOrderId = "";
                            return;
                        } else {
                            //补单
                            //判断当前订单是否已经发起了补单
                            if (BillingManager.repayOrderIdList.contains(paymentOrderId)) {
                                //如果列表包含该订单号 代表需要补单的订单已经发起了补单
                                PnLog.w(TAG, "该订单正在执行补单...return。");
                                //移除掉该订单
                                BillingManager.repayOrderIdList.remove(paymentOrderId);
                                return;
                            }
                            // Reaching here means the order is neither being bought nor in
                            // repayOrderIdList. An order found in that list is removed from it
                            // above, so the next query that finds it again comes here and
                            // broadcasts.
                            PnLog.d(TAG, "查询补单>> 发起补单: " + productid);
                            //广播 补单
                            Intent intent = new Intent("PnSDKRequestPaymentNotification");
                            intent.putExtra("productid", productid);
                            // exchange=true marks this broadcast as a restore of an earlier
                            // purchase. The HarmonyOS path sends the same action without this
                            // extra.
                            intent.putExtra("exchange", true);
                            intent.setPackage(PnApplication.mPnApplication.getPackageName());
                            PnApplication.mPnApplication.sendBroadcast(intent);
                        }
                    }
                });
            } catch (NoClassDefFoundError e) {
                // Only NoClassDefFoundError is caught; any other error from BillingManager reaches
                // the caller.
                PnLog.e(TAG, "BillingManager init error.");
                e.printStackTrace();
            }
        }
    }

    /**
     * The atauth_key config is required: when it is empty this returns without calling the
     * listener. A success with an empty token also returns without a callback. A failure reports
     * false to the listener first and then shows the message on the main thread. If context is not
     * an Activity, null is passed to showMessage.
     */
    private void ali(final Context context, final ILoginListener listener) {
        //sdkInfo
        final String sdkInfo = PnConfigParameterUtil.getConfig("atauth_key");

        PnLog.d(TAG,"阿里一键登录>> atauth_key is empty: " + TextUtils.isEmpty(sdkInfo));
        if(TextUtils.isEmpty(sdkInfo)){
            PnLog.e(TAG,"阿里一键登录>> atauth_key is empty , return!");
            return;
        }
        // Only the failure path moves to the main thread, to show its message; the success path
        // calls the listener on whatever thread delivers the token.
        TokenResultListener tokenResultListener = new TokenResultListener() {

            @Override
            public void onTokenSuccess(final String token) {
                PnLog.d(TAG,"阿里一键登录>> onTokenSuccess()>> get mobile login token !");
                if(TextUtils.isEmpty(token)){
                    PnLog.e(TAG,"get mobile login token is empty ,return!");
                    return;
                }
                // The token goes in the second argument, and the other three strings are empty.
                listener.onLoginResult(true, token, "", "", "");
            }

            @Override
            public void onTokenFailed(final String tokenFailedJson) {
                if (!TextUtils.isEmpty(tokenFailedJson)) {
                    PnLog.d(TAG, "阿里一键登录>> onTokenFailed()>> get mobile login failed !" + tokenFailedJson);
                } else {
                    PnLog.d(TAG, "阿里一键登录>> onTokenFailed()>> get mobile login failed !");
                }
                listener.onLoginResult(false, "", "", "", "");
                JsUtils.executeMain(new Runnable() {
                    @Override
                    public void run() {
                        // getErrorMsg turns the failure JSON into display text; an empty result
                        // falls back to the fixed restart text below.
                        String toastMsg = AliMobileLoginHelper.getErrorMsg(tokenFailedJson);
                        PnLog.d(TAG, "ali tokenResultListener>> onTokenFailed: " + toastMsg);
                        if (!TextUtils.isEmpty(toastMsg)) {

                            if(context instanceof Activity){
                                PnMessage.showMessage((Activity)context, toastMsg);
                            }else{
                                PnMessage.showMessage(null, toastMsg);
                            }


                        } else {

                            if(context instanceof Activity){
                                PnMessage.showMessage((Activity)context, "一键登录失效，重启游戏");
                            }else{
                                PnMessage.showMessage(null, "一键登录失效，重启游戏");
                            }

                        }
                    }
                });
            }
        };

        // getAliAuthSdkinfo reads the same atauth_key that was checked above, and the new listener
        // is handed to getInstance on every call.
        aliMobileLoginHelper = AliMobileLoginHelper.getInstance(context, tokenResultListener, getAliAuthSdkinfo());
        PnLog.v(TAG, "阿里一键登录>>  --start--");
        // The orientation comes from the context; the two empty strings are passed as they are.
        aliMobileLoginHelper.getLoginToken(PnUtils.getScreenOrientation(context), "", "");
    }

    /**
     * 读取 atauth_key 配置
     *
     * @return
     */
    public static String getAliAuthSdkinfo() {
        // Null and empty config both yield "", so callers can check the result with
        // TextUtils.isEmpty and need no null check.
        String sdkInfo = PnConfigParameterUtil.getConfig("atauth_key");
        if(TextUtils.isEmpty(sdkInfo)){
            PnLog.e(TAG,"阿里一键登录>> 缺少atauth_key配置!");
            return "";
        }
        PnLog.d(TAG,"阿里一键登录>> sdkInfo loaded");
        return sdkInfo;
    }

    private void initWechat(){
        // WeChat registration uses the application context, not an Activity, and is skipped
        // entirely when no app id is configured.
        String appId  = WechatHelper.getAppId();
        if(!TextUtils.isEmpty(appId)){
            PnLog.d(TAG,"初始化微信。");
            WechatHelper.regToWx(PnApplication.mPnApplication);
        }
    }



    /**
     * 请求权限
     *
     * @param activity
     * @param listener
     * @param providerType
     * @param isNecessary 是否是必须的权限 ，true代表如果权限不足则不继续游戏；false反之
     * @param permissions
     */
    public void requestPermissions(final Activity activity, IRequestPermissionsListener listener, String providerType, boolean isNecessary, String... permissions) {
        PnLog.d(TAG, String.format(Locale.CHINA, "requestPermission(activity, %s , permissions)", providerType));
        // The requested permissions pass through two PnUtils filters before anything is checked or
        // requested.
        List<String> manifestExistPermissionsList = PnUtils.checkPermissions(activity, permissions);

        List<String> existPermissionsList = PnUtils.excludeNormalPermissions(manifestExistPermissionsList);

        // A null or empty result after filtering fails the listener at once, without registering
        // the receiver or opening any screen.
        if(existPermissionsList==null||existPermissionsList.size()==0){
            PnLog.e(TAG,"请求的权限没有在AndroidManifest.xml中声明,return!");
            listener.onFailed();
            return;
        }


        String[] existPermissionsArray =new String[existPermissionsList.size()];
        existPermissionsList.toArray(existPermissionsArray);

        // This loop only builds a log line.
        StringBuffer existPermissions=new StringBuffer();
        if(existPermissionsArray.length>0) {
            for (int i = 0; i < existPermissionsArray.length; i++) {
                existPermissions.append(existPermissionsArray[i]).append(" ");
            }
            PnLog.d(TAG, "existPermissionsArray: " + existPermissions.toString());
        }

        // 判断是否已经授予权限，授予了就不需要申请
        if(isPermissionsGranted(existPermissionsArray)){
            // With everything already granted, onSuccess is called at once and no receiver or
            // screen is involved.
            PnLog.d(TAG, "权限已授予");
            listener.onSuccess();
            return;
        }
        // Stored only when a request screen will open; an already-granted call leaves any previous
        // listener in place.
        requestPermissionsListener=listener;

        IntentFilter filter = new IntentFilter(REQUEST_PERMISSION_ACTION);

        // RECEIVER_NOT_EXPORTED stops other apps from delivering to this receiver; the receiver
        // unregisters itself after its first broadcast.
        PnApplication.mPnApplication.registerReceiver(permissionsBroadcastReceiver, filter,Context.RECEIVER_NOT_EXPORTED);


        // This has to follow the isPermissionsGranted call above. That call rebuilds
        // waitingGrantlist, so only the permissions still ungranted are passed on to the request
        // screen.
        String[] permissionsName=new String[waitingGrantlist.size()];
        waitingGrantlist.toArray(permissionsName);


        // providerType is handed on as the intent's extra.
        toRequestPermissions(activity,isNecessary,providerType,permissionsName);
    }


    public void toRequestPermissions(Activity activity,boolean isNecessary,String providerType,String[] permissionsName){
        // Permissions, isNecessary and providerType travel as plain intent extras rather than in a
        // bundle.
        Intent Intent = new Intent(activity, PnMainActivity.class);
        Intent.putExtra("type", "permisssion");
        Intent.putExtra("permissionsName",permissionsName);
        Intent.putExtra("isNecessary",isNecessary);
        Intent.putExtra("extra",providerType);
        activity.startActivity(Intent);
    }

    /**
     * 获取未授权的权限
     */
    public String[] getDeniedPermissionsArray() {

        // The no-argument isPermissionsGranted first prunes granted entries from waitingGrantlist,
        // so the array holds only those still denied; null means nothing is left to grant.
        if(isPermissionsGranted()){
            return null;
        }
        String []permissionsName=new String[waitingGrantlist.size()];

        return waitingGrantlist.toArray(permissionsName);
    }

    /**
     * 请求权限的结果回调
      */
    public interface IRequestPermissionResult{
        /**
         * result is a PackageManager grant code, for example 0 for granted or -1 for denied, for
         * both QUERY and PERMIT.
         */
        public void onResponseResult(int result);
    }


    /**
     * The callback is stored for every type. QUERY answers at once with the checkSelfPermission
     * value (0 granted, -1 denied). The PERMIT result arrives later through
     * onRequestPermissionsResult. For an unknown type the stored callback is never called.
     */
    public void permission(final Activity activity , String type , String permission, final IRequestPermissionResult requestPermissionResult){
        PnLog.d(TAG, String.format(Locale.CHINA, "permission(activity , %s , %s)", type , permission));
        // Stored before the switch, so even after QUERY this callback also receives any later
        // onRequestPermissionsResult call.
        mIRequestPermissionResult = requestPermissionResult;
        switch (type){

            case "QUERY": {
                // 查询权限状态
                PnLog.d(TAG, "查询权限状态");
                // Checked against the given Activity; the answer is returned at once.
                int state = ContextCompat.checkSelfPermission(activity, permission);
                requestPermissionResult.onResponseResult(state);
            }
            break;
            case "PERMIT": // 请求权限
                PnLog.d(TAG, "请求权限");
                // Only the single given permission is requested; its result arrives later through
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_PERMISSION_CODE);
                break;
            case "SETTING":// 到设置页面
                PnLog.d(TAG, "跳转设置页面");
                // Opens the settings screen; nothing is reported to requestPermissionResult from
                // here.
                new LSettingPage(new ActivitySource(activity)).start(5);
                break;
            default:
                break;
        }
    }


    /**
     * Replaces waitingGrantlist with this request's permissions, then prunes the granted ones.
     * Arrays.asList returns a fixed-size list, so it is copied into an ArrayList because the
     * pruning removes elements from it.
     */
    private boolean isPermissionsGranted(String[] permissionsNames){
        PnLog.v(TAG,"判断是否已授予权限?");
        List<String> tempList=Arrays.asList(permissionsNames);
        // The new list replaces the old one, so entries left over from an earlier request are
        // dropped.
        waitingGrantlist=new ArrayList<>(tempList);

        return isPermissionsGranted();
    }


    /**
     * 判断权限列表是否授权
     * @return
     */
    public boolean isPermissionsGranted(){
        // This branch returns false, while an empty list reaches the end and returns true.
        if(waitingGrantlist==null){
            PnLog.d(TAG, "没有要请求的权限， return false");
            return false;
        }

        int size = waitingGrantlist.size();
        PnLog.d(TAG,"需要判断是否授权的权限数量: " + size);

        if(size>0){
            // Removing an entry shifts later ones left, so i-- makes the next pass re-check the
            // same index: with [A, B] and A granted, A is removed, i returns to 0 and B is checked
            // at index 0.
            for(int i = 0; i<waitingGrantlist.size(); i++) {
                int checkCode = ContextCompat.checkSelfPermission(PnApplication.mPnApplication, waitingGrantlist.get(i));
                if(checkCode==PackageManager.PERMISSION_GRANTED) {
                    PnLog.d(TAG, waitingGrantlist.get(i)+ "已授权");
                    //实时更新 被禁止权限list
                    removeDeniedPermission(waitingGrantlist.get(i));
                    removeProhibitPermission(waitingGrantlist.get(i));
                    waitingGrantlist.remove(waitingGrantlist.get(i));
                    i--;
                }
            }
        }

        PnLog.d(TAG,"未授权的权限数量: " + waitingGrantlist.size());

        // True once every entry has been granted, which includes a list that was empty to begin
        // with.
        return waitingGrantlist.size()==0;
    }


    /**
     * activity对request的回调做了回调
     * @param permission
     * @param grantCode
     */
    public void onRequestPermissionsResult(String permission, int grantCode){
        PnLog.d(TAG,"请求权限结果，permission：" + permission + ",结果：" + grantCode);
        // The latest permission() callback hears every result, whichever permission it asked
        // about.
        if (mIRequestPermissionResult != null) {
            mIRequestPermissionResult.onResponseResult(grantCode);
        }

        // Permissions outside the current waiting list only reach the callback above and cannot
        // trigger the broadcast.
        if (waitingGrantlist.contains(permission) ) {
            // A denied result changes nothing here and sends no broadcast.
            if (grantCode == PackageManager.PERMISSION_GRANTED) {
                waitingGrantlist.remove(permission);
                //实时更新 被禁止权限list

                removeDeniedPermission(permission);

                removeProhibitPermission(permission);

                // Rechecks what remains against the system, and the broadcast goes out only once
                // the list is empty: waiting for [CAMERA, MIC], a CAMERA grant leaves [MIC] while
                // MIC is still denied, so nothing is sent yet.
                if(isPermissionsGranted()){
                    //授予权限
                    Intent intent = new Intent(REQUEST_PERMISSION_ACTION);
                    // grantCode here is always PERMISSION_GRANTED, the value the receiver tests
                    // for.
                    intent.putExtra("responseCode", grantCode);
                    intent.setPackage(PnApplication.mPnApplication.getPackageName());
                    PnApplication.mPnApplication.sendBroadcast(intent);
                }


            }
        }
    }
    // 权限请求广播
    private BroadcastReceiver permissionsBroadcastReceiver = new BroadcastReceiver() {


        @Override
        public void onReceive(Context context, Intent intent) {
            PnLog.d(TAG,"接收权限广播");
            // A null intent calls neither listener method, but the receiver still unregisters
            // below.
            if(intent!=null){
                //接收广播后通过responseCode去判断是否授予了权限
                int responseCode = intent.getIntExtra("responseCode", -1);
                if(responseCode==PackageManager.PERMISSION_GRANTED){
                    //授予权限
                    if(requestPermissionsListener!=null)
                        requestPermissionsListener.onSuccess();
                }else{
                    //拒绝授权
                    if(requestPermissionsListener!=null)
                        requestPermissionsListener.onFailed();
                }
            }
            // After unregistering, requestPermissions registers it again on the next request that
            // needs a screen.
            context.unregisterReceiver(this);
        }
    };

    /**
     * 保存被禁止的权限
     * @param permission 权限
     */
    public void saveProhibitPermission(String permission){
        // The list is one string in which each entry is followed by a comma, for example "a,b,".
        String prohibitPermissions=(String)PnSP.get("prohibitPermissions" , "");
        PnLog.d(TAG,"被禁止的权限: " + prohibitPermissions);
        // contains is a plain substring check on the whole stored string.
        if(prohibitPermissions.contains(permission)){
            PnLog.d(TAG,"被禁止的权限列表中已经包含 " + permission);
            return;
        }
        // The buffer starts from the stored text, so the new entry and its comma are appended
        // after it.
        StringBuffer sb=new StringBuffer(prohibitPermissions);
        sb.append(permission).append(",");
        PnLog.d(TAG,"新增后的被禁止的权限: " + sb.toString());
        PnSP.put("prohibitPermissions", sb.toString());
    }

    /**
     * 查询某个权限是否被禁用
     * @param permission
     */

    public boolean isProhibitPermission(String permission){
        String prohibitPermissions=(String)PnSP.get("prohibitPermissions" , "");
        // Splitting "a,b," gives ["a", "b"], and an empty stored string gives [""], which the
        // empty check below skips.
        String[] prohibitPermissionsArray=prohibitPermissions.split(",");
        if(prohibitPermissionsArray!=null){
            for(int i=0;i<prohibitPermissionsArray.length;i++){
                String tempPermission=prohibitPermissionsArray[i];
                if(TextUtils.isEmpty(tempPermission)){
                    continue;
                }
                // Entries that have since been granted are pruned from storage as the loop finds
                // them.
                int checkCode = ContextCompat.checkSelfPermission(PnApplication.mPnApplication, tempPermission);
                if(checkCode==PackageManager.PERMISSION_GRANTED){
                    PnLog.d(TAG,"在禁止权限列表中，包含已授权的权限，移除。");
                    removeProhibitPermission(tempPermission);

                    // Returns false early when the permission asked about is among those now
                    // granted.
                    if(TextUtils.equals(permission,tempPermission)){
                        return false;
                    }
                }
            }
        }

        // The final answer is a substring test on the string read before pruning.
        return prohibitPermissions.contains(permission);
    }

    /**
     * 移除被禁止的权限
     * @param permission 权限
     */

    public void removeProhibitPermission(String permission){
        // replace removes every occurrence of the text but leaves its comma, so "a,b," minus "a"
        // becomes ",b,"; the split in isProhibitPermission skips the empty piece.
        String prohibitPermissions=(String)PnSP.get("prohibitPermissions" , "");
        PnLog.d(TAG,"记录的禁止权限列表："+prohibitPermissions);
        if(prohibitPermissions.contains(permission)){
            prohibitPermissions=prohibitPermissions.replace(permission,"");
            PnLog.d(TAG,permission+"已经授权，更新记录的禁止权限列表。更新后列表："+prohibitPermissions);
        }
        // The value is written back even when nothing was removed.
        PnSP.put("prohibitPermissions", prohibitPermissions);
    }

    /**
     * 保存被拒绝的权限
     * @param permission 权限
     */
    public void saveDeniedPermission(String permission){
        // Uses the same comma-terminated format and substring check as the prohibited list, under
        // the deniedPermissions key.
        String deniedPermissions=(String)PnSP.get("deniedPermissions" , "");
        PnLog.d(TAG,"被拒绝的权限: " + deniedPermissions);
        if(deniedPermissions.contains(permission)){
            PnLog.d(TAG,"被拒绝的权限列表中已经包含 " + permission);
            return;
        }
        StringBuffer sb=new StringBuffer(deniedPermissions);
        sb.append(permission).append(",");
        PnLog.d(TAG,"新增后的被拒绝的权限: " + sb.toString());
        PnSP.put("deniedPermissions", sb.toString());
    }

    /**
     * 查询某个权限是否被拒绝
     * @param permission
     */

    public boolean isDeniedPermission(String permission){
        String deniedPermissions=(String)PnSP.get("deniedPermissions" , "");
        // Same pruning pass as isProhibitPermission: granted entries are removed from storage as
        // they are found.
        String[] deniedPermissionsArray=deniedPermissions.split(",");
        if(deniedPermissionsArray!=null){
            for(int i=0;i<deniedPermissionsArray.length;i++){
                String tempPermission=deniedPermissionsArray[i];
                if(TextUtils.isEmpty(tempPermission)){
                    continue;
                }
                int checkCode = ContextCompat.checkSelfPermission(PnApplication.mPnApplication, tempPermission);
                if(checkCode==PackageManager.PERMISSION_GRANTED){
                    PnLog.d(TAG,"在未授权列表中，包含已授权的权限，移除。");
                    removeDeniedPermission(tempPermission);
                    if(TextUtils.equals(permission,tempPermission)){
                        return false;
                    }
                }
            }
        }

        // As in the prohibited check, the answer comes from the string read before pruning.
        return deniedPermissions.contains(permission);
    }

    /**
     * 移除被拒绝的权限
     * @param permission 权限
     */
    public void removeDeniedPermission(String permission){
        // Same replace rule as removeProhibitPermission: "a,b," minus "b" becomes "a,,", and the
        // split skips the empty pieces.
        String deniedPermissions=(String)PnSP.get("deniedPermissions" , "");
        PnLog.d(TAG,"记录的未授权列表："+deniedPermissions);
        if(deniedPermissions.contains(permission)){
            deniedPermissions=deniedPermissions.replace(permission,"");

            PnLog.d(TAG,permission+"已经授权，更新记录的未授权列表。更新后列表："+deniedPermissions);
        }
        PnSP.put("deniedPermissions", deniedPermissions);
    }

}
