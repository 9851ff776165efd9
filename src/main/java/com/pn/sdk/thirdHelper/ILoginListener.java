/*
 * Single-method callback through which a third-party sign-in reports its outcome.
 */
package com.pn.sdk.thirdHelper;

/**
 * 三方登录结果。openId 为三方的用户标识或授权码；msg 非空时提示给用户
 */
public interface ILoginListener {
    void onLoginResult(boolean isSuccess, String openId, String idToken, String email, String msg);
}
