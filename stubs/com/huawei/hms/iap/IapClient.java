package com.huawei.hms.iap;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for HMS IAP's IapClient (a billing service), over the store in {@link Iap}. A purchase
 * intent opens {@link IapCashierActivity}; an owned purchase can't be bought again (60051) until it
 * is consumed, which removes it. Owned purchases come in one page.
 */
public class IapClient {
    private final Activity activity;

    IapClient(Activity activity) {
        this.activity = activity;
    }

    public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
        List<ProductInfo> found = new ArrayList<>();
        for (ProductInfo product : Iap.products) {
            if (product.getPriceType() == req.getPriceType() && req.getProductIds().contains(product.getProductId())) {
                found.add(product);
            }
        }
        return Tasks.forResult(new ProductInfoResult(found));
    }

    public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
        boolean onSale = false;
        for (ProductInfo product : Iap.products) {
            onSale |= product.getPriceType() == req.getPriceType() && product.getProductId().equals(req.getProductId());
        }
        if (!onSale) {
            return Tasks.forException(new IapApiException(OrderStatusCode.ORDER_STATE_FAILED, "product not found"));
        }
        for (PurchaseResultInfo owned : Iap.ownedPurchases) {
            if (req.getProductId().equals(data(owned).getProductId())) {
                return Tasks.forException(new IapApiException(OrderStatusCode.ORDER_PRODUCT_OWNED, "product already owned"));
            }
        }
        return Tasks.forResult(new PurchaseIntentResult(new Status(new Intent(activity, IapCashierActivity.class)
                .putExtra(IapCashierActivity.EXTRA_PRODUCT_ID, req.getProductId())
                .putExtra(IapCashierActivity.EXTRA_PRICE_TYPE, req.getPriceType()))));
    }

    public Task<ConsumeOwnedPurchaseResult> consumeOwnedPurchase(ConsumeOwnedPurchaseReq req) {
        for (PurchaseResultInfo owned : Iap.ownedPurchases) {
            if (data(owned).getPurchaseToken().equals(req.getPurchaseToken())) {
                Iap.ownedPurchases.remove(owned);
                return Tasks.forResult(new ConsumeOwnedPurchaseResult());
            }
        }
        return Tasks.forException(new IapApiException(OrderStatusCode.ORDER_STATE_FAILED, "purchase not owned"));
    }

    public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
        List<String> dataList = new ArrayList<>();
        List<String> signatures = new ArrayList<>();
        for (PurchaseResultInfo owned : Iap.ownedPurchases) {
            if (data(owned).getKind() == req.getPriceType()) {
                dataList.add(owned.getInAppPurchaseData());
                signatures.add(owned.getInAppDataSignature());
            }
        }
        return Tasks.forResult(new OwnedPurchasesResult(dataList, signatures, null));
    }

    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
        if (data == null) {
            return new PurchaseResultInfo(OrderStatusCode.ORDER_STATE_CANCEL, null, null);
        }
        return new PurchaseResultInfo(
                data.getIntExtra(IapCashierActivity.EXTRA_RETURN_CODE, OrderStatusCode.ORDER_STATE_CANCEL),
                data.getStringExtra(IapCashierActivity.EXTRA_PURCHASE_DATA),
                data.getStringExtra(IapCashierActivity.EXTRA_SIGNATURE));
    }

    private static InAppPurchaseData data(PurchaseResultInfo owned) {
        try {
            return new InAppPurchaseData(owned.getInAppPurchaseData());
        } catch (JSONException e) {
            throw new IllegalArgumentException("owned purchase is not InAppPurchaseData JSON", e);
        }
    }

    public static final class PriceType {
        public static final int IN_APP_CONSUMABLE = 0;
        public static final int IN_APP_NONCONSUMABLE = 1;
        public static final int IN_APP_SUBSCRIPTION = 2;
    }
}
