/*
 * Two callbacks report a permission request's outcome: granted or failed.
 */
package com.pn.sdk.permissions;

/**
 * 权限申请结果
 */
public interface IRequestPermissionsListener {
    void onSuccess();

    void onFailed();
}
