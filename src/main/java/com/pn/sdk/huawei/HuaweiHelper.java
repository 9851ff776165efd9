/*
 * Checks which mobile service stacks the app can use. isHarmonyOS, the only public method, answers
 * true when the HMS API class is packaged in the app and PnUtils reports a Huawei channel build.
 * The private helpers either query HMS Core or Google Play services at runtime through the
 * application context, or read the OS brand by reflection.
 */
package com.pn.sdk.huawei;

import android.os.Build;

import com.google.android.gms.common.GoogleApiAvailability;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnUtils;

public class HuaweiHelper  {
    private static final String TAG = "PnSDK HuaweiHelper";
    private static final String HARMONY_OS = "harmony";



    /**
     * Both conditions must hold, and the HMS check runs first, so the channel is only consulted
     * when the class is on the classpath; the OS brand is not read here.
     */
    public static boolean isHarmonyOS() {
        PnLog.d(TAG, "判断是否华为包...");
        if (isHmsAvailable() && PnUtils.isHuaweiChannel()) {
            PnLog.d(TAG, "设备支持华为系统&&华为渠道包");
            return true;
        }else{
            PnLog.d(TAG, "设备厂商：" + Build.MANUFACTURER);
        }
        return false;

    }

    //判断是否存在华为HMS代码
    private static boolean isHmsAvailable() {
        PnLog.d(TAG, "isHmsAvailable...");
        try {
            // Class.forName only proves the HMS library was packaged into the app; it says nothing
            // about whether HMS Core is installed on the device.
            Class.forName("com.huawei.hms.api.HuaweiApiAvailability");
            PnLog.d(TAG, "存在华为代码com.huawei.hms.api.HuaweiApiAvailability");
            return true;
        } catch (ClassNotFoundException e) {
            PnLog.w(TAG, "java.lang.ClassNotFoundException: com.huawei.hms.api.HuaweiApiAvailability");
            PnLog.w(TAG, "华为服务不可用。");
        }
        return false;
    }

    private static boolean isHmsCoreServicesAvailable(){
        boolean hmsCoreServicesAvailable = false;
        try {
            HuaweiApiAvailability huaweiApiAvailability = HuaweiApiAvailability.getInstance();
            // Any result other than SUCCESS, and any exception thrown while asking, gives false.
            int isHuaweiMobileServicesAvailable = huaweiApiAvailability.isHuaweiMobileServicesAvailable(PnApplication.mPnApplication);
            PnLog.d(TAG, "isHuaweiMobileServicesAvailable = " + isHuaweiMobileServicesAvailable);
            if (isHuaweiMobileServicesAvailable == com.huawei.hms.api.ConnectionResult.SUCCESS) {
                PnLog.d(TAG, "isHuaweiMobileServicesAvailable == com.huawei.hms.api.ConnectionResult.SUCCESS");
                hmsCoreServicesAvailable = true;
            }
        } catch (Exception e) {
            PnLog.e(TAG, "isHmsCoreServicesAvailable error: " + e.getMessage());
            e.printStackTrace();
        }
        return hmsCoreServicesAvailable;
    }

    private boolean isGooglePlayServicesAvailable(){
        GoogleApiAvailability gaa = GoogleApiAvailability.getInstance();
        int resultCode = gaa.isGooglePlayServicesAvailable(PnApplication.mPnApplication);
        PnLog.d(TAG, "isGooglePlayServicesAvailable resultCode = " + resultCode + " success = " + (resultCode == com.google.android.gms.common.ConnectionResult.SUCCESS));
        // True only for SUCCESS; every other result code gives false.
        return resultCode == com.google.android.gms.common.ConnectionResult.SUCCESS;
    }

    private static boolean isHarmonyOs() {
        try {
            Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
            // getOsBrand is static, so the receiver passed to invoke is ignored; a missing class
            // or method is caught as a Throwable and gives false.
            Object osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass);
            String osBrandStr = osBrand.toString();
            PnLog.d(TAG, "osBrandStr = " + osBrandStr);

            // Compared without regard to case, so "Harmony" and "HARMONY" both match.
            return HARMONY_OS.equalsIgnoreCase(osBrandStr);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }


}
