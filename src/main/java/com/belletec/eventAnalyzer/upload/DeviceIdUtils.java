/*
 * Reads raw device identifiers for the device-id fallback chain: Android ID, Google advertising
 * ID, and IMEI or MEID. Each getter logs only when debug logging is on. Absence is reported as an
 * empty string or null instead of being thrown.
 */
package com.belletec.eventAnalyzer.upload;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public final class DeviceIdUtils {
    public static String getAndroidId(Context context) {
        if (context == null) {
            return "";
        }

        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // A null ID, or the one fixed value compared here, becomes "" so that callers treat it as
        // having no Android ID.
        String result = (androidId == null || "9774d56d682e549c".equals(androidId))
                ? "" : androidId;

        if (FunnyLog.isDebugEnabled()) {
            FunnyLog.info("android id : " + result);
        }

        return result;
    }

    public static String getAdvertisingId(Context context) {
        AdvertisingIdClient.Info info;
        try {
            // Any failure returns null, including a missing Play services client or a call made on
            // the main thread, which that client rejects.
            info = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (Exception e) {
            FunnyLog.error(e.toString());
            return null;
        }
        String gaid = info.getId();
        // An empty or null id also yields null, so callers only ever see a non-empty advertising
        // id or null.
        if (!TextUtils.isEmpty(gaid)) {
            if (FunnyLog.isDebugEnabled()) {
                FunnyLog.info("gaid: " + gaid);
            }
            return gaid;
        }
        return null;
    }

    /**
     * Returns "" on Android 10 and later, without a context, or without READ_PHONE_STATE;
     * otherwise returns the IMEI, or the MEID when the IMEI is empty.
     */
    public static String getImei(Context context) {
        // Android 10 (API 29) 起不允许获取 IMEI/MEID
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (FunnyLog.isDebugEnabled()) {
                FunnyLog.info("IMEI/MEID not allowed on Android 10+");
            }
            return "";
        }

        if (context == null) {
            return "";
        }

        // Android 6.0 (API 23) 起需要动态申请 READ_PHONE_STATE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            if (FunnyLog.isDebugEnabled()) {
                FunnyLog.info("android.permission.READ_PHONE_STATE not granted");
            }
            return "";
        }

        if (context == null) {
            return "";
        }

        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            String imei = telephonyManager.getImei();
            if (TextUtils.isEmpty(imei)) {
                imei = telephonyManager.getMeid();
            }

            if (FunnyLog.isDebugEnabled()) {
                FunnyLog.info("imei: " + imei);
            }

            // The result can be null when the MEID lookup returns null, so callers check it with
            // TextUtils.isEmpty.
            return imei;
        } catch (Exception e) {
            if (FunnyLog.isDebugEnabled()) {
                FunnyLog.info(e.toString());
            }
            return "";
        } catch (Error e) {
            if (FunnyLog.isDebugEnabled()) {
                FunnyLog.info(e.toString());
            }
            return "";
        }
    }
}
