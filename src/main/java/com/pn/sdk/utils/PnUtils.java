/*
 * Static helpers the SDK calls for configuration lookups, device identity, translations, app and
 * device facts, permissions and page handling. Most getters read PnSP through spString, which
 * turns a missing or null value into "", so callers test results with TextUtils.isEmpty.
 * initDeviceId races an OAID lookup against a main-thread timeout, and a shared AtomicBoolean lets
 * finishDeviceId complete only once. getTextTranslate keeps a parsed JSON cache tied to the raw SP
 * string it came from, and clearCacheTranslateText forces a rebuild after a language change. Many
 * helpers dereference PnApplication.mPnApplication, so they can only run once the application
 * object has been set.
 */
package com.pn.sdk.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.belletec.eventAnalyzer.network.NetworkTypeHelper;
import com.belletec.eventAnalyzer.upload.DeviceInfo;
import com.belletec.eventAnalyzer.upload.OaidHelper;
import com.belletec.eventAnalyzer.upload.Pair;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.pn.sdk.api.Api;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.fragment.BaseFragment;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SDK 通用工具
 * Values live in PnSP (persistent) and PnApplication.tempCache (process), under the keys their
 * other readers and writers use.
 */
public class PnUtils {

    private static final String TAG = "PnSDK PnUtils";

    /** 上次发起支付/分享/登录的时间（秒），三者共用 3 秒限制 */
    public static long lastClick = 0;

    /** 当前语言的多语言文本（解析自 SP translateContent），语言切换时清除 */
    private static JSONObject translateCache;
    /**
     * Raw SP text that translateCache was parsed from. A different stored string forces a reparse
     * even without clearCacheTranslateText.
     */
    private static String translateSource;

    /** 发起登录的页面，授权成功后关闭 */
    private static WeakReference<Activity> signActivity;

    /** OAID 获取超时，与 OaidHelper 中 MdidSdkHelper 的超时一致 */
    private static final long OAID_TIMEOUT_MILLIS = 5000;

    // region 配置与存储

    private static String spString(String key) {
        // PnSP.get may return any stored type, so String.valueOf normalizes it, and a null becomes
        // "" rather than "null".
        Object value = PnSP.get(key, "");
        return value == null ? "" : String.valueOf(value);
    }

    /** 国内包：config region == cn */
    public static boolean isCN() {
        // TextUtils.equals is null-safe, so a missing region gives false. The match is
        // case-sensitive, so "CN" does not count.
        return TextUtils.equals(PnConfigParameterUtil.getConfig(PnConfigParameterUtil.CONFIG_KEY_REGION), "cn");
    }

    public static String getAppId() {
        return spString(PnSP.KEY_APPID);
    }

    public static String getAppKey() {
        return spString(PnSP.KEY_APPKEY);
    }

    /** 渠道，含系统语言后缀，如 google_en（PnSDK.saveInit） */
    public static String getChannel() {
        return spString(PnSP.KEY_CHNNEL);
    }

    public static boolean isHuaweiChannel() {
        // Case-insensitive substring test: for example, Huawei_zh lowercases to huawei_zh and
        // matches. Locale.ROOT keeps the lowering independent of the device locale.
        return getChannel().toLowerCase(Locale.ROOT).contains("huawei");
    }

    /** 语言：setLanguage/init 传入的 langid，否则 config default_language */
    public static String getLanguage() {
        // An empty stored langid falls back to the config default_language value.
        String langId = spString(PnSP.KEY_LANG_ID);
        if (TextUtils.isEmpty(langId)) {
            langId = PnConfigParameterUtil.getConfig(PnConfigParameterUtil.CONFIG_KEY_LANGUAGE);
        }
        return langId;
    }

    /** 系统语言，如 en */
    public static String getSyslang() {
        return Locale.getDefault().getLanguage();
    }

    /** 登录方式 atauth/ntauth 是否配置（config atauth_key/ntauth_key） */
    public static boolean containProvider(String provider) {
        // The key is built by suffix, so provider atauth looks up atauth_key. An empty or missing
        // value means not configured.
        return !TextUtils.isEmpty(PnConfigParameterUtil.getConfig(provider + "_key"));
    }

    /** 是否已同意条款（JsApi notify PnSDKTermNotification 写入） */
    public static boolean termAgreed() {
        // The value may be stored as a Boolean or as a string. Both pass through String.valueOf,
        // so only a case-insensitive "true" counts.
        Object agreed = PnSP.get(PnSP.KEY_TERMS_AGREE, false);
        return agreed != null && Boolean.parseBoolean(String.valueOf(agreed));
    }

    /** 是否输出敏感日志（与 PnLog.i_permission 同一开关） */
    public static boolean isPrivateTrackLog() {
        return PnLog.isOutLog;
    }

    /** 防沉迷状态（页面写入 tempCache privateAntiAStatus） */
    public static String getAAStatus() {
        // tempCache lives only for the process, so this is "" until a page writes the key during
        // the current run.
        String status = PnApplication.tempCache.get("privateAntiAStatus");
        return status == null ? "" : status;
    }

    /** 防沉迷检查只对国内包的登录用户 */
    public static boolean isAntiaddiction() {
        // Short-circuits, so Api.isSigned is consulted only in CN builds.
        return isCN() && Api.isSigned();
    }

    public static String getOneToken() {
        return spString(PnSP.KEY_ONE_TOKEN);
    }

    public static String getFirebaseToken() {
        return spString(PnSP.KEY_FIREBASE_TOKEN);
    }

    public static String getDeviceId() {
        return spString(PnSP.KEY_DEVICE_ID);
    }

    public static String getOAID() {
        return spString(PnSP.KEY_OAID);
    }

    /** 统计(EvsaNor)设备ID，由 initDeviceId 写入 */
    public static String getTapdbid() {
        return spString(PnSP.KEY_EVSANOR_DEVICE_ID);
    }

    /** 本机生成的 GUID，首次使用时生成并保存 */
    public static String getGuid() {
        String guid = spString("guid");
        if (TextUtils.isEmpty(guid)) {
            guid = DeviceInfo.generateUuid();
            PnSP.put("guid", guid);
        }
        return guid;
    }

    // endregion

    // region 设备ID

    /**
     * Stores SP deviceId (ANDROID_ID, else the GUID), evsanorDeviceId and, in CN builds, oaid
     * from the MSA SDK, then calls back exactly once with the device id. The OAID lookup may
     * never answer, so a timeout finishes it.
     */
    public static void initDeviceId(Context context, final IDeviceIdListener listener) {
        // The application context is used because the timeout and OAID callbacks can fire after
        // the caller's own context has ended.
        final Context appContext = context.getApplicationContext();
        // Shared by the timeout, the OAID callback and the catch path. Whichever reaches
        // finishDeviceId first proceeds, and the others return at once.
        final AtomicBoolean done = new AtomicBoolean(false);
        // Outside CN builds no OAID is sought, and the listener is answered synchronously on the
        // calling thread.
        if (!isCN()) {
            finishDeviceId(appContext, null, done, listener);
            return;
        }
        // Armed before the lookup starts, so a lookup that never calls back still finishes after
        // OAID_TIMEOUT_MILLIS. This path runs on the main thread.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // done is already true when the OAID arrived first. The finish call below then
                // returns immediately, so only this log line depends on the check.
                if (!done.get()) {
                    PnLog.w(TAG, "获取OAID超时");
                }
                finishDeviceId(appContext, null, done, listener);
            }
        }, OAID_TIMEOUT_MILLIS);
        try {
            // The oaid passed to onIdsValid may be null, for example on x86 where OaidHelper does
            // not read the supplier.
            new com.pn.sdk.thirdHelper.OaidHelper(new com.pn.sdk.thirdHelper.OaidHelper.AppIdsUpdater() {
                @Override
                public void onIdsValid(String oaid) {
                    finishDeviceId(appContext, oaid, done, listener);
                }
            }).getDeviceIds(appContext);
        } catch (Throwable throwable) {
            PnLog.e(TAG, "获取OAID失败: " + throwable);
            finishDeviceId(appContext, null, done, listener);
        }
    }

    private static void finishDeviceId(Context context, String oaid, AtomicBoolean done, IDeviceIdListener listener) {
        // compareAndSet lets exactly one caller through, even when the timeout and the OAID
        // callback race on different threads.
        if (!done.compareAndSet(false, true)) {
            return;
        }
        // An empty oaid leaves any earlier stored OAID in place rather than clearing it.
        if (!TextUtils.isEmpty(oaid)) {
            PnSP.put(PnSP.KEY_OAID, oaid);
        }
        // A stored id wins, so the value stays stable across calls. ANDROID_ID is read only when
        // nothing is stored, and the GUID is used only if ANDROID_ID is empty too.
        String deviceId = getDeviceId();
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = getGuid();
            }
            PnSP.put(PnSP.KEY_DEVICE_ID, deviceId);
        }
        // Rewritten on each finish so it matches deviceId.
        PnSP.put(PnSP.KEY_EVSANOR_DEVICE_ID, deviceId);
        PnLog.d(TAG, "deviceId: " + deviceId + " oaid: " + getOAID());
        // listener must be non-null. This runs on the main thread after a timeout, on the OAID
        // callback's thread, or on the caller's thread.
        listener.onDeviceId(deviceId);
    }

    // endregion

    // region 多语言

    /**
     * Text for key from the translations the pages save (SP translateContent, a JSON object of
     * key to text, or of language id to such an object, picked by getLanguage()); the key
     * itself when there is none.
     */
    public static String getTextTranslate(String key) {
        String content = spString(PnSP.KEY_TRANSLATES_CONTENT);
        // Reparses only when there is no cache or the stored text has changed; otherwise the
        // parsed object is reused.
        if (translateCache == null || !TextUtils.equals(content, translateSource)) {
            // Invalid or empty content returns the key and leaves the cache as it was, and the
            // check runs again on the next call.
            if (!isJSONObject(content)) {
                return key;
            }
            try {
                JSONObject all = new JSONObject(content);
                // An object under the current language id is preferred: for example,
                // {"en":{"OK":"Okay"}} with language en gives Okay for OK. Otherwise the whole
                // object is used as a flat key-to-text map.
                JSONObject texts = all.optJSONObject(getLanguage());
                // The language choice is baked into the cache. After a language change the content
                // string is unchanged, so only clearCacheTranslateText triggers a new pick.
                translateCache = texts != null ? texts : all;
                translateSource = content;
            } catch (Exception e) {
                return key;
            }
        }
        String text = translateCache.optString(key);
        // optString gives "" for a missing key, so missing and empty texts both fall back to the
        // key itself.
        return TextUtils.isEmpty(text) ? key : text;
    }

    /** 语言切换后重新按新语言取文本 */
    public static void clearCacheTranslateText() {
        // translateSource is kept, but a null cache alone forces a reparse on the next lookup.
        translateCache = null;
    }

    // endregion

    // region 应用与设备信息

    private static PackageInfo getPackageInfo() {
        try {
            return PnApplication.mPnApplication.getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Callers read null as unknown: getVersion then gives "" and getVersionCode gives 0.
            return null;
        }
    }

    public static String getPackageName() {
        return PnApplication.mPnApplication.getPackageName();
    }

    public static String getAppName() {
        return String.valueOf(PnApplication.mPnApplication.getApplicationInfo()
                .loadLabel(PnApplication.mPnApplication.getPackageManager()));
    }

    public static String getVersion() {
        PackageInfo info = getPackageInfo();
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static int getVersionCode() {
        PackageInfo info = getPackageInfo();
        return info == null ? 0 : info.versionCode;
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceInfo() {
        return Build.MODEL;
    }

    /** 分辨率，如 1080x2340 */
    public static String getFbl() {
        Pair metrics = DeviceInfo.getScreenMetrics(PnApplication.mPnApplication);
        return metrics.getFirst() + "x" + metrics.getSecond();
    }

    /** 签名哈希（SP hashkey），需要一个 Activity 来计算 */
    public static String getHashKey() {
        String hashKey = spString(PnSP.KEY_HASH_KEY);
        Activity activity = PnApplication.currentActivity;
        // Computed only when nothing is stored and an Activity is current. Otherwise the stored
        // value, possibly "", is returned unchanged.
        if (TextUtils.isEmpty(hashKey) && activity != null) {
            try {
                hashKey = CometUtility.getHashKey(activity);
            } catch (Exception e) {
                PnLog.e(TAG, "getHashKey error: " + e);
            }
            // Only a non-empty hash is saved, so a failed computation is retried on a later call.
            if (!TextUtils.isEmpty(hashKey)) {
                PnSP.put(PnSP.KEY_HASH_KEY, hashKey);
            }
        }
        return hashKey;
    }

    public static String getNetworkType(Context context) {
        return NetworkTypeHelper.getNetworkType(context);
    }

    public static String getOperatorName(Context context) {
        return DeviceInfo.getCarrierName(context);
    }

    public static boolean hasSimCard() {
        TelephonyManager tm = (TelephonyManager) PnApplication.mPnApplication.getSystemService(Context.TELEPHONY_SERVICE);
        // Only SIM_STATE_READY counts. An absent, locked or unknown SIM, or no telephony service,
        // gives false.
        return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /** Google Play 服务可用时支持谷歌支付 */
    public static boolean supportIAP() {
        // A Throwable from the Play services check, such as the library being absent, reports
        // false instead of propagating.
        try {
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(PnApplication.mPnApplication)
                    == ConnectionResult.SUCCESS;
        } catch (Throwable throwable) {
            PnLog.w(TAG, "supportIAP: " + throwable);
            return false;
        }
    }

    public static boolean fcmEnabled() {
        // Reads only whether the user allows notifications for this app; no messaging-service
        // state is checked.
        return NotificationManagerCompat.from(PnApplication.mPnApplication).areNotificationsEnabled();
    }

    public static boolean isInstalled(Context context, String packageName) {
        try {
            // Existence is tested by the lookup alone. On Android 11 and later, packages not
            // visible to this app also report false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isMainProcess(Context context) {
        String processName = null;
        // From Android P the name is read directly; earlier versions scan the running processes
        // for this pid.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            processName = Application.getProcessName();
        } else {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null && am.getRunningAppProcesses() != null) {
                for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                    // There is no break, but pids are unique, so at most one entry matches.
                    if (info.pid == android.os.Process.myPid()) {
                        processName = info.processName;
                    }
                }
            }
        }
        // The main process name equals the package name. A secondary process such as pkg:push, or
        // a name that was not found, gives false.
        return TextUtils.equals(processName, context.getPackageName());
    }

    /** 0 横屏（ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE），1 竖屏 */
    public static int getScreenOrientation(Context context) {
        // Only explicit landscape maps to landscape; square or undefined orientations report
        // portrait.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    /** 系统属性，读取失败或未设置时为 "" */
    public static String readProp(String key) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class, String.class);
            // get is static, so invoke takes null as the receiver. The "" argument is what the
            // property lookup returns when the key is unset.
            return (String) get.invoke(null, key, "");
        } catch (Throwable throwable) {
            return "";
        }
    }

    /** 与 manifest 中 FileProvider 的 authorities 一致 */
    public static String getFileproviderAuthorities() {
        return getPackageName() + ".fileprovider";
    }

    // endregion

    // region 文本

    /** 日志中隐藏密钥等内容，只保留首尾各 3 位 */
    public static String replaceStar(String str) {
        if (TextUtils.isEmpty(str)) {
            return str;
        }
        // Strings longer than 6 keep 3 characters at each end, so abcdefgh becomes abc**fgh.
        // Anything of 6 or fewer becomes all stars, so abc becomes ***. A null or empty input is
        // returned as it is.
        int keep = str.length() > 6 ? 3 : 0;
        StringBuilder builder = new StringBuilder(str.substring(0, keep));
        for (int i = keep; i < str.length() - keep; i++) {
            builder.append('*');
        }
        return builder.append(str.substring(str.length() - keep)).toString();
    }

    public static boolean isJSONObject(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        try {
            // Parsing is the test, so a syntax error or a top-level array gives false.
            new JSONObject(str);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isJSONArray(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        try {
            // Likewise, a top-level object or a syntax error gives false here.
            new JSONArray(str);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static String getCurrencySymbol(String currencyCode) {
        // Currency.getInstance throws for a code that is not ISO 4217. The symbol follows the
        // default locale, so USD may show as $ or US$.
        return Currency.getInstance(currencyCode).getSymbol();
    }

    // endregion

    // region 资源文件

    /** assets 中的文本，读取失败时为 "" */
    public static String getAssetsJson(String path) {
        return OaidHelper.readAssetText(PnApplication.mPnApplication, path);
    }

    public interface IReadFileContent {
        void onReadFileContent(String content);
    }

    /**
     * JS readFile: the asset path + "." + ext (ext without the dot), or path alone when ext is
     * empty; "" when it can't be read.
     */
    public static void readAssetWholeFileContent(Context context, String path, String ext, IReadFileContent listener) {
        // For example, path config/a with ext json opens config/a.json.
        String name = TextUtils.isEmpty(ext) ? path : path + "." + ext;
        // Falls back to the application when no context is given. The listener is then called
        // synchronously.
        Context ctx = context != null ? context : PnApplication.mPnApplication;
        listener.onReadFileContent(OaidHelper.readAssetText(ctx, name));
    }

    // endregion

    // region 权限

    /** manifest 中声明了的权限 */
    public static List<String> checkPermissions(Context context, String... permissions) {
        List<String> declared = new ArrayList<>();
        try {
            // Keeps the given permissions that the manifest requests, in argument order. If the
            // manifest requests none, or the lookup fails, the list is empty and no warning is
            // logged.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                List<String> requested = Arrays.asList(info.requestedPermissions);
                for (String permission : permissions) {
                    if (requested.contains(permission)) {
                        declared.add(permission);
                    } else {
                        PnLog.w(TAG, permission + " 没有在AndroidManifest.xml中声明");
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return declared;
    }

    /** 去掉安装时即授予的普通权限（protectionLevel normal） */
    public static List<String> excludeNormalPermissions(List<String> permissions) {
        List<String> result = new ArrayList<>();
        PackageManager pm = PnApplication.mPnApplication.getPackageManager();
        for (String permission : permissions) {
            try {
                PermissionInfo info = pm.getPermissionInfo(permission, 0);
                // protectionLevel combines a base level with flag bits, so it is masked first. A
                // normal permission that carries extra flags still counts as normal.
                if ((info.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_NORMAL) {
                    PnLog.d(TAG, permission + " 是普通权限，不需要申请");
                    continue;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Unknown permissions stay in the result, so they are still requested.
                PnLog.d(TAG, permission + " 无权限信息，按需要申请处理");
            }
            result.add(permission);
        }
        return result;
    }

    /**
     * Android 13+ 通知权限；用户已禁止（SP request_notification_over）时不再申请。
     * The result comes back through PnMainActivity.onRequestPermissionsResult (code 50001).
     */
    public static void requestPostNotificationsPermission(Activity activity) {
        // Below API 33, POST_NOTIFICATIONS is not a runtime permission, so nothing is asked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || activity == null) {
            return;
        }
        Object over = PnSP.get("request_notification_over", false);
        // The flag is parsed the same way as in termAgreed, so a Boolean or the string "true" both
        // stop the request.
        if (over != null && Boolean.parseBoolean(String.valueOf(over))) {
            PnLog.d(TAG, "通知权限已被禁止，不再申请");
            return;
        }
        // If the permission is already granted, no request is made and no result callback follows.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    Api.REQUEST_PERMISSION_CODE);
        }
    }

    // endregion

    // region 页面

    public static Activity getActivityFromView(View view) {
        Context context = view.getContext();
        // Unwraps base contexts, such as a ContextThemeWrapper, until an Activity appears. A chain
        // that ends in a non-wrapper gives null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** 地址带 disable_close_btn 的页面不显示关闭按钮 */
    public static void checkCloseBtnStatus(BaseFragment fragment, String url) {
        // Substring match anywhere in the URL, including query or fragment. This method only hides
        // the button and never shows it again.
        if (fragment != null && !TextUtils.isEmpty(url) && url.contains("disable_close_btn")) {
            fragment.setHiddenClose(true);
        }
    }

    public static void startUrlByBrowser(Context context, String url, boolean newTask) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // FLAG_ACTIVITY_NEW_TASK is required when context is not an Activity.
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            PnLog.e(TAG, "没有可以打开链接的应用: " + url);
        }
    }

    public static void addSignActivity(Activity activity) {
        // Held weakly so the remembered page can still be collected. A later call replaces the
        // earlier page.
        signActivity = new WeakReference<>(activity);
    }

    public static void finshSignActivity() {
        Activity activity = signActivity == null ? null : signActivity.get();
        // Cleared before finishing, so a second call does nothing.
        signActivity = null;
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    /** 是否退出游戏：确认后退出 */
    public static void isExitGame(final Activity activity) {
        // Skipped when the Activity is absent or already finishing.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Cancel only dismisses the dialog; only OK exits.
        new AlertDialog.Builder(activity)
                .setMessage(getTextTranslate("ALERT_EXIT_GAME"))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exit();
                    }
                })
                .show();
    }

    /** 退出游戏 */
    public static void exit() {
        PnApplication.exitApp();
    }

    // endregion
}
