/*
 * Receives queried product details; HuaweiIAPHelper passes null when both its queries fail.
 */
package com.pn.sdk.billing;

import java.util.List;

/**
 * 查询充值项回调 (PnProductDetails).
 */
public interface IProductDetailsResponseListener {
    void onPnProductDetailsResponse(List<ProductDetails> list);
}
