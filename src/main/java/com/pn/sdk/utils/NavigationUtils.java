/*
 * Reports whether the device uses gesture navigation by reading the system's navigation-bar
 * interaction mode. Below Android 10 it reports false without looking.
 */
package com.pn.sdk.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import com.pn.sdk.application.PnApplication;

public class NavigationUtils {

    private static final String TAG = "PnSDK NavigationUtils";

    private static int NAV_STYLE_THREE_KEYBROAD = 0;
    private static int NAV_STYLE_TWO_KEYBROAD = 1;
    private static int NAV_STYLE_GESTURE = 2;

    private static int getNavigationStyle(Context context) {
        PnLog.d(TAG, "获取导航栏方式");
        int result = -1;

        try {
            // The platform integer is looked up by name. If it is not found the id is 0,
            // getInteger throws, and result stays -1.
            @SuppressLint({"DiscouragedApi", "InternalInsetResource"}) int resourceId = context.getResources().getIdentifier("config_navBarInteractionMode", "integer", "android");
            result = context.getResources().getInteger(resourceId);
        } catch (Exception e) {
            PnLog.e(TAG, "获取导航栏方式失败");
            e.printStackTrace();
        }

        if (result == 0) {
            PnLog.d(TAG, "三键导航");
            return NAV_STYLE_THREE_KEYBROAD;

        } else if (result == 1) {
            PnLog.d(TAG, "二键导航");
            return NAV_STYLE_TWO_KEYBROAD;

        } else if (result == 2) {
            PnLog.d(TAG, "手势导航");
            return NAV_STYLE_GESTURE;

        } else {
            // Any other value, including -1 after a failed lookup, counts as gesture navigation.
            return NAV_STYLE_GESTURE;
        }
    }

    public static boolean isGestureNavigation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Reads through the application context held by PnApplication, so no activity is
            // needed.
            return getNavigationStyle(PnApplication.mPnApplication) == NAV_STYLE_GESTURE;
        } else {
            PnLog.d(TAG, "当前版本低于Android10，默认不支持手势导航");
            return false;
        }
    }
}
