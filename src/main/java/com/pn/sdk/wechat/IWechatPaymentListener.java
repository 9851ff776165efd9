package com.pn.sdk.wechat;

/**
 * 微信支付回调
 */
public interface IWechatPaymentListener {

    void onPaymentSuccess(String productId);

    void onError();

    void onCancel();

    /**
     * @param installed false when WeChat is not installed
     */
    void onInstalled(boolean installed);
}
