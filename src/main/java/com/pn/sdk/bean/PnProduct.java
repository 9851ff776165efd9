/*
 * Holds one payment order for WeChat Pay or Alipay, along with the listener that receives its
 * result. The WeChat constructor also sets the amount. The Alipay constructor leaves mAmount at 0
 * and mWeixinListener null, so whichever listener is set shows which constructor built the order.
 */
package com.pn.sdk.bean;

import com.pn.sdk.ali.IAliPaymentListener;
import com.pn.sdk.wechat.IWechatPaymentListener;

/**
 * 微信/支付宝支付订单: the order the page created, with the listener for its result.
 */
public class PnProduct {

    public String mProductID;
    public String mOrderId;
    // 金额，微信支付使用
    public int mAmount;
    public String mNonce;
    public IWechatPaymentListener mWeixinListener;
    public IAliPaymentListener mAliListener;

    // 微信支付
    public PnProduct(String productId, String orderId, int amount, String nonce, IWechatPaymentListener listener) {
        mProductID = productId;
        mOrderId = orderId;
        mAmount = amount;
        mNonce = nonce;
        mWeixinListener = listener;
    }

    // 支付宝支付
    public PnProduct(String productId, String orderId, String nonce, IAliPaymentListener listener) {
        // mAmount keeps its default of 0 here, because only the WeChat path uses an amount.
        mProductID = productId;
        mOrderId = orderId;
        mNonce = nonce;
        mAliListener = listener;
    }
}
