package com.pn.sdk.huawei;

import com.huawei.hms.iap.entity.InAppPurchaseData;

import org.json.JSONException;

/**
 * 华为购买项: InAppPurchaseData together with its raw JSON and signature, which the page sends to
 * the server as the receipt.
 */
public class InAppPurchaseDataMy extends InAppPurchaseData {

    private final String inAppPurchaseData;
    private final String inAppSignature;

    public InAppPurchaseDataMy(String inAppPurchaseData, String inAppSignature) throws JSONException {
        super(inAppPurchaseData);
        this.inAppPurchaseData = inAppPurchaseData;
        this.inAppSignature = inAppSignature;
    }

    public String getInAppPurchaseData() {
        return inAppPurchaseData;
    }

    public String getInAppSignature() {
        return inAppSignature;
    }
}
