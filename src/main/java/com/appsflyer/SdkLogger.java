package com.appsflyer;

import android.util.Log;

/**
 * The logger that AppIdBuilder writes its error paths to.
 */
final class SdkLogger {
    private static final SdkLogger INSTANCE = new SdkLogger();

    static SdkLogger getInstance() {
        return INSTANCE;
    }

    void log(String tag, String msg) {
        Log.w(tag, msg);
    }
}
