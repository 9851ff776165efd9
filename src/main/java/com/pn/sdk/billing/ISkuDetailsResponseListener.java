/*
 * Receives SkuDetails query results; HuaweiIAPHelper sends null when the consumable and
 * subscription queries both fail.
 */
package com.pn.sdk.billing;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * 查询充值项回调 (SkuDetails，已废弃，改用 IProductDetailsResponseListener).
 */
public interface ISkuDetailsResponseListener {
    void onSkuDetailsResponse(List<SkuDetails> list);
}
