/*
 * Process-wide mutable settings kept in static fields: send type, SDK status, report interval and
 * batch size limit. The status code controls three separate permissions: collecting (1 or 3),
 * sending (1 or 2) and storing to the database (3 only). So status 3 collects into the database
 * without sending, and status 2 sends without collecting. Setters cap upper bounds, and reset
 * restores the defaults 1, 1, 15 and 20.
 */
package com.belletec.eventAnalyzer.data;

public final class ConfigSettings {
    public static int sendType = 1;
    public static int sdkStatus = 1;
    public static int reportInterval = 15;
    public static int reportSizeLimit  = 20;

    public static void reset() {
        sendType = 1;
        sdkStatus = 1;
        reportInterval = 15;
        reportSizeLimit = 20;
    }


    public static boolean canCollect() {
        return sdkStatus == 1 || sdkStatus == 3;
    }

    public static boolean canSend() {
        return sdkStatus == 1 || sdkStatus == 2;
    }

    public static boolean canToDB() {
        return sdkStatus == 3;
    }


    /**
     * The getter caps the value too: a value above 60 written directly to the public field is cut
     * to 60 and stored back, so later reads also see 60.
     */
    public static int getReportInterval() {
        if (ConfigSettings.reportInterval > 60) {
            ConfigSettings.reportInterval = 60;
        }
        return ConfigSettings.reportInterval;
    }
    public static int getReportSizeLimit() { return ConfigSettings.reportSizeLimit;}
    public static int getSdkStatus() { return sdkStatus;}
    public static int getSendType() {return sendType;  }

    // Takes milliseconds, stores seconds
    public static void setReportInterval(int reportInterval) {
        // Example: 90_000 ms is capped to 60_000 and stored as 60 seconds. 45_500 stores 45
        // because integer division truncates, and values from 0 to 999 store 0.
        if (reportInterval > 60_000) {
            reportInterval = 60_000;
        }
        ConfigSettings.reportInterval = reportInterval / 1000;
    }
    public static void setReportSizeLimit(int reportSizeLimit) {
        // Only the upper bound is applied: 80 becomes 50.
        if (reportSizeLimit > 50)
            reportSizeLimit = 50;
        ConfigSettings.reportSizeLimit = reportSizeLimit;
    }
    public static void setSdkStatus(int sdkStatus) {
        ConfigSettings.sdkStatus = sdkStatus;
    }
    public static void setSendType(int sendType) {
        ConfigSettings.sendType = sendType;
    }
}
