/*
 * Wraps Huawei IAP calls for product lookup, the purchase cashier, consumption and owned-purchase
 * queries, turning each asynchronous Task into a callback on one of the nested listener
 * interfaces. Product queries ask for consumables, then subscriptions, and merge whatever
 * succeeded before converting it to Google-style types through HuaweiToGoogleHelper. gotoPay
 * stores its result callback in a shared field and opens the cashier with REQ_CODE_BUY. The host
 * must then forward activity results to onActivityResult, which parses the intent and hands it to
 * that callback. Owned-purchase queries follow continuation tokens page by page into one list.
 */
package com.pn.sdk.huawei;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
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
import com.pn.sdk.billing.IProductDetailsResponseListener;
import com.pn.sdk.billing.ISkuDetailsResponseListener;
import com.pn.sdk.utils.PnLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

/**
 * 华为应用内支付 (HMS IAP). Process-wide singleton; the cashier's result arrives through
 * onActivityResult() with REQ_CODE_BUY.
 */
public class HuaweiIAPHelper {
    private static final String TAG = "PnSDK HuaweiIAPHelper";
    // 华为收银台请求码，不能与华为登录的 8888 相同
    private static final int REQ_CODE_BUY = 6666;
    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance to other
     * threads.
     */
    private static volatile HuaweiIAPHelper instance = null;

    /**
     * Set by each gotoPay and read in onActivityResult. A later gotoPay replaces the callback of
     * an earlier one that is still waiting, and the field is never cleared after use.
     */
    private OnActivityResultCallBack mOnActivityResultCallBack; //收银台结果回调

    /**
     * The unlocked read skips synchronization once the instance exists. The locked recheck stops
     * two threads that both saw null from each creating an instance.
     */
    public static HuaweiIAPHelper getInstance() {
        if (instance == null) {
            synchronized (HuaweiIAPHelper.class) {
                if (instance == null) {
                    instance = new HuaweiIAPHelper();
                }
            }
        }
        return instance;
    }

    private HuaweiIAPHelper() {
    }


    /**
     * 查询充值项 (SkuDetails): consumables first, then subscriptions. The listener gets null when
     * both queries failed.
     */
    @Deprecated
    public void queryWithProductsByIds(Activity activity, List<String> productIds, final ISkuDetailsResponseListener listener) {
        PnLog.d(TAG, "queryWithProductsByIds(SkuDetails): " + productIds);
        queryProductInfos(activity, productIds, new IProductInfoListListener() {
            @Override
            public void onSuccessListener(List<ProductInfo> list) {
                // Success here also covers a partial result, when one of the two queries failed.
                listener.onSkuDetailsResponse(HuaweiToGoogleHelper.convertProductInfoListToSkuDetailsList(list));
            }

            @Override
            public void onFailureListener(int code) {
                // Reached only when both queries failed; the code is dropped, and null signals the
                // failure.
                listener.onSkuDetailsResponse(null);
            }
        });
    }

    /**
     * 查询充值项 (PnProductDetails): consumables first, then subscriptions. The listener gets null
     * when both queries failed.
     */
    public void queryWithProductsByIds(Activity activity, List<String> productIds, final IProductDetailsResponseListener listener) {
        PnLog.d(TAG, "queryWithProductsByIds(PnProductDetails): " + productIds);
        queryProductInfos(activity, productIds, new IProductInfoListListener() {
            @Override
            public void onSuccessListener(List<ProductInfo> list) {
                listener.onPnProductDetailsResponse(HuaweiToGoogleHelper.convertProductInfoListToPnProductDetailsList(list));
            }

            @Override
            public void onFailureListener(int code) {
                listener.onPnProductDetailsResponse(null);
            }
        });
    }

    // 先查询消耗型商品，再查询订阅型商品，合并结果
    private void queryProductInfos(final Activity activity, final List<String> productIds, final IProductInfoListListener listener) {
        obtainProductInfo(activity, productIds, IapClient.PriceType.IN_APP_CONSUMABLE, new IProductInfoListListener() {
            @Override
            public void onSuccessListener(final List<ProductInfo> consumables) {
                obtainProductInfo(activity, productIds, IapClient.PriceType.IN_APP_SUBSCRIPTION, new IProductInfoListListener() {
                    @Override
                    public void onSuccessListener(List<ProductInfo> subscriptions) {
                        // Copies into a new list rather than adding to the consumables list from
                        // the first answer. For example, consumables [A, B] and subscriptions [C]
                        // give [A, B, C].
                        List<ProductInfo> all = new ArrayList<>(consumables);
                        all.addAll(subscriptions);
                        listener.onSuccessListener(all);
                    }

                    @Override
                    public void onFailureListener(int code) {
                        PnLog.w(TAG, "查询订阅型商品失败，只返回消耗型商品。code: " + code);
                        // A subscription failure still counts as success, with the consumables
                        // alone.
                        listener.onSuccessListener(consumables);
                    }
                });
            }

            @Override
            public void onFailureListener(final int consumablesCode) {
                PnLog.w(TAG, "查询消耗型商品失败，继续查询订阅型商品。code: " + consumablesCode);
                // The outer listener gets the subscription answer directly. So it fails only when
                // both queries fail, and then it carries the subscription error code.
                obtainProductInfo(activity, productIds, IapClient.PriceType.IN_APP_SUBSCRIPTION, listener);
            }
        });
    }

    /**
     * 查询一个商品。The listener gets null, not an empty list, when the product is not found.
     */
    public void queryProductDetailsAsync(Activity activity, String productId, int priceType, final IProductInfoListListener listener) {
        PnLog.d(TAG, "queryProductDetailsAsync: " + productId + " priceType: " + priceType);
        obtainProductInfo(activity, Collections.singletonList(productId), priceType, new IProductInfoListListener() {
            @Override
            public void onSuccessListener(List<ProductInfo> list) {
                // For example, an unknown productId gives an empty list, which becomes null here,
                // while a query failure still goes to onFailureListener with its code.
                listener.onSuccessListener(list.isEmpty() ? null : list);
            }

            @Override
            public void onFailureListener(int code) {
                listener.onFailureListener(code);
            }
        });
    }

    // 查询商品信息; a successful answer is never null
    private void obtainProductInfo(Activity activity, List<String> productIds, int priceType, final IProductInfoListListener listener) {
        ProductInfoReq req = new ProductInfoReq();
        req.setPriceType(priceType);
        req.setProductIds(productIds);
        Iap.getIapClient(activity).obtainProductInfo(req)
                .addOnSuccessListener(new OnSuccessListener<ProductInfoResult>() {
                    @Override
                    public void onSuccess(ProductInfoResult result) {
                        List<ProductInfo> list = result.getProductInfoList();
                        PnLog.d(TAG, "obtainProductInfo success, size: " + (list == null ? 0 : list.size()));
                        // A null list from IAP becomes an empty one, so the merge in
                        // queryProductInfos can copy and add without null checks.
                        listener.onSuccessListener(list == null ? new ArrayList<ProductInfo>() : list);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        PnLog.e(TAG, "obtainProductInfo failed: " + e.getMessage());
                        // The exception becomes a numeric code through getErrorCode before
                        // reaching the listener.
                        listener.onFailureListener(getErrorCode(e));
                    }
                });
    }

    /**
     * 打开华为收银台。IAPListener hears whether the cashier opened; its result goes to callBack
     * through onActivityResult().
     */
    public void gotoPay(final Activity activity, String productId, int priceType, final IAPListener listener, OnActivityResultCallBack callBack) {
        PnLog.d(TAG, "gotoPay: " + productId + " priceType: " + priceType);
        // Stored before the request, so the callback is ready when the cashier returns through
        // onActivityResult.
        mOnActivityResultCallBack = callBack;
        PurchaseIntentReq req = new PurchaseIntentReq();
        req.setProductId(productId);
        req.setPriceType(priceType);
        Iap.getIapClient(activity).createPurchaseIntent(req)
                .addOnSuccessListener(new OnSuccessListener<PurchaseIntentResult>() {
                    @Override
                    public void onSuccess(PurchaseIntentResult result) {
                        Status status = result.getStatus();
                        // Without a resolution there is no cashier intent to launch, so this is
                        // reported as a failure with ORDER_STATE_FAILED.
                        if (!status.hasResolution()) {
                            PnLog.e(TAG, "gotoPay: no cashier to open");
                            listener.onFailureListener(OrderStatusCode.ORDER_STATE_FAILED);
                            return;
                        }
                        try {
                            status.startResolutionForResult(activity, REQ_CODE_BUY);
                            // Success means only that the cashier was started; the payment result
                            // comes later through the stored callback.
                            listener.onSuccessListener();
                        } catch (IntentSender.SendIntentException e) {
                            PnLog.e(TAG, "gotoPay: open cashier failed: " + e.getMessage());
                            listener.onFailureListener(OrderStatusCode.ORDER_STATE_FAILED);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        PnLog.e(TAG, "createPurchaseIntent failed: " + e.getMessage());
                        listener.onFailureListener(getErrorCode(e));
                    }
                });
    }

    /**
     * 收银台结果。The host forwards every activity result; other request codes return here.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Results for other requests return here untouched, so the host can forward every activity
        // result to this method.
        if (requestCode != REQ_CODE_BUY) {
            return;
        }
        PnLog.d(TAG, "onActivityResult(), resultCode: " + resultCode);
        // This happens only when no gotoPay has stored a callback, or when the last gotoPay passed
        // null.
        if (mOnActivityResultCallBack == null) {
            PnLog.e(TAG, "mOnActivityResultCallBack is null, return!");
            return;
        }
        PurchaseResultInfo purchaseResultInfo = Iap.getIapClient(activity).parsePurchaseResultInfoFromIntent(data);
        PnLog.d(TAG, "purchase returnCode: " + purchaseResultInfo.getReturnCode());
        // The callback gets the parsed info whatever its return code; success, cancel and failure
        // are not told apart here.
        mOnActivityResultCallBack.onPurchaseResultCallBack(purchaseResultInfo);
    }

    /**
     * 消耗商品. The outcome is only logged.
     */
    public void consumeOwnedPurchase(Activity activity, String purchaseToken) {
        PnLog.d(TAG, "consumeOwnedPurchase()");
        ConsumeOwnedPurchaseReq req = new ConsumeOwnedPurchaseReq();
        req.setPurchaseToken(purchaseToken);
        // Neither outcome reaches the caller, so a failed consume shows up only in the log.
        Iap.getIapClient(activity).consumeOwnedPurchase(req)
                .addOnSuccessListener(new OnSuccessListener<ConsumeOwnedPurchaseResult>() {
                    @Override
                    public void onSuccess(ConsumeOwnedPurchaseResult result) {
                        PnLog.d(TAG, "consumeOwnedPurchase success");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        PnLog.e(TAG, "consumeOwnedPurchase failed, code: " + getErrorCode(e));
                    }
                });
    }

    /**
     * 查询未消耗的消耗型商品 (掉单). The listener gets null when the query failed.
     */
    public void getPendingTransaction(Activity activity, InAppPurchaseDataListener listener) {
        PnLog.d(TAG, "getPendingTransaction()");
        // Starts with no continuation token and a fresh list that every page appends to.
        obtainOwnedPurchases(activity, IapClient.PriceType.IN_APP_CONSUMABLE, null, new ArrayList<InAppPurchaseDataMy>(), listener);
    }

    /**
     * 查询已购买的订阅. The listener gets null when the query failed.
     */
    public void obtainOwnedSubscriptionPurchases(Activity activity, InAppPurchaseDataListener listener) {
        PnLog.d(TAG, "obtainOwnedSubscriptionPurchases()");
        obtainOwnedPurchases(activity, IapClient.PriceType.IN_APP_SUBSCRIPTION, null, new ArrayList<InAppPurchaseDataMy>(), listener);
    }

    // 分页查询已购买商品，continuationToken 为空时结束
    private void obtainOwnedPurchases(final Activity activity, final int priceType, String continuationToken,
                                      final List<InAppPurchaseDataMy> purchases, final InAppPurchaseDataListener listener) {
        OwnedPurchasesReq req = new OwnedPurchasesReq();
        req.setPriceType(priceType);
        // null on the first page; each later page passes the token from the previous answer.
        req.setContinuationToken(continuationToken);
        Iap.getIapClient(activity).obtainOwnedPurchases(req)
                .addOnSuccessListener(new OnSuccessListener<OwnedPurchasesResult>() {
                    @Override
                    public void onSuccess(OwnedPurchasesResult result) {
                        List<String> dataList = result.getInAppPurchaseDataList();
                        List<String> signatures = result.getInAppSignature();
                        for (int i = 0; dataList != null && i < dataList.size(); i++) {
                            try {
                                // Data and signature are paired by index. An entry whose JSON
                                // fails to parse is logged and skipped, while the remaining
                                // entries are still added.
                                purchases.add(new InAppPurchaseDataMy(dataList.get(i), signatures.get(i)));
                            } catch (JSONException e) {
                                PnLog.e(TAG, "解析购买项失败: " + dataList.get(i));
                            }
                        }
                        // A non-empty token means more pages, so the method recurses with the same
                        // list and reports only after the last page. For example, two items plus a
                        // token, followed by one item without a token, delivers three.
                        if (result.getContinuationToken() != null && !result.getContinuationToken().isEmpty()) {
                            obtainOwnedPurchases(activity, priceType, result.getContinuationToken(), purchases, listener);
                            return;
                        }
                        PnLog.d(TAG, "obtainOwnedPurchases priceType: " + priceType + " size: " + purchases.size());
                        listener.onResultListener(purchases);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        PnLog.e(TAG, "obtainOwnedPurchases failed, code: " + getErrorCode(e));
                        // A failure on any page discards the pages already collected and reports
                        // null.
                        listener.onResultListener(null);
                    }
                });
    }

    /**
     * An IapApiException carries the IAP status code; any other exception maps to
     * ORDER_STATE_FAILED.
     */
    private static int getErrorCode(Exception e) {
        if (e instanceof IapApiException) {
            return ((IapApiException) e).getStatusCode();
        }
        return OrderStatusCode.ORDER_STATE_FAILED;
    }


    /**
     * Receives the accumulated purchases, or null when the query failed; an empty list means the
     * query succeeded with nothing owned.
     */
    public interface InAppPurchaseDataListener {
        void onResultListener(List<InAppPurchaseDataMy> list);
    }

    /**
     * Shared by every product query. obtainProductInfo always passes a non-null list, but
     * queryProductDetailsAsync turns an empty list into null.
     */
    public interface IProductInfoListListener {
        void onSuccessListener(List<ProductInfo> list);

        void onFailureListener(int code);
    }

    /**
     * Reports only whether the cashier opened, with an IAP status code or ORDER_STATE_FAILED on
     * failure.
     */
    public interface IAPListener {
        void onSuccessListener();

        void onFailureListener(int code);
    }

    /**
     * Receives the parsed cashier result for the purchase started by the most recent gotoPay.
     */
    public interface OnActivityResultCallBack {
        void onPurchaseResultCallBack(PurchaseResultInfo info);
    }
}
