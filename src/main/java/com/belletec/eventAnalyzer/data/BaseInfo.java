/*
 * Mutable holder with all-public fields for device, OS, screen, CPU and app descriptors, filled in
 * by callers one field at a time. The constructor runs reset, so a new instance starts with every
 * string set to "unknown" and every number at zero instead of null or unset.
 */
package com.belletec.eventAnalyzer.data;

public final class BaseInfo {
    public String deviceId;
    public String userId;
    public String channel;
    public String sdkType;
    public String sdkVersion;
    public String deviceModel;
    public String manufacturer;
    public int screenHeight;
    public int screenWidth;
    public String os;
    public String osPlatform;
    public String osVersion;
    public String carrier;
    public String systemLanguage;
    public int zoneOffset;
    public float ramCapacity;
    public float diskCapacity;
    public String deviceName;
    public int cpuCoreCount;
    public String cpuModel;
    public double cpuFrequency;
    public String appVersion;

    public BaseInfo() {
        reset();
    }

    /**
     * Can be called again later to wipe collected values. Afterwards readers see the "unknown"
     * placeholder or zero, never null, until a real value is assigned.
     */
    public void reset() {
        deviceId = "unknown";
        userId = "unknown";
        channel = "unknown";
        sdkType = "unknown";
        sdkVersion = "unknown";
        deviceModel = "unknown";
        manufacturer = "unknown";
        screenHeight = 0;
        screenWidth = 0;
        os = "unknown";
        osPlatform = "unknown";
        osVersion = "unknown";
        carrier = "unknown";
        systemLanguage = "unknown";
        zoneOffset = 0;
        ramCapacity = 0.0f;
        diskCapacity = 0.0f;
        deviceName = "unknown";
        cpuCoreCount = 0;
        cpuModel = "unknown";
        cpuFrequency = 0.0;
        appVersion = "unknown";
    }
}
