/*
 * Activity that the WeChat SDK opens with a response intent. onCreate and onNewIntent each hand
 * the intent to an IWXAPI built with WechatHelper's app id, which then calls onReq or onResp on
 * this object. onResp branches on the response type: type 5 goes to the payment listener, and
 * errors lead to a shown message and a failed login result. A successful type 1 response with
 * state "login" passes its authorization code to the login listener.
 */
package com.pn.sdk.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.pn.sdk.activitys.BaseActivity;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnMessage;
import com.pn.sdk.wechat.IWechatPaymentListener;
import com.pn.sdk.wechat.WechatHelper;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

/**
 * Receives WeChat responses through handleIntent, reports the login outcome to
 * WechatHelper.wechatLoginListener and the pay outcome to WechatHelper.mWechatPayResultListener,
 * and then always finishes itself.
 */
public class BaseWXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    final String TAG="PnSDK BaseWXEntryActivity";
    /**
     * Static, so onNewIntent reuses the instance created by the latest onCreate.
     */
    private static IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PnLog.d(TAG, "onCreate");
        api = WXAPIFactory.createWXAPI(this, WechatHelper.getAppId(), false);
        // Exceptions from handling the intent are logged and the activity stays open, since finish
        // is only called from onResp.
        try {
            Intent intent = getIntent();
            api.handleIntent(intent, this);
        } catch (Exception e) {
            PnLog.e(TAG, "onCreate>> 捕获异常： " + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        PnLog.d(TAG, "onNewIntent");
        // Replaces the stored intent so that later getIntent calls see the new response, not the
        // one the activity was created with.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        PnLog.d(TAG,"**--onReq()--**");
    }

    @Override
    public void onResp(BaseResp baseResp) {
        PnLog.d(TAG, "**--onResp()--**");
        // Stays empty on success, and on other errors of responses other than sign-in; those take
        // the else branch.
        String result = "";

        // 5: 支付响应，交给发起支付时保存的监听器
        if (baseResp.getType() == 5 && WechatHelper.mWechatPayResultListener != null) {
            IWechatPaymentListener payListener = WechatHelper.mWechatPayResultListener;
            if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
                String productId = "";
                try {
                    // extData is parsed as JSON and its productid value is passed on; if parsing
                    // fails, productId stays empty and success is still reported. For example,
                    // {"productid":"gold1"} yields gold1.
                    productId = new JSONObject(((PayResp) baseResp).extData).optString("productid");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                payListener.onPaymentSuccess(productId);
            } else if (baseResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                payListener.onCancel();
            } else {
                payListener.onError();
            }
            // Payment responses return here, so the login handling below never runs for them.
            finish();
            return;
        }

        // Reached by every type other than 5, and also by type 5 when no payment listener is set.
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                result = "拒绝微信登录";
                break;
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                result = "微信不支持";
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                result = "取消微信登录";
                break;
            default:
                // Other non-OK codes count as failures only for type 1; a failed response of
                // another type leaves result empty.
                if (baseResp.errCode != BaseResp.ErrCode.ERR_OK && baseResp.getType() == 1) {
                    result = "微信登录失败";
                }
        }
        //当微信总提示信息不为空的时候
        PnLog.d(TAG,"BaseWXEntryActivity>> onResp()>>  " + result + ", type=" + baseResp.getType());
        // Any non-empty result reports a failed login with empty strings, even for denied,
        // unsupported or cancelled responses whose type is not 1.
        if (!TextUtils.isEmpty(result)) {
            PnMessage.showMessage(this, result);
            if(WechatHelper.wechatLoginListener != null) {
                PnLog.d(TAG,"WechatHelper.wechatLoginListener onLoginResult");
                WechatHelper.wechatLoginListener.onLoginResult(false, "", "", "", "");
            }
            finish();
            return;
        }else {
            PnLog.d(TAG, "BaseWXEntryActivity>> onResp()>>  " + result + ", type=" + baseResp.getType());
            // 1: 授权登录响应
            if (baseResp.getType() == 1) {
                PnLog.d(TAG,"BaseWXEntryActivity>> onResp()>>  通过code获取access_token --start--");

                // The authorization code is handed to the login listener below as its second
                // argument.
                String code = ((SendAuth.Resp) baseResp).code;
                PnLog.d(TAG,"BaseWXEntryActivity>> onResp()>>  " + result + ", type=" + baseResp.getType() + " code: " + code);

                // Only a state of exactly "login" reaches the listener; any other state ends the
                // activity without a callback.
                if (!TextUtils.isEmpty(((SendAuth.Resp) baseResp).state) && ((SendAuth.Resp) baseResp).state.equals("login")) { // 登录回调
                    PnLog.d(TAG, "BaseWXEntryActivity callback，requestLogin...");
                    if(WechatHelper.wechatLoginListener != null) {
                        PnLog.d(TAG,"WechatHelper.wechatLoginListener onLoginResult");
                        WechatHelper.wechatLoginListener.onLoginResult(true, code, "", "", "");
                    }
                }
            }
        }
        PnLog.d(TAG,"BaseWXEntryActivity finish()");
        // Every path that reaches here closes the activity, whether or not a listener was called.
        finish();
    }
}
