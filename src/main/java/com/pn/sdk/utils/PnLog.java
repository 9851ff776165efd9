/*
 * Wraps android.util.Log and mirrors each printed line to LogOverlayManager, where e and e_out go
 * to log_error and every other method goes to log. DEBUG and isOutLog are mutable public statics
 * read on each call, so switching either one affects only messages logged afterwards. Nothing here
 * caches a flag, so the order in which the switches are set and the first log call happen does not
 * matter.
 */
package com.pn.sdk.utils;

import android.util.Log;

/**
 * SDK日志工具
 * d/i/v/w/e 只在 DEBUG 时输出；*_out 总是输出（对外接口与三方初始化的轨迹）；
 * i_permission 是敏感内容，只在 isOutLog 时输出。DEBUG 时每条输出的日志也进入日志浮窗。
 * Must not touch PnSP or PnApplication: it is used before PnSP.init.
 */
public class PnLog {

    /** 调试开关：系统属性 debug.pnlog.output == "1" 时由 PnInitProvider 打开 */
    public static boolean DEBUG = false;

    /** 敏感日志开关：剪贴板内容为 debug.pnlog.output 时由 JsApi 打开 */
    public static boolean isOutLog = false;

    /**
     * Shared tag for d_out_thirddata, so third-party init lines can be filtered together.
     */
    private static final String TAG_THIRD_DATA = "PnSDK ThirdData";

    public static void v(String tag, String msg) {
        if (DEBUG) {
            Log.v(tag, msg);
            LogOverlayManager.log(tag + ": " + msg);
        }
    }

    public static void d(String tag, String msg) {
        if (DEBUG) {
            Log.d(tag, msg);
            LogOverlayManager.log(tag + ": " + msg);
        }
    }

    public static void i(String tag, String msg) {
        if (DEBUG) {
            Log.i(tag, msg);
            LogOverlayManager.log(tag + ": " + msg);
        }
    }

    public static void w(String tag, String msg) {
        if (DEBUG) {
            Log.w(tag, msg);
            LogOverlayManager.log(tag + ": " + msg);
        }
    }

    public static void e(String tag, String msg) {
        if (DEBUG) {
            Log.e(tag, msg);
            LogOverlayManager.log_error(tag + ": " + msg);
        }
    }

    /**
     * The *_out methods skip the DEBUG check, so these lines are printed in every build.
     */
    public static void d_out(String tag, String msg) {
        Log.d(tag, msg);
        LogOverlayManager.log(tag + ": " + msg);
    }

    public static void w_out(String tag, String msg) {
        Log.w(tag, msg);
        LogOverlayManager.log(tag + ": " + msg);
    }

    public static void e_out(String tag, String msg) {
        Log.e(tag, msg);
        LogOverlayManager.log_error(tag + ": " + msg);
    }

    /** 三方SDK初始化状态 */
    public static void d_out_thirddata(String msg) {
        d_out(TAG_THIRD_DATA, msg);
    }

    /** 敏感内容（如JWT），只在开启 isOutLog 后输出 */
    public static void i_permission(String tag, String msg) {
        // Gated on isOutLog alone, so this prints even while DEBUG is off, and stays silent while
        // only DEBUG is on.
        if (isOutLog) {
            Log.i(tag, msg);
            LogOverlayManager.log(tag + ": " + msg);
        }
    }
}
