package com.google.zxing.client.android;

/** Stand-in for the QR scanner module's listener (a device: the camera). */
public interface ScanQRListener {
    boolean onScanComplete(String scanString);

    boolean onInternalProcess(String content);
}
