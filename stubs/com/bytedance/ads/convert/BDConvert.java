package com.bytedance.ads.convert;

import android.content.Context;

import com.bytedance.applog.AppLog;

/**
 * Stand-in for ByteDance's BDConvert (ad attribution service): it keeps the AppLog instance that
 * init hands it, for the host to read; nothing is sent.
 */
public class BDConvert {
    private static final BDConvert INSTANCE = new BDConvert();

    public volatile AppLog appLog;

    public static BDConvert getInstance() {
        return INSTANCE;
    }

    public void init(Context context, AppLog appLog) {
        this.appLog = appLog;
    }
}
