/*
 * Wraps one private SharedPreferences file, "pn_shared", behind static put, get and remove calls,
 * and defines the key names the SDK stores. The handle is created by init or lazily by any
 * accessor from PnApplication.mPnApplication, so calls made before init still work once the
 * application object exists. put picks the typed setter from the value's runtime class. get cannot
 * know the stored type, so it tries each typed getter in turn until one does not throw. Every
 * write uses commit.
 */
package com.pn.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.pn.sdk.application.PnApplication;

import org.json.JSONObject;

/**
 * @Description: SharedPreferences统一操作, 支持String、Int、Bolean、Float、Long类; 支持自动判断类型get()
 */
public class PnSP {

    private final static String TAG = "PnSDK PnSP";

    /**
     * This is one process-wide handle shared by all methods; it is set once and then reused.
     */
    private static SharedPreferences sharedPreferences;
    private final static String FILE_NAME = "pn_shared";//文件名

    //为SDK定义默认存储常量
    //新设备
    public final static String KEY_NEW_DEVICE = "new";//是否为新设备
    //登录
    public final static String KEY_JWT = "jwt";//json web token
    public final static String KEY_MAIN_CLASS_NAME = "mainClassName";//应用入口Activity包名
    public final static String KEY_LOGIN_TYPE = "loginType";//登录类型
    public final static String KEY_ONE_TOKEN = "oneToken";//一键登录oneToken
    public final static String KEY_PRIVATE_PRODUCT_FLAG = "privateProductIdFlag";

    public final static String KEY_LANG_ID = "langid";//语言ID
    public final static String KEY_DEVICE_ID = "deviceId";//设备唯一码
    public final static String KEY_APPID = "appid";

    public final static String KEY_APPKEY = "appkey";//应用密钥
    public final static String KEY_OAID = "oaid";
    public final static String KEY_EVSANOR_DEVICE_ID = "evsanorDeviceId";//tap_db deviceId

    public final static String KEY_HASH_KEY = "hashkey";
    public final static String KEY_CHNNEL = "channel";


    public final static String KEY_LOCAL_CONFIG_JSON = "localConfigJson";
    public final static String KEY_SERVER_CONFIG = "config";//服务器配置
    public final static String KEY_DENIED_PERMISSIONS = "deniedPermissions";//deniedPermissions
    public final static String KEY_TERMS_AGREE = "termsAgree";//服务条款
    public final static String KEY_TRANSLATES_CONTENT = "translateContent";//翻译内容
    public final static String KEY_PROHIBIT_PERMISSIONS = "prohibitPermissions";//用户禁止的权限
    public final static String KEY_FIREBASE_TOKEN = "firebaseToken";


    /**
     * 初始化SharedPreferences
     * @param context
     */
    public static void init(Context context) {
        // Only the first call sets the handle; later calls, even with another context, change
        // nothing.
        if (sharedPreferences == null) {
            PnLog.d(TAG,"初始化sharedPreferences.");
            //MODE_PRIVATE：私有模式   只能被创建它的 APP 访问。
            sharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        }
    }

    public static void put(String key, Object value) {

        if (sharedPreferences == null) {
            PnLog.e(TAG, "PnSP.put(),重新初始化");
            sharedPreferences = PnApplication.mPnApplication.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        }

        SharedPreferences.Editor editor = sharedPreferences.edit(); //编辑

        // A null value deletes the key, so put(key, null) behaves like remove(key).
        if (value == null) {
            PnLog.d(TAG, "PnSP.put(), value is null, remove key");
            editor.remove(key);
            editor.commit();
            return;
        }

        // A JSONObject is saved as its string form, so get later returns a String that has to be
        // parsed again.
        if (value != null && value instanceof JSONObject) {
            editor.putString(key, value.toString());
            editor.commit();
            return;
        }

        //get class name Interger/String/Boolean/Float/Long
        String type = value.getClass().getSimpleName();
        // The setter is chosen by the class's simple name: an Integer 5 goes to putInt, while a
        // Double 1.5 matches no branch.
        PnLog.d(TAG, "PnSP.put(\"" + key + "\"," + value.toString() + ")  值类型: " + type);

        if ("String".equals(type)) {
            editor.putString(key, String.valueOf(value));
        } else if ("Integer".equals(type)) {
            editor.putInt(key, (Integer) value);
        } else if ("Boolean".equals(type)) {
            editor.putBoolean(key, (Boolean) value);
        } else if ("Float".equals(type)) {
            editor.putFloat(key, (Float) value);
        } else if ("Long".equals(type)) {
            editor.putLong(key, (Long) value);
        }else{
            // Any other type is stored through toString(), so the Double 1.5 is read back later as
            // the String "1.5".
            try{
                PnLog.d(TAG,"未知类型，转换成字符串存储。");
                editor.putString(key, value.toString());
            }catch (Exception e){
                PnLog.e(TAG,"未知类型，存储失败！");
                e.printStackTrace();
            }
        }

        // commit writes synchronously and returns success as a boolean, which is not checked here.
        editor.commit(); //提交
    }

    /**
     * 根据key来获取内容
     *
     * @param key           键
     * @param defaultObject 默认值
     * @return 和取值类型相同的值
     */
    public static Object get(String key, Object defaultObject) {
        // This is an alias of getUniversal, and callers have to cast the Object result, as in
        // (Integer) PnSP.get(key, 0).
        return PnSP.getUniversal(key, defaultObject);
    }

    /**
     * 取值，任意类型
     *
     * @param key
     * @param defaultObject
     * @return
     */
    public static Object getUniversal(String key, Object defaultObject) {

        // Unlike put and remove, this checks that the application object exists before re-creating
        // the handle.
        if (sharedPreferences == null) {
            PnLog.e(TAG, "PnSP重新初始化！");
            if (PnApplication.mPnApplication != null) {
                sharedPreferences = PnApplication.mPnApplication.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
            }
        }

        // The result is null only here, when there is no handle even after the fallback.
        if (sharedPreferences == null) {
            PnLog.e(TAG, "严重问题，不应该输出该日志，因电池管理内存被回收！sharedPreferences is null!");
            return null;
        }

        // A missing key returns defaultObject as given, without any type conversion.
        if (!sharedPreferences.contains(key)) {
            PnLog.d(TAG, "PnSP不存在：" + key + ", 返回默认值: " + defaultObject);
            return defaultObject;
        }

        //存储类型未知，依次尝试各类型的取值方法
        try {
            // getString throws ClassCastException for a stored non-String value. For a stored
            // Long, getString and getInt both throw, and getLong returns it.
            return sharedPreferences.getString(key, String.valueOf(defaultObject));
        } catch (Exception e1) {
            PnLog.w(TAG, "sp.getString(" + key + ") has exception,执行getInt(" + key + ")");
            try {
                // The key is stored, so these getters' defaults are never returned: any default
                // (null, "" or "abc") reads the stored number.
                return sharedPreferences.getInt(key, 0);
            } catch (Exception e2) {
                PnLog.w(TAG, "sp.getInt(" + key + ") has exception,执行getLong(" + key + ")");
                try {
                    return sharedPreferences.getLong(key, 0L);
                } catch (Exception e3) {
                    PnLog.w(TAG, "sp.getLong(" + key + ") has exception,执行getBoolean(" + key + ")");
                    try {
                        // A stored boolean only gets here after the string, int and long getters
                        // have all thrown.
                        return sharedPreferences.getBoolean(key, Boolean.valueOf(String.valueOf(defaultObject)));
                    } catch (Exception e4) {
                        PnLog.w(TAG, "sp.getBoolean(" + key + ") has exception,执行getFloat(" + key + ")");
                        try {
                            return sharedPreferences.getFloat(key, 0f);
                        } catch (Exception e5) {
                            PnLog.w(TAG, "sp.getFloat(" + key + ") has exception,return defaultValue: " + defaultObject);
                        }
                    }
                }
            }
        }
        // This is reached only when all five typed getters throw for the stored value.
        PnLog.w(TAG, "sp.get(" + key + ") unkonw type has exception,return defaultValue: " + defaultObject);
        return defaultObject;//默认值
    }

    /**
     * 移除SP键值
     * @param key
     */
    public static void remove(String key) {
        // This uses the same lazy handle creation as put, then deletes the key with a synchronous
        // commit.
        if (sharedPreferences == null) {
            PnLog.e(TAG, "remove("+key + ") PnSP重新初始化");
            sharedPreferences = PnApplication.mPnApplication.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        }

        SharedPreferences.Editor editor = sharedPreferences.edit(); //编辑
        editor.remove(key).commit();
    }
}
