package com.tapsdk.bootstrap;

import android.app.Activity;

import com.tds.common.entities.TapConfig;

/** Stand-in for the TapTap SDK (sign-in): keeps the settings the app starts it with. */
public class TapBootstrap {
    private static volatile TapConfig config;

    public static void init(Activity activity, TapConfig tapConfig) {
        config = tapConfig;
    }

    /** The settings of the last init, or null before any. */
    public static TapConfig getConfig() {
        return config;
    }
}
