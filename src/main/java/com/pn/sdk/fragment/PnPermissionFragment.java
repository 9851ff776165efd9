/*
 * When the permission page's view goes away, checks whether every permission named in its
 * arguments is now granted. If any is still missing, it broadcasts a single denial (responseCode
 * -1) to Api, limited to this app's package. The arguments come from
 * PnFragmentParamsHelper.getRequestPermissionParams, and a fragment without a permissionsName
 * array sends nothing.
 */
package com.pn.sdk.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.pn.sdk.api.Api;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnLog;

/**
 * 权限说明页面(permission.html)：页面逐个申请权限(PERMIT，REQUEST_CODE 50001，结果由PnMainActivity交给Api，
 * 全部授予时Api通知授予)；页面结束时仍有权限未授予则通知拒绝
 */
public class PnPermissionFragment extends BaseFragment {

    private static final String TAG = "PnSDK PnPermissionFragment";

    // 页面结束(移除或界面销毁)；页面在返回栈中，移除时只销毁视图
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        String[] permissions = getArguments() == null ? null : getArguments().getStringArray("permissionsName");
        if (permissions == null) {
            return;
        }
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(PnApplication.mPnApplication, permission) != PackageManager.PERMISSION_GRANTED) {
                PnLog.d(TAG, "权限未授予：" + permission + "，通知拒绝");
                Intent intent = new Intent(Api.REQUEST_PERMISSION_ACTION);
                intent.putExtra("responseCode", -1);
                // setPackage keeps the denial broadcast inside this app.
                intent.setPackage(PnApplication.mPnApplication.getPackageName());
                PnApplication.mPnApplication.sendBroadcast(intent);
                // Stopping at the first ungranted permission means at most one denial broadcast is
                // sent, however many permissions are missing.
                break;
            }
        }
    }
}
