/*
 * Opens this app's system application-details settings screen through the wrapped ActivitySource,
 * where the user can grant permissions. The return from that screen arrives in the Activity's
 * onActivityResult under the given requestCode.
 */
package com.pn.sdk.permissions.baselibrary.overlay.setting;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.pn.sdk.permissions.baselibrary.source.ActivitySource;
import com.pn.sdk.utils.PnLog;

/**
 * 打开本应用的系统设置页面(应用详情)，用户可在此授予权限
 */
public class LSettingPage {

    private static final String TAG = "PnSDK LSettingPage";
    private final ActivitySource mSource;

    public LSettingPage(ActivitySource source) {
        this.mSource = source;
    }

    public void start(int requestCode) {
        String packageName = mSource.getContext().getPackageName();
        PnLog.d(TAG, "打开应用设置页面: " + packageName);
        // The package URI built from this app's own name selects this app's details page.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null));
        mSource.startActivityForResult(intent, requestCode);
    }
}
