package com.huawei.hms.iap;

import android.app.Activity;

import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.PurchaseResultInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for HMS In-App Purchases (a billing service). It answers from the store that the host
 * (test or example) fills: {@link #products}, the products on sale, and {@link #ownedPurchases}, the
 * account's purchases, each as the cashier returned it (OrderStatusCode.ORDER_STATE_SUCCESS, the
 * InAppPurchaseData JSON and its signature). The cashier's payment is {@link #purchaseFlow}: the
 * stand-in's own answers ORDER_STATE_CANCEL (unpaid). Only a test may plug in a flow that pays; a
 * paid result is then added to {@link #ownedPurchases}.
 */
public class Iap {
    public static final List<ProductInfo> products = new CopyOnWriteArrayList<>();
    public static final List<PurchaseResultInfo> ownedPurchases = new CopyOnWriteArrayList<>();
    public static PurchaseFlow purchaseFlow = new PurchaseFlow() {
        @Override
        public PurchaseResultInfo purchase(Activity cashier, String productId, int priceType) {
            return new PurchaseResultInfo(OrderStatusCode.ORDER_STATE_CANCEL, null, null);
        }
    };

    /** The cashier's payment. */
    public interface PurchaseFlow {
        /** Returns what the cashier answers for buying productId of priceType. */
        PurchaseResultInfo purchase(Activity cashier, String productId, int priceType);
    }

    public static IapClient getIapClient(Activity activity) {
        return new IapClient(activity);
    }
}
