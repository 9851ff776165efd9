package com.huawei.hms.api;

/**
 * Stand-in for HMS Core's ConnectionResult codes (a device service).
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
