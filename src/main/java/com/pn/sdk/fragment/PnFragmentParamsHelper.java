/*
 * Builds the argument Bundles that open each SDK web page. Every page except the open-url case
 * goes through params(), which points url at JsApi.HTML_BASE_PATH plus the page name and .html,
 * stores the page type, serializes the page data JSON into result, and sets openBilling. A
 * caller's extra map becomes the starting JSON, and the fixed keys are put on top of it, so a
 * fixed key replaces an extra entry with the same name. Of the pages built by params(), only
 * payment sets openBilling true.
 */
package com.pn.sdk.fragment;

import android.content.Intent;
import android.os.Bundle;

import com.pn.sdk.utils.PnLog;
import com.pn.sdk.wrappWebview.JsApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.Map;

/**
 * 各页面的Fragment参数：url 页面地址，result 页面数据(pageData)，type 页面类型，openBilling 是否初始化计费
 */
public class PnFragmentParamsHelper {

    private static final String TAG = "PnSDK PnFragmentParamsHelper";

    /** 首页(登录) */
    public static Bundle getMainParams() {
        // Gives a url ending in main.html, type main, result {} and openBilling false.
        return params("main", "main", new JSONObject(), false);
    }

    /** 短信登录，extra为bind时是绑定 */
    public static Bundle getRequestSmsLoginParams(Intent intent) {
        return params("requestsmslogin", "requestSmsLogin", extra(intent), false);
    }

    /** 邮箱登录，extra为bind时是绑定 */
    public static Bundle getRequestEmailLoginParams(Intent intent) {
        return params("requestemaillogin", "requestEmailLogin", extra(intent), false);
    }

    /** 权限说明页，由页面逐个申请权限 */
    public static Bundle getRequestPermissionParams(Intent intent) {
        String[] permissions = intent.getStringArrayExtra("permissionsName");
        boolean isNecessary = intent.getBooleanExtra("isNecessary", false);
        JSONObject result = extra(intent);
        try {
            // A missing permissionsName array becomes an empty JSON array for the page, while the
            // bundle entry below stays null.
            result.put("permissions", permissions == null ? new JSONArray() : new JSONArray(permissions));
            result.put("isNecessary", isNecessary);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Bundle bundle = params("permission", "permission", result, false);
        // The permissions are also stored as plain bundle entries, so PnPermissionFragment can
        // recheck the same permissions from its arguments when its view is destroyed.
        bundle.putStringArray("permissionsName", permissions);
        bundle.putBoolean("isNecessary", isNecessary);
        return bundle;
    }

    /** 支付页 */
    public static Bundle getPaymentParmas(String product, String srvid, String nonce, Map extraMap) {
        JSONObject result = toJson(extraMap);
        try {
            // A null product, srvid or nonce removes that key instead of storing null, because
            // JSONObject.put drops null values.
            result.put("productid", product);
            result.put("srvid", srvid);
            result.put("nonce", nonce);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params("payment", "payment", result, true);
    }

    /**
     * 用户中心、玩家报告：页面为type，target为type。
     * 调用方(PnSDK.userCenter/bugReport)依次传入 srvid, nickname, version
     */
    public static Bundle getNavigateParams(String type, String srvid, String nickname, String version, Map extraMap) {
        // Locale.ROOT keeps the page name independent of the device locale. For example, type
        // UserCenter opens usercenter.html, while the bundle type and the JSON target both keep
        // UserCenter.
        return params(type.toLowerCase(Locale.ROOT), type, roleJson(type, srvid, nickname, version, extraMap), false);
    }

    /** 应用评分，调用方(PnSDK.appReview)依次传入 srvid, nickname, version */
    public static Bundle getAppReviewParams(String srvid, String nickname, String version, Map extraMap) {
        return params("appreview", "appreview", roleJson("appreview", srvid, nickname, version, extraMap), false);
    }

    /** 服务页，target为服务名称 */
    public static Bundle getServiceParams(String type, String target, Map extraMap) {
        JSONObject result = toJson(extraMap);
        try {
            result.put("target", target);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The page is always openservice.html. Here type only sets the bundle's type entry, and
        // target tells the page which service to show.
        return params("openservice", type, result, false);
    }

    /** 第三方授权后向服务器完成登录，openid为第三方token或code */
    public static Bundle getRequestLoginParams(String type, String provider, String openid, String extra) {
        // This starts from an empty object rather than a map, so the page data holds just
        // provider, openid and extra.
        JSONObject result = new JSONObject();
        try {
            result.put("provider", provider);
            result.put("openid", openid);
            result.put("extra", extra);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params("requestlogin", type, result, false);
    }

    /** 打开url，options(如sdkOpenTerm、replace)放入参数 */
    public static Bundle getOpenUrlParams(String url, Map options) {
        Bundle bundle = new Bundle();
        // This is set before the options loop, so an options entry named openBilling with a
        // Boolean value replaces it.
        bundle.putBoolean("openBilling", false);
        if (options != null) {
            for (Object key : options.keySet()) {
                Object value = options.get(key);
                // Booleans keep their type for flags such as replace. Any other value is stored as
                // its String.valueOf text, so a null value becomes the string null.
                if (value instanceof Boolean) {
                    bundle.putBoolean(String.valueOf(key), (Boolean) value);
                } else {
                    bundle.putString(String.valueOf(key), String.valueOf(value));
                }
            }
        }
        // The url is put after the options, so an options key named url cannot replace the
        // address.
        bundle.putString("url", url);
        PnLog.d(TAG, "getOpenUrlParams: " + bundle);
        return bundle;
    }

    private static Bundle params(String page, String type, JSONObject result, boolean openBilling) {
        Bundle bundle = new Bundle();
        bundle.putString("url", JsApi.HTML_BASE_PATH + page + ".html");
        bundle.putString("type", type);
        bundle.putString("result", result.toString());
        bundle.putBoolean("openBilling", openBilling);
        PnLog.d(TAG, "params: " + bundle);
        return bundle;
    }

    private static JSONObject extra(Intent intent) {
        JSONObject result = new JSONObject();
        try {
            // When the intent has no extra string, put removes the key, and the page gets {}
            // rather than a null entry.
            result.put("extra", intent.getStringExtra("extra"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static JSONObject roleJson(String target, String srvid, String nickname, String version, Map extraMap) {
        JSONObject result = toJson(extraMap);
        try {
            result.put("target", target);
            result.put("srvid", srvid);
            result.put("nickname", nickname);
            result.put("version", version);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static JSONObject toJson(Map extraMap) {
        // A null map gives an empty object; otherwise the map's entries are copied into a new
        // JSONObject.
        return extraMap == null ? new JSONObject() : new JSONObject(extraMap);
    }
}
