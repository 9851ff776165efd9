package com.huawei.hms.iap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.PurchaseResultInfo;

/**
 * Stand-in for the HMS IAP cashier screen (a billing service). It runs {@link Iap#purchaseFlow}
 * for the product in its intent, keeps a paid purchase in {@link Iap#ownedPurchases}, answers as
 * its activity result and finishes.
 */
public class IapCashierActivity extends Activity {
    static final String EXTRA_PRODUCT_ID = "productId";
    static final String EXTRA_PRICE_TYPE = "priceType";
    static final String EXTRA_RETURN_CODE = "returnCode";
    static final String EXTRA_PURCHASE_DATA = "inAppPurchaseData";
    static final String EXTRA_SIGNATURE = "inAppDataSignature";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PurchaseResultInfo info = Iap.purchaseFlow.purchase(this,
                getIntent().getStringExtra(EXTRA_PRODUCT_ID), getIntent().getIntExtra(EXTRA_PRICE_TYPE, 0));
        if (info.getReturnCode() == OrderStatusCode.ORDER_STATE_SUCCESS) {
            Iap.ownedPurchases.add(info);
        }
        setResult(RESULT_OK, new Intent()
                .putExtra(EXTRA_RETURN_CODE, info.getReturnCode())
                .putExtra(EXTRA_PURCHASE_DATA, info.getInAppPurchaseData())
                .putExtra(EXTRA_SIGNATURE, info.getInAppDataSignature()));
        finish();
    }
}
