/*
 * Two outcomes reach this listener: payment success and cancellation.
 */
package com.pn.sdk.ali;

/**
 * 支付宝支付回调
 */
public interface IAliPaymentListener {

    void onPaymentSuccess();

    void onCancel();
}
