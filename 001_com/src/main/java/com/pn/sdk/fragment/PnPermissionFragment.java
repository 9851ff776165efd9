package com.pn.sdk.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pn.sdk.api.Api;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnLog;

/**
 * 权限说明页面(permission.html)：显示后申请权限(REQUEST_CODE 50001，结果由PnMainActivity交给Api)，
 * 用户答复后回到页面时，全部授予则关闭页面(Api已通知授予)，否则通知拒绝并关闭页面
 */
public class PnPermissionFragment extends BaseFragment {

    private static final String TAG = "PnSDK PnPermissionFragment";
    private boolean requested = false;

    @Override
    public void onResume() {
        super.onResume();
        String[] permissions = getArguments() == null ? null : getArguments().getStringArray("permissionsName");
        if (permissions == null || permissions.length == 0) {
            PnLog.e(TAG, "permissionsName is empty, return!");
            return;
        }
        if (!requested) {
            requested = true;
            PnLog.d(TAG, "申请权限");
            ActivityCompat.requestPermissions(getActivity(), permissions, Api.REQUEST_PERMISSION_CODE);
            return;
        }
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                PnLog.d(TAG, "权限被拒绝：" + permission + "，通知拒绝");
                Intent intent = new Intent(Api.REQUEST_PERMISSION_ACTION);
                intent.putExtra("responseCode", -1);
                intent.setPackage(PnApplication.mPnApplication.getPackageName());
                PnApplication.mPnApplication.sendBroadcast(intent);
                break;
            }
        }
        // 不能在生命周期回调中同步移除fragment
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                close();
            }
        });
    }

    private void close() {
        SingleFragmentManager manager = getSingleFragmentManager();
        if (manager == null) {
            return;
        }
        manager.removeFragment(this);
        if (manager.getFragmentNum() == 0) {
            manager.finishActivity();
        }
    }
}
