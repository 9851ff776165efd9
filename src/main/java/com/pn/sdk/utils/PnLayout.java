package com.pn.sdk.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen metrics that views laid out in code (the one-tap login page) are measured against. init
 * keeps the application context; getMetrics reads its current metrics, so a rotation is followed.
 */
public class PnLayout {
    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    /** Inits with context on first use. */
    public static DisplayMetrics getMetrics(Context context) {
        if (sContext == null) {
            init(context);
        }
        return sContext.getResources().getDisplayMetrics();
    }
}
