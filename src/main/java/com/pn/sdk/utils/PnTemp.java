/*
 * Static wrapper that deletes one key from the shared in-memory tempCache.
 */
package com.pn.sdk.utils;

import com.pn.sdk.application.PnApplication;

/**
 * 临时缓存（PnApplication.tempCache，进程内有效）
 */
public class PnTemp {

    public static void remove(String key) {
        PnApplication.tempCache.remove(key);
    }
}
