/*
 * Turns an Activity's launching Intent into a JSON string and fills event objects with
 * "#"-prefixed fields from BaseInfo. intentToJson relies on toJsonValue, which maps bundle values,
 * arrays, collections and maps to JSON-compatible objects, helped by toJsonArray and
 * isPrimitiveValue. The put methods each write a fixed group of keys into the caller's object and
 * let JSONException propagate.
 */
package com.belletec.eventAnalyzer.upload;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.belletec.eventAnalyzer.data.BaseInfo;
import com.belletec.eventAnalyzer.network.NetworkTypeHelper;
import com.belletec.eventAnalyzer.timing.NetworkMonitor;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * Produces {"url": dataString, "data": {extras}}. url is omitted when the data string is
     * empty, and data is omitted when there are no extras. A null activity gives "{}", and an
     * exception returns whatever was added before it.
     */
    public static String intentToJson(Activity activity) {
        JSONObject properties = new JSONObject();

        if (activity == null) {
            // 返回空 json
            return properties.toString();
        }

        // 用来保存 intent 内 data
        JSONObject dataJson = new JSONObject();

        try {
            Intent intent = activity.getIntent();
            if (intent != null) {
                // 获取 uri 字符串
                String uriString = intent.getDataString();
                if (!TextUtils.isEmpty(uriString)) {
                    // 储存 url 到 json 对象
                    properties.put("url", uriString);
                }

                // 获取 intent 内 data
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    Set<String> keySet = bundle.keySet();
                    for (String key : keySet) {
                        Object value = bundle.get(key);

                        Object jsonElement = toJsonValue(value);
                        // Extras that convert to null or to JSON null are left out, so a null
                        // extra or an object outside java.* packages never appears in "data".
                        if (!(jsonElement == null || jsonElement == JSONObject.NULL)) {
                            dataJson.put(key, toJsonValue(value));
                        }
                    }
                    properties.put("data", dataJson);
                }
            }
        } catch (Exception e) {
            if (FunnyLog.isDebugEnabled()) {
                FunnyLog.info(e.toString());
            }
        }

        return properties.toString();
    }

    public static void putHardwareInfo(JSONObject jsonObject, BaseInfo baseInfo) throws JSONException {
        jsonObject.put("#ram_capacity", baseInfo.ramCapacity);
        jsonObject.put("#disk_capacity", baseInfo.diskCapacity);
        jsonObject.put("#cpu_model", baseInfo.cpuModel);
        jsonObject.put("#cpu_core_count", baseInfo.cpuCoreCount);
        jsonObject.put("#cpu_frequency", baseInfo.cpuFrequency);
    }

    public static void putBasicInfo(JSONObject jsonObject, BaseInfo baseInfo, NetworkMonitor networkMonitor, Context context) throws JSONException {
        jsonObject.put("#device_id", baseInfo.deviceId);
        jsonObject.put("#os_version", baseInfo.osVersion);

        // The monitor's stored type is used unless it is still "INIT"; in that case the type is
        // queried from the context.
        String networkType = !networkMonitor.networkType.equals("INIT") ? networkMonitor.networkType : NetworkTypeHelper.getNetworkType(context);
        jsonObject.put("#network", networkType);

        jsonObject.put("#carrier", baseInfo.carrier);
        jsonObject.put("#system_language", baseInfo.systemLanguage);
        jsonObject.put("#zone_offset", baseInfo.zoneOffset);
    }

    /**
     * Boxed primitives and String are passed into JSON unchanged.
     */
    private static boolean isPrimitiveValue(Object obj) {
        return obj instanceof Boolean
                || obj instanceof Byte
                || obj instanceof Character
                || obj instanceof Double
                || obj instanceof Float
                || obj instanceof Integer
                || obj instanceof Long
                || obj instanceof Short
                || obj instanceof String;
    }

    /**
     * java.lang.reflect.Array reads both primitive and object arrays, so int[] {1, 2} becomes
     * [1,2]. Each element goes through toJsonValue, so nested arrays become nested JSON arrays.
     */
    private static JSONArray toJsonArray(Object array) throws JSONException {
        JSONArray results = new JSONArray();

        if (!array.getClass().isArray()) {
            throw new JSONException("converting object not a jsonArray instance " + array.getClass());
        }

        int length = Array.getLength(array);
        for (int i = 0; i < length; i++) {
            Object element = Array.get(array, i);
            results.put(toJsonValue(element));
        }

        return results;
    }

    public static void putDeviceInfo(JSONObject jsonObject, BaseInfo baseInfo) throws JSONException {
        jsonObject.put("#device_model", baseInfo.deviceModel);
        jsonObject.put("#device_name", baseInfo.deviceName);
        jsonObject.put("#manufacturer", baseInfo.manufacturer);
        jsonObject.put("#screen_height", baseInfo.screenHeight);
        jsonObject.put("#screen_width", baseInfo.screenWidth);
        jsonObject.put("#os_platform", baseInfo.osPlatform);
    }

    /**
     * Conversion order: null becomes JSONObject.NULL, JSON values pass through, collections and
     * maps are wrapped by the org.json constructors, and arrays go to toJsonArray. Primitives and
     * strings stay as they are, and other java.* objects such as a Date become toString().
     * Anything else, or a conversion that throws, yields null.
     */
    private static Object toJsonValue(Object value) {
        final String PACKAGE_NAME_JAVA = "java.";

        Object result = null;

        if (value == null) {
            result = JSONObject.NULL;
        } else if (value instanceof JSONArray || value instanceof JSONObject) {
            result = value;
        } else if (value.equals(JSONObject.NULL)) {
            result = value;
        } else {
            try {
                if (value instanceof Collection) {
                    final Collection<?> collection = (Collection<?>) value;
                    result = new JSONArray(collection);
                } else if (value.getClass().isArray()) {
                    result = toJsonArray(value);
                } else if (value instanceof Map) {
                    @SuppressWarnings("rawtypes")
                    final Map map = (Map) value;
                    result = new JSONObject(map);
                } else if (isPrimitiveValue(value)) {
                    result = value;
                } else if (value.getClass().getPackage().getName().startsWith(PACKAGE_NAME_JAVA)) {
                    result = value.toString();
                }
            } catch (Exception e) {
                if (FunnyLog.isDebugEnabled()) {
                    FunnyLog.info(e.toString());
                }
            }
        }

        return result;
    }

    public static void putUserInfo(JSONObject jsonObject, BaseInfo baseInfo) throws JSONException {
        jsonObject.put("#user_id", baseInfo.userId);
        jsonObject.put("#channel", baseInfo.channel);
    }

    public static void putSdkInfo(JSONObject jsonObject, BaseInfo baseInfo) throws JSONException {
        jsonObject.put("#sdk_type", baseInfo.sdkType);
        jsonObject.put("#sdk_version", baseInfo.sdkVersion);
    }
}
