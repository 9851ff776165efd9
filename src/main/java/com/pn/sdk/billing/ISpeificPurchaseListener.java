package com.pn.sdk.billing;

import com.android.billingclient.api.Purchase;

/**
 * 查询指定购买项回调. The purchase is null when it was not found.
 */
public interface ISpeificPurchaseListener {
    void onPurchaseResponse(Purchase purchase);
}
