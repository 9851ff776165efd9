/*
 * Loads .properties files from the app's assets through PnApplication.mPnApplication when the
 * object is built, and answers string lookups from the result. One-file and many-file constructors
 * pick different loaders. The one-file loader returns null on a read error, and then every lookup
 * gives an empty string. The many-file loader skips files it can't open. getProperty returns ""
 * for an empty key, failed loading or a missing key. The two-argument form swaps any empty result
 * for the caller's default.
 */
package com.pn.sdk.utils;

import android.text.TextUtils;

import com.pn.sdk.application.PnApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * @Description: 读取Properties文件的工具
 */
public class PropertiesLoader {
    private final Properties properties;

    private final String TAG= "PnSDK PropertiesLoader";

    /**
     * A call with one name, such as new PropertiesLoader("a.properties"), resolves here rather
     * than to the varargs constructor, because Java prefers the non-varargs overload.
     */
    public PropertiesLoader(String resourcesName) {
        PnLog.i(TAG,"loadProperties only one");
        properties = loadProperties(resourcesName);
    }

    public PropertiesLoader(String... resourcesName) {
        PnLog.d(TAG,"loadProperties");
        properties = loadProperties(resourcesName);
    }

    /**
     * 取出Property
     *
     * @param key
     * @return
     */
    public String getProperty(String key) {
        if(TextUtils.isEmpty(key)){
            PnLog.w(TAG,"必须传入key值");
            return "";
        }
        if(properties==null){
            PnLog.w(TAG,"sdk配置文件获取失败！");
            return "";
        }
        // A key that exists with an empty value returns "" here, the same as a missing key.
        if (properties.containsKey(key)) {
            return properties.getProperty(key);
        }
        PnLog.e(TAG,"sdk配置文件中缺少："+key+"配置");
        return "";
    }

    /**
     * 数据为空使用默认值
     * @param key
     * @param defaultValue
     * @return
     */
    public String getProperty(String key, String defaultValue) {
        String value = getProperty(key);
        // Because empty and missing look the same, a key set to an empty value also gets
        // defaultValue.
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        PnLog.d(TAG,"get "+key+" isEmpty , return defaultValue");
        return defaultValue;
    }


    /**
     * 载入单个properties文件，失败时返回null。
     */
    private Properties loadProperties(String resourcesName) {
        PnLog.i(TAG,"loadProperties only file");
        // On an IOException the whole result becomes null rather than an empty Properties object.
        Properties files = new Properties();
        InputStream is = null;
        try {
            // 读取配置文件
            is = PnApplication.mPnApplication.getAssets().open(resourcesName);
            files.load(is);
            is.close();
        } catch (IOException e) {
            PnLog.d(TAG,e.toString());
            e.printStackTrace();
            files = null;
        }

        return files;
    }

    /**
     * 载入多个properties文件， 相同的属性在后面的文件里会覆盖前面的值。
     */
    private Properties loadProperties(String... resourcesNames) {
        PnLog.i(TAG,"loadProperties files");
        Properties props = new Properties();

        // A file that fails to open is skipped and the keys already loaded are kept; with no names
        // at all, the result is an empty Properties object, not null.
        for (String location : resourcesNames) {
            PnLog.d(TAG,"资源配置名称: " + location);
            InputStream is = null;

            try {
                is = PnApplication.mPnApplication.getAssets().open(location);
                props.load(is);
            } catch (IOException ex) {
                ex.printStackTrace();
            } finally {
                try {
                    if(is!=null)is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return props;
    }
}
