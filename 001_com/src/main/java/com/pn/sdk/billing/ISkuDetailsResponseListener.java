package com.pn.sdk.billing;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * 查询充值项回调 (SkuDetails).
 */
@Deprecated
public interface ISkuDetailsResponseListener {
    void onSkuDetailsResponse(List<SkuDetails> list);
}
