/*
 * Turns HMS IAP query results into the billing objects the rest of the SDK handles: purchase
 * records become Play Billing Purchase objects, and product info becomes either the deprecated
 * SkuDetails or the SDK's own ProductDetails. Each conversion copies selected getter values into a
 * JSONObject under the key names the target class parses, serializes it, and passes the string to
 * that class's constructor. The list methods call the per-item converters in a loop and keep only
 * non-null results, so an item whose JSON step fails is dropped from the output. The log tag is
 * the only thing shared between calls.
 */
package com.pn.sdk.huawei;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.ProductInfo;
import com.pn.sdk.billing.ProductDetails;
import com.pn.sdk.billing.ProductDetailsHelper;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 将华为的查询结果转换成类似GooglePurchase的查询结果的Bean，方便SDK管理。
 * Used to convert Huawei-query results to Google-query results.
 */
public class HuaweiToGoogleHelper {

    private static final String TAG = "PnSDK HuaweiToGoogleHelper";

    /**
     * convert InAppPurchaseDataList to PurchaseList
     */
    public static List<Purchase> convertInAppPurchaseDataListToPurchaseList(List<InAppPurchaseData> inAppPurchaseDataList) {
        // A null list returns null rather than an empty list, so callers need to handle both a
        // null and an empty result.
        if (inAppPurchaseDataList == null) {
            PnLog.w(TAG, "convertInAppPurchaseDataListToPurchaseList(inAppPurchaseDataList), inAppPurchaseDataList is null,return null!");
            return null;
        }
        List<Purchase> purchaseList = new ArrayList<>();
        // Elements are not null-checked here; a null element reaches
        // convertInAppPurchaseDataToPurchase, which calls its getters directly.
        for (InAppPurchaseData inAppPurchaseData : inAppPurchaseDataList) {
            Purchase purchase = convertInAppPurchaseDataToPurchase(inAppPurchaseData);
            // A null result only comes from a JSONException inside the converter. Such items are
            // left out without a log line, while kept items log their product id.
            if (purchase != null) {
                PnLog.d(TAG, "inAppPurchaseData.getProductId(): " + inAppPurchaseData.getProductId());
                purchaseList.add(purchase);
            }
        }
        return purchaseList;
    }

    /**
     * convert InAppPurchaseData to Purchase
     */
    public static Purchase convertInAppPurchaseDataToPurchase(InAppPurchaseData inAppPurchaseData) {
        String orderId = inAppPurchaseData.getOrderID();
        String productId = inAppPurchaseData.getProductId();
        String packageName = inAppPurchaseData.getPackageName();
        long purchaseTime = inAppPurchaseData.getPurchaseTime();
        inAppPurchaseData.getExpirationDate();
        int purchaseState = inAppPurchaseData.getPurchaseState();
        String purchaseToken = inAppPurchaseData.getPurchaseToken();
        int quantity = inAppPurchaseData.getQuantity();
        boolean autoRenewing = inAppPurchaseData.isAutoRenewing();
        String developerPayload = inAppPurchaseData.getDeveloperPayload();
        inAppPurchaseData.getAccountFlag();
        inAppPurchaseData.getSubscriptionId();
        inAppPurchaseData.getProductName();
        inAppPurchaseData.getPayOrderId();
        inAppPurchaseData.getPayType();
        inAppPurchaseData.getPrice();
        inAppPurchaseData.getOriPurchaseTime();
        inAppPurchaseData.getOriSubscriptionId();
        inAppPurchaseData.getPurchaseType();
        inAppPurchaseData.getRenewPrice();
        inAppPurchaseData.getRenewStatus();
        inAppPurchaseData.getResumeTime();
        inAppPurchaseData.getRetryFlag();
        inAppPurchaseData.getTrialFlag();
        inAppPurchaseData.getApplicationId();
        inAppPurchaseData.getCancelledSubKeepDays();
        inAppPurchaseData.getCancellationTime();
        inAppPurchaseData.getCancelReason();
        inAppPurchaseData.getCancelTime();
        inAppPurchaseData.getCancelWay();
        inAppPurchaseData.getConsumptionState();
        inAppPurchaseData.getCountry();
        inAppPurchaseData.getCurrency();
        inAppPurchaseData.getDaysLasted();
        inAppPurchaseData.getDeferFlag();
        inAppPurchaseData.getDeveloperChallenge();
        inAppPurchaseData.getExpirationIntent();
        inAppPurchaseData.getGraceExpirationTime();
        inAppPurchaseData.getIntroductoryFlag();
        inAppPurchaseData.getKind();
        inAppPurchaseData.getLastOrderId();
        inAppPurchaseData.getNotifyClosed();
        inAppPurchaseData.getNumOfDiscount();
        inAppPurchaseData.getNumOfPeriods();
        inAppPurchaseData.getPriceConsentStatus();
        inAppPurchaseData.getProductGroup();
        boolean isSubValid = inAppPurchaseData.isSubValid();

        // Stays null if building the JSON throws, and that null is how the list method recognises
        // a failed item.
        Purchase purchase = null;
        try {
            JSONObject jsonPurchaseInfo = new JSONObject();
            jsonPurchaseInfo.put("orderId", orderId);
            jsonPurchaseInfo.put("packageName", packageName);
            jsonPurchaseInfo.put("productId", productId);
            jsonPurchaseInfo.put("purchaseTime", purchaseTime);

            // 华为PurchaseState：0（已购买）；1（已退款）；2（已撤消）；3（待处理）。
            // 谷歌PurchaseState：0，1，2 ： 0UNSPECIFIED_STATE  未知； 1PURCHASED	已购买； 2PENDING	待处理；
            if (purchaseState == 0) {
                // Traced mapping: purchased 0 becomes 1, refunded 1 and revoked 2 both become 0,
                // and pending 3 becomes 2. After this step a refund and a revocation can no longer
                // be told apart.
                purchaseState = 1;
            } else if (purchaseState == 1) {
                purchaseState = 0;
            } else if (purchaseState == 2) {
                purchaseState = 0;
            } else if (purchaseState == 3) {
                purchaseState = 2;
            }
            // A Huawei state outside 0 to 3 matches no branch and is written unchanged.
            jsonPurchaseInfo.put("purchaseState", purchaseState);

            jsonPurchaseInfo.put("purchaseToken", purchaseToken);
            jsonPurchaseInfo.put("autoRenewing", autoRenewing);
            // The acknowledged flag is taken from isSubValid, the subscription-validity value, not
            // from a separate acknowledgement field.
            jsonPurchaseInfo.put("acknowledged", isSubValid);
            jsonPurchaseInfo.put("quantity", quantity);
            jsonPurchaseInfo.put("developerPayload", developerPayload);

            String jsonPurchaseInfoStr = jsonPurchaseInfo.toString();
            // Purchase parses this string as its original JSON. The signature argument is an empty
            // string, so no HMS value is passed for it.
            purchase = new Purchase(jsonPurchaseInfoStr, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return purchase;
    }

    /**
     * 将查询到的List<ProductInfo> 转换为  List<SkuDetails>，从而给上层使用
     * 已废弃，改用convertProductInfoListToPnProductDetailsList
     */
    @Deprecated
    public static List<SkuDetails> convertProductInfoListToSkuDetailsList(List<ProductInfo> productInfoList) {
        // Uses the same null contract as the purchase list method: a null list in gives null out.
        if (productInfoList == null) {
            PnLog.w(TAG, "convertProductInfoListToSkuDetailsList(productInfoList), productInfoList is null,return null!");
            return null;
        }

        List<SkuDetails> skuDetailsList = new ArrayList<SkuDetails>();
        for (ProductInfo productInfo : productInfoList) {
            // crateSkuDetails returns null for a null element or for a JSON failure. Both cases
            // are logged as errors and skipped.
            SkuDetails skuDetails = crateSkuDetails(productInfo);
            if (skuDetails != null) {
                skuDetailsList.add(skuDetails);
            } else {
                PnLog.e(TAG, "生成skuDetails时发生错误。");
            }
        }
        return skuDetailsList;
    }

    /**
     * 将 ProductInfo 转换为  SkuDetails，从而给上层使用
     * 已废弃，改用convertProductInfoListToPnProductDetailsList
     */
    @Deprecated
    private static SkuDetails crateSkuDetails(ProductInfo productInfo) {
        if (productInfo == null) {
            PnLog.w(TAG, "productInfo is null,return null!");
            return null;
        }
        PnLog.d(TAG, "crateSkuDetails() , 查询到的ProductId: " + productInfo.getProductId());

        productInfo.getStatus();
        String productid = productInfo.getProductId();
        int priceType = productInfo.getPriceType();
        String price = productInfo.getPrice();
        long microsPrice = productInfo.getMicrosPrice();
        long originalMicroPrice = productInfo.getOriginalMicroPrice();
        String originalLocalPrice = productInfo.getOriginalLocalPrice();
        String currency = productInfo.getCurrency();
        String productName = productInfo.getProductName();
        String productDesc = productInfo.getProductDesc();
        String subPeriod = productInfo.getSubPeriod();
        String subSpecialPrice = productInfo.getSubSpecialPrice();
        long subSpecialPriceMicros = productInfo.getSubSpecialPriceMicros();
        String subSpecialPeriod = productInfo.getSubSpecialPeriod();
        int subSpecialPeriodCycles = productInfo.getSubSpecialPeriodCycles();
        String subFreeTrialPeriod = productInfo.getSubFreeTrialPeriod();
        productInfo.getSubGroupId();
        productInfo.getSubGroupTitle();
        productInfo.getSubProductLevel();
        productInfo.getOfferUsedStatus();

        SkuDetails skuDetails = null;
        try {
            JSONObject jsonObjectSkuDetails = new JSONObject();
            // type carries the HMS integer price type as it is, with no mapping to other values.
            jsonObjectSkuDetails.put("type", priceType);
            jsonObjectSkuDetails.put("productId", productid);
            jsonObjectSkuDetails.put("description", productDesc);
            jsonObjectSkuDetails.put("title", productName);
            // The micros fields carry numbers, while price and original_price carry the display
            // strings HMS has already formatted.
            jsonObjectSkuDetails.put("price_amount_micros", microsPrice);
            jsonObjectSkuDetails.put("price", price);
            jsonObjectSkuDetails.put("original_price", originalLocalPrice);
            jsonObjectSkuDetails.put("original_price_micros", originalMicroPrice);

            // These subscription fields can be null for non-subscription products. JSONObject.put
            // with a null value removes the key instead of storing null, so the resulting JSON
            // simply lacks those keys.
            jsonObjectSkuDetails.put("freeTrialPeriod", subFreeTrialPeriod);
            jsonObjectSkuDetails.put("subscriptionPeriod", subPeriod);
            jsonObjectSkuDetails.put("introductoryPriceCycles", subSpecialPeriodCycles);
            jsonObjectSkuDetails.put("introductoryPricePeriod", subSpecialPeriod);
            jsonObjectSkuDetails.put("introductoryPriceAmountMicros", subSpecialPriceMicros);
            jsonObjectSkuDetails.put("introductoryPrice", subSpecialPrice);
            jsonObjectSkuDetails.put("price_currency_code", currency);

            String jsonSkuDetails = jsonObjectSkuDetails.toString();
            PnLog.v(TAG, "crateSkuDetails(), jsonSkuDetails: " + jsonSkuDetails);
            // SkuDetails parses the string. A JSONException from building or parsing is printed,
            // and null is returned.
            skuDetails = new SkuDetails(jsonSkuDetails);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return skuDetails;
    }

    /**
     * 将查询到的List<ProductInfo> 转换为  List<PnProductDetails>，从而给上层使用
     */
    public static List<ProductDetails> convertProductInfoListToPnProductDetailsList(List<ProductInfo> productInfoList) {
        // A null list returns null. Null elements and failed conversions are skipped with an error
        // log, so the result can be shorter than the input.
        if (productInfoList == null) {
            PnLog.w(TAG, "convertProductInfoListToPnProductDetailsList(productInfoList), productInfoList is null,return null!");
            return null;
        }

        List<ProductDetails> productDetailsList = new ArrayList<ProductDetails>();
        for (ProductInfo productInfo : productInfoList) {
            ProductDetails pnProductDetails = cratePnProductDetails(productInfo);
            if (pnProductDetails != null) {
                productDetailsList.add(pnProductDetails);
            } else {
                PnLog.e(TAG, "生成PnProductDetails时发生错误。");
            }
        }
        return productDetailsList;
    }

    /**
     * 将 ProductInfo 转换为  ProductDetails，从而给上层使用
     */
    private static ProductDetails cratePnProductDetails(ProductInfo productInfo) {
        if (productInfo == null) {
            PnLog.w(TAG, "productInfo is null,return null!");
            return null;
        }
        PnLog.d(TAG, "cratePnProductDetails() , 查询到的ProductId: " + productInfo.getProductId());
        // The JSON built here uses the SDK's own keys, such as displayPrice and price_symbol,
        // which ProductDetails parses.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("productId", productInfo.getProductId());
            jsonObject.put("type", productInfo.getPriceType());
            // 以micros为单位的数值填入price_amount_micros
            long priceAmountMicros = productInfo.getMicrosPrice();
            // One currency code drives the formatted display price, the symbol lookup and the raw
            // price_currency_code field, so all three refer to the same currency.
            String priceCurrencyCode = productInfo.getCurrency();
            //使用方法计算价格，并格式化符号与金额之间的间隔，效果如US$ 1.00
            jsonObject.put("displayPrice", ProductDetailsHelper.formatPrice(priceAmountMicros, priceCurrencyCode));
            //这里只传纯数字
            jsonObject.put("price", ProductDetailsHelper.getPriceDouble(priceAmountMicros));
            //传货币符号
            jsonObject.put("price_symbol", PnUtils.getCurrencySymbol(priceCurrencyCode));
            // The raw micros value is kept next to the derived price and displayPrice, so
            // consumers still have the exact integer amount.
            jsonObject.put("price_amount_micros", priceAmountMicros);
            jsonObject.put("price_currency_code", priceCurrencyCode);
            jsonObject.put("title", productInfo.getProductName());
            jsonObject.put("description", productInfo.getProductDesc());
            // If this constructor or any put throws JSONException, control falls to the catch, and
            // the method returns null at its end.
            ProductDetails pnProductDetails = new ProductDetails(jsonObject.toString());
            PnLog.d(TAG, pnProductDetails.toString());
            return pnProductDetails;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
