package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the QR scanner screen (a device: the camera). What the camera reads is the text
 * that the caller (test or example) puts in the activity's intent as {@link #EXTRA_SCAN_TEXT}; the
 * screen hands it to the listener set through PnZxingHelper and finishes. With no text, the user
 * left the scanner and no listener is called.
 */
public class CaptureActivity extends Activity {
    public static final String EXTRA_SCAN_TEXT = "scan_text";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String text = getIntent().getStringExtra(EXTRA_SCAN_TEXT);
        ScanQRListener listener = PnZxingHelper.getScanQRListener();
        if (text != null && listener != null) {
            listener.onScanComplete(text);
        }
        finish();
    }
}
