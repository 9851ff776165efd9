package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK's FacebookSdk (sign-in, share and app events service). The real
 * SDK initializes itself at application start, so the stand-in counts as initialized from the
 * start; the host may set {@link #initialized} to false to play an SDK that is not.
 */
public final class FacebookSdk {
    public static volatile boolean initialized = true;
    public static volatile boolean autoLogAppEventsEnabled;

    public static void sdkInitialize(Context context) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setAutoLogAppEventsEnabled(boolean flag) {
        autoLogAppEventsEnabled = flag;
    }

    public static String getSdkVersion() {
        return "stand-in";
    }
}
