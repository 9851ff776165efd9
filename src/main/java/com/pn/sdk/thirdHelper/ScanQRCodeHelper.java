/*
 * Opens the ZXing CaptureActivity to scan a QR code and passes the scanned text to the caller's
 * PnScanQRListener. The listener is registered with PnZxingHelper before the scanner starts. If
 * camera permission is missing, it is requested through PnSDK, and after a grant the scanner opens
 * only while the app is in the foreground.
 */
package com.pn.sdk.thirdHelper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.PnZxingHelper;
import com.google.zxing.client.android.ScanQRListener;
import com.pn.sdk.PnSDK;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.permissions.IRequestPermissionsListener;
import com.pn.sdk.utils.PnLog;

public class ScanQRCodeHelper {
    private static final String TAG = "PnSDK "+ ScanQRCodeHelper.class.getSimpleName();

    private  static  final  String  CAMERA_PERMISSION = Manifest.permission.CAMERA;

    private static void startActivity(Context activity){
        PnLog.v(TAG,  "start scan QR code Activty....");
        Intent ScanIntent = new Intent(activity, CaptureActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets the scanner start from any Context passed in.
        ScanIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(ScanIntent);
    }

    public static void openScanQRCode(Activity activity, final PnSDK.PnScanQRListener scanQRListener) {
        PnLog.d(TAG,  "openScanQRCode");
        final ScanQRListener listener = new ScanQRListener(){
            @Override
            public boolean onScanComplete(String scanString) {
                // Every completed scan is forwarded; a null scanQRListener would throw here when a
                // scan completes.
                scanQRListener.onScanComplete(scanString);
                return true;
            }

            @Override
            public boolean onInternalProcess(String content) {
                return false;
            }
        };
        // Registered before either path can start the scanner, so the scanner has the listener
        // from the start.
        PnZxingHelper.setScanQRListener(listener);


        try{
            int permissionCheck = ContextCompat.checkSelfPermission(activity, CAMERA_PERMISSION);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                startActivity(activity);
            }else{
                //申请相机权限，授权成功后仅在前台时启动扫码Activity
                PnSDK.requestPermissions(activity, new IRequestPermissionsListener() {
                    @Override
                    public void onSuccess() {
                        PnLog.d(TAG, "相机授权成功～");
                        if (PnApplication.isForground){
                            ScanQRCodeHelper.startActivity(activity);
                        }

                    }
                    @Override
                    public void onFailed() {
                        // A refusal is only logged; the caller receives no callback.
                        PnLog.w(TAG, "相机授权失败～");
                    }
                }, false , CAMERA_PERMISSION);

            }
        }catch (Exception e){
            // An exception from the permission check or request is only printed; the caller is not
            // notified.
            e.printStackTrace();
        }

    }
}
