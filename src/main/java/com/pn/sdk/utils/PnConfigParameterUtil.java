/*
 * Reads string settings from the SDK's JSON config, parsing it once and keeping the parsed object
 * in PnApplication.configJSONObject for later calls. The constants are key names, and two of them
 * name the same "wx_appid" entry. The JSON comes from a copy stored in PnSP when one exists.
 * Otherwise it comes from the bundled asset, which is then stored for the next load. A missing key
 * or an unparsable config yields the caller's default.
 */
package com.pn.sdk.utils;

import android.text.TextUtils;

import com.pn.sdk.application.PnApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * config.json读取工具
 */
public class PnConfigParameterUtil {

    private static final String TAG = "PnSDK PnConfigParameterUtil";

    public static final String CONFIG_KEY_LANGUAGE = "default_language";
    public static final String CONFIG_KEY_APPID = "appid";
    public static final String CONFIG_KEY_CHANNEL = "channel";
    public static final String CONFIG_KEY_REGION = "region";

    public static final String CONFIG_KEY_QQ_APPID = "qq_appid";
    public static final String CONFIG_KEY_EVSANOR_APPID = "evsanor";
    public static final String CONFIG_KEY_EVSANOR_CLIENT_ID = "evsanor_client_id";
    public static final String CONFIG_KEY_EVSANOR_DOMAIN = "evsanor_host";
    public static final String CONFIG_KEY_WECHAT_APPID = "wx_appid";
    public static final String CONFIG_KEY_WX_APPID = "wx_appid";

    //Tap相关
    public static final String CONFIG_KEY_TAP_CLIENTID = "tap_clientid";
    public static final String CONFIG_KEY_TAP_CLIENTTOKEN = "tap_client_token";
    public static final String CONFIG_KEY_TAP_SERVER_URL = "tap_server";
    public static final String CONFIG_KEY_TAP_REGION = "tap_region";

    public static final String CONFIG_KEY_FACEBOOK_APPID = "facebook_appid";
    public static final String CONFIG_OAID_CERT = "oaid_cert";
    public static final String CONFIG_KEY_AF_DEV = "appflyer";
    public static final String CONFIG_KEY_TIKTOK_APPID = "tiktok_appid";
    public static final String CONFIG_KEY_CHANNEL_VALUE_INTERNATIONAL = "international";

    public static final String CONFIG_KEY_TOUTIAO_APPID = "toutiao_appid";

    public static final String CONFIG_KEY_CUSTOM_ORIENTATION = "custom_orientation";

    public static final String CONFIG_KEY_TERM_METHOD = "term_method";

    //APPLOVIN
    public static final String CONFIG_KEY_APPLOVIN_UNIT_ID = "applovin_unit_id";
    public static final String CONFIG_KEY_APPLOVIN_EVSANOR = "applovin_evsanor";

    public static final String CONFIG_KEY_FB_AUTOLOG = "fb_autolog";
    public static final String CONFIG_KEY_GOOGLE_SERVER_CLIENT_ID = "google_service_client_id";
    public static final String CONFIG_KEY_ALI_PUSH_SECRET = "alipush_secret";
    public static final String CONFIG_KEY_ALI_PUSH_ID = "alipush_id";
    public static final String CONFIG_KEY_TWITTER_KEY = "twitter_key";
    public static final String CONFIG_KEY_TWITTER_SECRET = "twitter_secret";

    public static final String CONFIG_KEY_NTAUTH_KEY = "ntauth_key";
    public static final String CONFIG_KEY_ATAUTH = "atauth";

    public static final String CONFIG_KEY_WX_UNIVERSAL_LINK = "wx_universal_link";

    public static String getConfig(String key) {
        // Missing or unreadable values come back as an empty string.
        return getConfig(key, "");
    }

    public static String getConfig(String key, String def) {
        // Loading happens only while the shared object is null; once it is set, later calls read
        // it without touching storage.
        if (PnApplication.configJSONObject == null) {
            // The stored copy takes precedence over the asset, so after the first load a changed
            // asset file is not read until this entry is cleared.
            String configJson = (String) PnSP.get("localConfigJson", "");
            if (TextUtils.isEmpty(configJson)) {
                configJson = PnUtils.getAssetsJson("pnsdk/config.json");
                //把配置文件中的内容存入SP中
                PnSP.put("localConfigJson", configJson);
            }

            try {
                PnApplication.configJSONObject = new JSONObject(configJson);
            } catch (JSONException e) {
                PnLog.d(TAG, "获取pnsdk/config.json中的内容失败");
                e.printStackTrace();
                // The shared object stays null here, so the next call tries to load and parse
                // again.
                return def;
            }
        }


        // Checking with has first means an absent key returns the default without going through an
        // exception.
        if (PnApplication.configJSONObject.has(key)) {
            try {
                return PnApplication.configJSONObject.getString(key);
            } catch (JSONException e) {
                PnLog.d(TAG, "获取" + key + "的值失败");
                e.printStackTrace();
                return def;
            }
        } else {
            return def;
        }
    }
}
