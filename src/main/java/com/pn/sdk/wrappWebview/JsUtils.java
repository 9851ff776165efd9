package com.pn.sdk.wrappWebview;

import android.os.Handler;
import android.os.Looper;

/**
 * WebView 相关操作需在主线程执行
 */
public class JsUtils {

    /**
     * Runs at once when already on the main thread, else posts to it.
     */
    public static void executeMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
