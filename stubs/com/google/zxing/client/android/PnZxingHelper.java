package com.google.zxing.client.android;

/** Stand-in for the QR scanner module's helper (a device: the camera): holds the scan listener. */
public class PnZxingHelper {
    private static ScanQRListener scanQRListener;

    public static synchronized void setScanQRListener(ScanQRListener listener) {
        scanQRListener = listener;
    }

    static synchronized ScanQRListener getScanQRListener() {
        return scanQRListener;
    }
}
