package com.huawei.agconnect.crash;

/**
 * Stand-in for AppGallery Connect crash reporting (a crash-report service): keeps the user id that
 * crash reports would carry, in {@link #userId}, for the host to read.
 */
public class AGConnectCrash {
    private static final AGConnectCrash INSTANCE = new AGConnectCrash();

    public volatile String userId;

    public static AGConnectCrash getInstance() {
        return INSTANCE;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
