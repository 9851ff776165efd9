package com.pn.sdk.billing;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * 查询购买项回调. The list may be null when nothing was found.
 */
public interface IPurchaseResponseListener {
    void onPurchaseResponse(List<Purchase> purchases);
}
