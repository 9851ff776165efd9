/*
 * Wraps the Google Play Billing client for the SDK. It builds one BillingClient with itself as the
 * purchase listener, and sends every query, purchase launch and consume through
 * executeServiceRequest. That method runs the work at once when the client is ready, or connects
 * first and runs it only after a successful setup. Results go back through the
 * IBillingUpdatesListener given at construction (purchase updates, consume results, failure codes)
 * or through the listener passed to each query. Product lookups ask for in-app items, then
 * subscriptions, and load a local products page in a WebView when both come back empty. The static
 * isPurchasing flag is set when a purchase flow launches and gates every error prompt;
 * onPurchasesUpdated clears it.
 */
package com.pn.sdk.billing;

import android.app.Activity;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.pn.sdk.api.Api;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnMessage;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wrappWebview.JsUtils;
import com.pn.sdk.wrappWebview.PnWebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * charge manager.<br>
 * Handles all the interactions with Play Store (via Billing library), maintains connection to it through BillingClient
 * and caches temporary states/data if needed
 */
public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "PnSDK BillingManager";

    /**
     * Public and static, so it is shared by every instance and any caller in the process; nothing
     * in this class reads or writes it.
     */
    public static List<String> repayOrderIdList = new ArrayList<>();

    // 是否正在执行充值过程中，用于控制是否弹错误提示框
    public static boolean isPurchasing = false;
    // 消费执行时的临时订单号 (正常情况下，这个字段应该在消费结束时即被清空，如果有值说明在执行消费时出现了问题)
    public static String mPurchasingOrderId = "";

    /**
     * application Activity
     */
    private final Activity mActivity;
    // BillingClient 实例
    private BillingClient mBillingClient;
    // 监听器
    private final IBillingUpdatesListener mBillingUpdatesListener;
    /**
     * Goes false only when a connection setup times out while isPendingTransaction is set. The
     * next queryProductDetailsAsync then reports -3 to the updates listener instead of querying,
     * and sets this back to true, so the timeout is reported once.
     */
    private boolean isBillingVailable = true; // 查询时是否可用，超时后置为false
    /**
     * Set by callers through setIsPendingTransaction before a request. Any successful setup clears
     * it, and so does a setup timeout, after marking isBillingVailable false; so it only affects
     * the next connection attempt.
     */
    private boolean isPendingTransaction; // 是否需要查询掉单


    /**
     * Only builds the client; no connection is made here. The first call that goes through
     * executeServiceRequest sees the client is not ready and starts the connection.
     */
    public BillingManager(Activity activity, final IBillingUpdatesListener updatesListener) {
        PnLog.v(TAG, "初始化BillingManager 创建BillingClient");
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        // setListener(this) routes every purchase result, including those from launchBillingFlow,
        // into onPurchasesUpdated. Pending purchases are enabled, so PENDING states can arrive
        // there too.
        mBillingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
    }


    // 记录需要开启Pending状态查询掉单
    public void setIsPendingTransaction(boolean isPending){
        // Read only by startServiceConnection, so it must be set before the request whose
        // connection timeout should mark billing as unavailable.
        isPendingTransaction = isPending;
    }


    /**
     * Billing purchase update callback<br>
     *
     * @param billingResult
     * @param list
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // Entry point for purchase results from the billing library. On OK it hands the first
        // purchase to the updates listener. On any other code it shows an error prompt (only while
        // isPurchasing is set), ends the client and reports the code through invokeCancle.
        PnLog.d(TAG, "*** 购买项更新,处理返回数据 ***    " + this.toString());

        // Logs the meaning of the response code through BillingUtils; it does not change the flow.
        BillingUtils.OutputBillingResponseCodeLog(billingResult.getResponseCode());

        String tempTag = "购买项状态>> ";
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (list != null && list.size() != 0) {

                // 打印所有获得的购买项
                for (Purchase purchaseTemp : list) {
                    PnLog.d(TAG, tempTag + "购买项信息：" + purchaseTemp.toString());
                    if (!purchaseTemp.isAcknowledged()) {
                        PnLog.d(TAG, tempTag + "购买项未确认：" + purchaseTemp.getProducts().toString());
                    } else {
                        PnLog.d(TAG, tempTag + "购买项已确认。");
                    }
                }

                // 取出第一个(是否应该选择未确认的项)
                Purchase purchase = list.get(0);
                // Only the first purchase is acted on. With a list [A, B], both are logged above,
                // but only A's state is checked and only A reaches the listener.
                int purchaseState = purchase.getPurchaseState();
                String orderId = purchase.getOrderId();

                PnLog.d(TAG, tempTag + "处理购买项：" + purchase.getProducts().toString()
                        + " 状态：" + purchaseState
                        + "，是否确认：" + purchase.isAcknowledged()
                        + " 订单号：" + orderId
                        + " 是否执行购买：" + isPurchasing
                        + "  有效负载：" + purchase.getDeveloperPayload());

                // 已付费：Purchase state has been paid
                if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                    PnLog.d(TAG, tempTag + "已付费。开始处理数据。");
                    // Holds the order id until consumeAsync's callback clears it. A non-empty
                    // value afterwards means a paid purchase whose consume never finished.
                    mPurchasingOrderId = orderId;
                    PnLog.d(TAG, tempTag + "存储临时订单号:" + mPurchasingOrderId);
                    // Only PURCHASED reaches the listener. PENDING and UNSPECIFIED_STATE purchases
                    // are only logged, and isPurchasing is still cleared at the end.
                    handlePurchase(tempTag, purchase);
                }

                // 待处理交易
                if (purchaseState == Purchase.PurchaseState.PENDING) {
                    // we don't need to handle PENDING purchases
                    PnLog.w(TAG, tempTag + "待处理的购买（应用外）");
                }

                // 未指明状态
                if (purchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                    // we don't need to handle unknown purchase state
                    PnLog.w(TAG, tempTag + "未指明状态");
                }
            }
            // 执行成功，但是未获得购买项信息
            else {
                PnLog.d(TAG, tempTag + "任务执行成功，但是未获得购买项");
                // OK without purchases still calls the listener, with null, so it must accept a
                // null purchase. The return also skips the reset below, so isPurchasing keeps its
                // current value.
                handlePurchase(tempTag, null);
                return;
            }

        }
        // 非正常错误
        else {
            // Each failure code picks a message code. showFail asks the user to try the purchase
            // again; showFailResetGame asks them to restart the game. Both show only while
            // isPurchasing is true, so a failure outside a purchase flow shows nothing.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                showFailResetGame("05");
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ERROR) {
                showFail("13");
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
                showFail("06");
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_TIMEOUT) {
                showFail("07");
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
                showFail("04");
            } else {
                // USER_CANCELED has no branch of its own. It is logged, then treated like any
                // unknown code, with code "15" and the restart prompt when a purchase is in
                // progress.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                    PnLog.d(TAG, tempTag + "用户取消");
                }
                PnLog.d(TAG, tempTag + "未知的错误码: " + billingResult.getResponseCode() + " msg:" + billingResult.getDebugMessage());
                showFailResetGame("15");
            }
            // Runs for every non-OK code: it ends the client if it is ready and reports the raw
            // response code to onBillingFailedStates.
            invokeCancle(billingResult);
        }

        // 打印错误日志
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK && list != null) {
            // Logs the error once per non-null purchase in the list, leaving out purchases of the
            // static test product "android.test.purchased".
            for (Purchase p : list) {
                if (p != null && !p.getProducts().contains("android.test.purchased")) {
                    PnLog.e(TAG, tempTag + "错误码：" + billingResult.getResponseCode() + "错误信息:" + billingResult.getDebugMessage());
                }
            }
        }

        // Cleared after both OK and error paths, so later failures from queries or consumes do not
        // show purchase error prompts.
        isPurchasing = false;

        PnLog.d(TAG, tempTag + "购买项处理完成。");
        PnLog.d(TAG, "----------------------------------");
    }


    /**
     * handle purchase info<br>
     *
     * @param purchase
     */
    private void handlePurchase(String tempTag, Purchase purchase) {

        // purchase is null when the result was OK but had no purchases; only the log is skipped,
        // and the listener is still called with null.
        if (purchase != null) {
            PnLog.d(TAG, tempTag + "订单ID: " + purchase.getOrderId());
        }

        // 将购买项交给监听器处理
        if (mBillingUpdatesListener != null) {
            PnLog.d(TAG, tempTag + "监听器回调...");
            // The listener owns what happens next, such as consuming or acknowledging the purchase
            // with its token.
            mBillingUpdatesListener.onPurchaseUpdate(purchase);
        } else {
            PnLog.d(TAG, tempTag + "监听器为空，不回调...");
        }
    }

    //** 业务方法 **//

    /**
     * execute purchase
     */
    public void initiatePurchaseFlow(final com.android.billingclient.api.ProductDetails productDetails) {
        // productDetails must not be null, because it is logged here before anything else. The
        // launch itself is deferred through executeServiceRequest, so on a cold client it runs
        // only after a successful connection.
        PnLog.d(TAG, "开始执行购买流>> 商品信息:" + productDetails.toString());

        Runnable purchaseFlowRequest = new Runnable() {
            @Override
            public void run() {

                // The login check only logs. The purchase flow still starts when the user is not
                // signed in.
                if (!Api.isSigned()) {
                    PnLog.e(TAG, "开始执行购买流>> 用户未登录，不应该看到此日志！");
                }

                PnLog.w(TAG, "开始执行购买流>> 执行Google购买弹框...");
                BillingFlowParams.ProductDetailsParams productDetailsParams;
                // 判断子项是订阅还是消费项
                if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
                    PnLog.d(TAG, "开始执行购买流>> 订阅项");
                    // 取出第一个offer token
                    List<com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetailsList = productDetails.getSubscriptionOfferDetails();
                    String offerToken = "";
                    // Subscriptions use only the first offer's token. A product with two offers
                    // sends the offer at index 0; with no offers, or a blank token, the params are
                    // built without any offer token.
                    if (subscriptionOfferDetailsList != null && subscriptionOfferDetailsList.size() > 0) {
                        offerToken = subscriptionOfferDetailsList.get(0).getOfferToken();
                    }
                    // 如果获得到了OfferToken赋值给BillingFlowParams.ProductDetailsParams
                    if (!TextUtils.isEmpty(offerToken)) {
                        productDetailsParams =
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetails)
                                        .setOfferToken(offerToken)
                                        .build();
                    } else {
                        productDetailsParams =
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetails)
                                        .build();
                    }
                } else { // 原有消费项
                    PnLog.d(TAG, "开始执行购买流>> 消费项");
                    // Every type other than SUBS, such as INAPP, is launched with the product
                    // details alone.
                    productDetailsParams =
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetails)
                                    .build();
                }

                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                productDetailsParamsList.add(productDetailsParams);
                // Launch flow
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();
                // Set just before launching, so setup or purchase errors during this flow show
                // their prompts. onPurchasesUpdated clears it.
                isPurchasing = true;
                // The BillingResult returned by launchBillingFlow is not checked. The outcome
                // arrives only through onPurchasesUpdated.
                mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
                if (mBillingUpdatesListener != null) {
                    // The updates listener is told about the launch straight after the call,
                    // whether or not the purchase sheet actually opened.
                    mBillingUpdatesListener.launchBillingFlow();
                }
            }
        };
        executeServiceRequest(purchaseFlowRequest);

    }


    /**
     * billingClient destroy<br>
     * release the billingClient.
     */
    public void billingClientEndConnection() {
        // Ends and nulls the client only when it is ready. A client that is not ready is kept as
        // it is, and startServiceConnection reuses it instead of building a new one.
        PnLog.d(TAG, "*** 释放billingClient资源 ***");
        if (null != mBillingClient && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }


    /**
     * Lets callers clear or set the timeout flag directly. queryProductDetailsAsync also resets it
     * to true once it has reported.
     */
    public void setBillingVailable(boolean isVailable) {
        this.isBillingVailable = isVailable;
    }


    /**
     * 查询商品项信息详细内容
     */
    public void queryProductDetailsAsync(final String itemType, final String productid, final ProductDetailsResponseListener listener) {
        // Queries a single product id of the given type and passes the library's result straight
        // to the caller's listener.
        PnLog.d(TAG, "*** 查询商品项详细信息 ***");

        // 如果执行查询操作时不可用
        if (!isBillingVailable) {
            // Short-circuit after a pending-purchase timeout: the updates listener gets -3, the
            // flag resets, and the caller's listener is never called for this request. Without an
            // updates listener the query goes ahead as normal.
            PnLog.w(TAG, "当前超时，状态不可用");
            if (mBillingUpdatesListener != null) {
                PnLog.w(TAG, "当前超时，状态不可用，返回-3");
                mBillingUpdatesListener.onBillingFailedStates(-3);
                isBillingVailable = true;
                return;
            }
        }

        Runnable queryRequest = new Runnable() {
            @Override
            public void run() {

                QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productid)
                        .setProductType(itemType)
                        .build();
                List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                productList.add(product);

                QueryProductDetailsParams queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(productList)
                                .build();

                // The wrapping listener only adds a log line. billingResult and the list are
                // passed on unchanged.
                mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<com.android.billingclient.api.ProductDetails> productDetailsList) {
                        PnLog.d(TAG, "查询商品项详细信息>> 查询结束，返回结果。");
                        listener.onProductDetailsResponse(billingResult, productDetailsList);
                    }
                });
            }
        };
        executeServiceRequest(queryRequest);
    }


    /**
     * 查询充值项详细内容
     */
    @Deprecated
    public void queryWithProductIds(final List<String> skuList, final ISkuDetailsResponseListener listener) {
        // Older SkuDetails path. The cascade is: in-app query, then subscription query, then the
        // WebView page when both give nothing.
        PnLog.w(TAG, "该函数已经过期，请尽快替换！");
        // 如果传入的充值项ID列表为空或者空列表
        if (skuList == null || skuList.size() == 0) {
            // Null or empty ids answer null at once, on the caller's thread, without connecting.
            PnLog.e(TAG, "查询充值项>>传入的skuList为null或者没有子项，监听器返回null。");
            listener.onSkuDetailsResponse(null);
            return;
        }

        // 打印充值项ID列表
        PnLog.d(TAG, "查询充值项>>充值项ID列表:" + skuList.toString());

        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {

                // If no client exists when the task runs, it shows the restart prompt (during a
                // purchase) and answers null instead of querying.
                if (mBillingClient == null) {
                    PnLog.e(TAG, "查询充值项>>billingClient为null，监听器返回null,并提示重新游戏。");
                    showFailResetGame("11");
                    listener.onSkuDetailsResponse(null);
                    return;
                }

                // 强制认为skuList中都是inapp商品项
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                // Every id is sent as INAPP in one request. Ids that are subscriptions come back
                // only from the follow-up SUBS query.
                params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

                // 先查找消费项，再查找订阅项
                PnLog.d(TAG, "查询充值项>>查询消费项...");
                mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {

                        // When the in-app query fails, the subscription query alone decides the
                        // answer, and in-app results are dropped.
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            PnLog.w(TAG, "查询充值项>>消费项查询失败，开始查询订阅项");
                            querySubsWithProductIds(skuList, new ISkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(List<SkuDetails> skuDetailsList) {
                                    // 如果查到了订阅项，
                                    if (hasResponse(skuDetailsList)) {
                                        PnLog.w(TAG, "查询充值项>>消费项查询失败，只查询到订阅项。返回订阅项列表。");
                                        listener.onSkuDetailsResponse(skuDetailsList);
                                    }
                                    // 如果消费项和订阅项都没有查到
                                    else {
                                        PnLog.w(TAG, "查询充值项>>消费项查询失败，也未获得订阅项。执行页面查询...");
                                        // Neither type returned anything, so the answer is left to
                                        // the products page's script.
                                        openProductsHtml(skuList, listener);
                                    }
                                }
                            });

                            return;
                        }
                        // search subscriptions after product query
                        else {

                            PnLog.d(TAG, "消费项查询结束，开始查询订阅项...");
                            querySubsWithProductIds(skuList, new ISkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(List<SkuDetails> skuDetailsList) {
                                    // Merges both results into the in-app list. For ids [a, b],
                                    // where a is in-app and b a subscription, the listener
                                    // receives [a, b], with in-app entries first.
                                    if (hasResponse(list)) {
                                        PnLog.d(TAG, "查询到消费项，消费项列表：" + list.toString());
                                        if (hasResponse(skuDetailsList)) {
                                            PnLog.d(TAG, "查询到订阅项，订阅项列表：" + skuDetailsList.toString());
                                            list.addAll(skuDetailsList);
                                        }
                                        PnLog.d(TAG, "返回列表: " + list.toString());
                                        listener.onSkuDetailsResponse(list);
                                    } else {

                                        // 如果未查到消费项但查到了订阅项
                                        if (hasResponse(skuDetailsList)) {
                                            PnLog.d(TAG, "未查到消费项，只返回订阅项列表。");
                                            listener.onSkuDetailsResponse(skuDetailsList);
                                        }
                                        // 如果消费项和订阅项都未查到。
                                        // 执行WebView打开页面来查询。
                                        else {
                                            PnLog.w(TAG, "未查到消费项和订阅项。执行页面查询...");
                                            // Both queries succeeded but returned nothing, so the
                                            // page lookup is the last resort.
                                            openProductsHtml(skuList, listener);
                                        }

                                    }
                                }
                            });

                        }
                    }
                });

            }
        };
        executeServiceRequest(queryToExecute);
    }


    /**
     * 检测订阅项 (仅查询订阅项)
     */
    @Deprecated
    private void querySubsWithProductIds(final List<String> skuList, final ISkuDetailsResponseListener listener) {
        // Subscription-only SkuDetails query. Any non-OK result, or a missing client, answers
        // null, so the caller treats a failure the same as no subscriptions.
        PnLog.w(TAG, "该函数已经过期，请尽快替换！");
        PnLog.d(TAG, "**** 查询传入商品列表是否包含订阅项 ****");
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {

                if (mBillingClient == null) {
                    PnLog.e(TAG, "查询订阅项>> billingClient was null  -quitting ! showFail(11) ");
                    showFailResetGame("11");
                    // return null product
                    listener.onSkuDetailsResponse(null);
                    return;
                }

                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                // The same ids are reused with type SUBS, so one list can be checked against both
                // types.
                params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
                mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {

                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            PnLog.e(TAG, "查询订阅项>> 查询失败。");
                            listener.onSkuDetailsResponse(null);
                            return;
                        }

                        // On OK the library list is passed on as it is, and it may be empty.
                        listener.onSkuDetailsResponse(list);
                    }
                });

            }
        };
        executeServiceRequest(queryToExecute);
    }


    /**
     * 查询充值项详细内容
     */
    public void queryWithProductIds(final List<String> productIdList, final IProductDetailsResponseListener listener) {
        // 如果传入的充值项ID列表为空或者空列表
        if (productIdList == null || productIdList.size() == 0) {
            // Same null-or-empty shortcut as the SkuDetails version: null is returned at once,
            // without connecting.
            PnLog.e(TAG, "查询充值项>>传入的skuList为null或者没有子项，监听器返回null。");
            listener.onPnProductDetailsResponse(null);
            return;
        }

        // 打印充值项ID列表
        PnLog.d(TAG, "查询充值项>>充值项ID列表:" + productIdList.toString());

        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {

                if (mBillingClient == null) {
                    PnLog.e(TAG, "查询充值项>>billingClient为null，监听器返回null,并提示重新游戏。");
                    showFailResetGame("11");
                    listener.onPnProductDetailsResponse(null);
                    return;
                }

                // 查询该列表中是否有消费项(强制认为skuList中都是inapp商品项)
                // 先查找消费项，再查找订阅项
                PnLog.d(TAG, "查询充值项>>开始查询消费项...");
                // Builds one INAPP product entry per id in one request. Three ids give three
                // entries and a single library call.
                List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                for (String productId : productIdList) {
                    PnLog.d(TAG, "查询充值项>>productId:" + productId);
                    QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build();
                    productList.add(product);
                }

                QueryProductDetailsParams queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(productList)
                                .build();

                mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<com.android.billingclient.api.ProductDetails> list) {

                        // A failed in-app query falls back to the subscription query alone, as in
                        // the SkuDetails version.
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            PnLog.w(TAG, "查询充值项>>消费项查询失败，开始查询订阅项");
                            querySubsWithProductIds(productIdList, new IProductDetailsResponseListener() {
                                @Override
                                public void onPnProductDetailsResponse(List<ProductDetails> productDetailsList) {
                                    // 如果查到了订阅项，
                                    if (hasResponse(productDetailsList)) {
                                        PnLog.w(TAG, "查询充值项>>消费项查询失败，只查询到订阅项。返回订阅项列表。");
                                        listener.onPnProductDetailsResponse(productDetailsList);
                                    }
                                    // 如果消费项和订阅项都没有查到
                                    else {
                                        PnLog.w(TAG, "查询充值项>>消费项查询失败，也未获得订阅项。执行页面查询...");
                                        // Both lookups came back empty or failed, so the products
                                        // page answers instead.
                                        openProductsHtml(productIdList, listener);
                                    }
                                }
                            });

                            return;
                        }
                        // search subscriptions after product query
                        else {

                            PnLog.d(TAG, "消费项查询结束，开始查询订阅项...");
                            querySubsWithProductIds(productIdList, new IProductDetailsResponseListener() {
                                @Override
                                public void onPnProductDetailsResponse(List<ProductDetails> productDetailsList) {
                                    if (hasResponse(list)) {

                                        // The library's ProductDetails are converted to the
                                        // ProductDetails type used by
                                        // IProductDetailsResponseListener, so in-app and
                                        // subscription results share one list type before they are
                                        // merged.
                                        List<ProductDetails> inappPnProductDetailsList = ProductDetailsHelper.convertToPnProductDetailsList(list);

                                        PnLog.d(TAG, "查询到消费项，消费项列表：" + inappPnProductDetailsList.toString());
                                        if (hasResponse(productDetailsList)) {
                                            PnLog.d(TAG, "查询到订阅项，订阅项列表：" + productDetailsList.toString());
                                            // Subscription entries are appended after the in-app
                                            // entries. The caller gets a single list and must tell
                                            // the two types apart from each entry.
                                            inappPnProductDetailsList.addAll(productDetailsList);
                                        }
                                        PnLog.d(TAG, "返回列表: " + inappPnProductDetailsList.toString());
                                        listener.onPnProductDetailsResponse(inappPnProductDetailsList);
                                    } else {
                                        // 如果未查到消费项但查到了订阅项
                                        if (hasResponse(productDetailsList)) {
                                            PnLog.d(TAG, "未查到消费项，只返回订阅项列表。");
                                            // Only subscriptions were found, and they are returned
                                            // without any in-app entries.
                                            listener.onPnProductDetailsResponse(productDetailsList);
                                        }
                                        // 如果消费项和订阅项都未查到。
                                        // 执行WebView打开页面来查询。
                                        else {
                                            PnLog.w(TAG, "未查到消费项和订阅项。执行页面查询...");
                                            openProductsHtml(productIdList, listener);
                                        }

                                    }
                                }
                            });

                        }
                    }
                });


            }
        };
        executeServiceRequest(queryToExecute);
    }


    /**
     * 检测订阅项 (仅查询订阅项)
     */
    private void querySubsWithProductIds(final List<String> productIdList, final IProductDetailsResponseListener listener) {
        // Subscription-only product query. A missing client or a non-OK result answers null;
        // otherwise the converted list is returned, even when it is empty.
        PnLog.d(TAG, "**** 查询传入充值项列表是否包含订阅项 ****");
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {

                if (mBillingClient == null) {
                    PnLog.e(TAG, "查询订阅项>> billingClient was null  -quitting ! showFail(11) ");
                    showFailResetGame("11");
                    // return null product
                    listener.onPnProductDetailsResponse(null);
                    return;
                }

                // 将充值项列表转换成订阅项列表查询订阅项
                List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                // Each id becomes a SUBS product entry, mirroring the INAPP list that
                // queryWithProductIds builds.
                for (String productId : productIdList) {
                    PnLog.d(TAG, "查询订阅项>> productId:" + productId);
                    QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build();
                    productList.add(product);
                }

                QueryProductDetailsParams queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(productList)
                                .build();

                mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<com.android.billingclient.api.ProductDetails> productDetailsList) {

                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            PnLog.e(TAG, "查询订阅项>> 查询失败。");
                            listener.onPnProductDetailsResponse(null);
                            return;
                        }

                        // The conversion may return null or an empty list. Either one is only
                        // logged and passed on, and callers check it with hasResponse.
                        List<ProductDetails> pnProductDetailsList = ProductDetailsHelper.convertToPnProductDetailsList(productDetailsList);
                        if (pnProductDetailsList == null || pnProductDetailsList.isEmpty()) {
                            PnLog.w(TAG, "查询订阅项>> 未查询到订阅项。");
                        }

                        listener.onPnProductDetailsResponse(pnProductDetailsList);
                    }
                });

            }
        };
        executeServiceRequest(queryToExecute);
    }


    /**
     * 检测传入的充值列表是否有子项
     *
     * @param list
     * @return
     */
    private boolean hasResponse(List list) {
        // Null and empty give the same answer, so callers treat a failed query and a query that
        // found nothing alike.
        if (list != null && !list.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }


    // ** 页面查询 **//

    /**
     * 打开页面查询充值项信息
     *
     * @param skuList
     * @param listener
     */
    @Deprecated
    private void openProductsHtml(final List<String> skuList, final ISkuDetailsResponseListener listener) {
        // Runs on the main thread through JsUtils.executeMain, since Android WebViews must be
        // created and used on the UI thread.
        PnLog.d(TAG, "openProductsHtml()");
        JsUtils.executeMain(new Runnable() {
            @Override
            public void run() {
                // Built on the application context and never added to a view. It exists only to
                // run the page's script and hand back a product list.
                PnWebView productsWebView = new PnWebView(PnApplication.mPnApplication) {

                    @Override
                    public void onPageData() {
                        // Builds the request for the page. Ids ["a","b"] give
                        // {"productIdentifiers":["a","b"]}, and a null or empty list gives an
                        // empty array.
                        String jsonStr = "";
                        JSONArray jsonArray = new JSONArray();
                        if (skuList != null && !skuList.isEmpty()) {
                            PnLog.d(TAG, "skuList: " + skuList.toString());
                            for (int i = 0; i < skuList.size(); i++) {
                                jsonArray.put(skuList.get(i));
                            }
                        } else {
                            PnLog.d(TAG, "skuList isEmpty");
                        }
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("productIdentifiers", jsonArray);
                            jsonStr = jsonObject.toString();
                        } catch (JSONException e) {
                            // If building the JSON fails, jsonStr keeps its initial value, and
                            // that value is still passed to setPageData.
                            e.printStackTrace();
                        }
                        PnLog.d(TAG, "jsonStr to js: " + jsonStr);
                        setPageData(jsonStr);
                    }

                    @Override
                    public void onSkuDetailsList(List<SkuDetails> skuDetailsList) {
                        // The page's result reaches the caller here. It depends on the page script
                        // calling back through the PnSDKNative interface.
                        super.onSkuDetailsList(skuDetailsList);
                        if (listener != null) {
                            listener.onSkuDetailsResponse(skuDetailsList);
                        }
                    }
                };
                // Registers the bridge under the name the page script uses to call into native
                // code.
                productsWebView.addJavascriptInterface(new JsApi(productsWebView, null), "PnSDKNative");
                // Loads the products page bundled in the app's assets, not a remote page.
                productsWebView.loadUrl("file:///android_asset/pnsdk/ui/assets/html/pages/products.html");
            }
        });
    }

    /**
     * 打开页面查询充值项信息
     *
     * @param productIdList
     * @param listener
     */
    private void openProductsHtml(final List<String> productIdList, final IProductDetailsResponseListener listener) {
        // Same page lookup as the SkuDetails version, but it answers through onPnProductList with
        // the SDK's own ProductDetails type.
        PnLog.d(TAG, "openProductsHtml()");
        JsUtils.executeMain(new Runnable() {
            @Override
            public void run() {
                PnWebView productsWebView = new PnWebView(PnApplication.mPnApplication) {

                    @Override
                    public void onPageData() {
                        String jsonStr = "";
                        JSONArray jsonArray = new JSONArray();
                        if (productIdList != null && !productIdList.isEmpty()) {
                            PnLog.d(TAG, "skuList: " + productIdList.toString());
                            for (int i = 0; i < productIdList.size(); i++) {
                                jsonArray.put(productIdList.get(i));
                            }
                        } else {
                            PnLog.d(TAG, "skuList isEmpty");
                        }
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("productIdentifiers", jsonArray);
                            jsonStr = jsonObject.toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        PnLog.d(TAG, "jsonStr to js: " + jsonStr);
                        setPageData(jsonStr);
                    }

                    @Override
                    public void onPnProductList(List<ProductDetails> productDetailsList) {
                        // The superclass handler runs first, then the caller's listener gets the
                        // page's list, which may be null or empty.
                        super.onPnProductList(productDetailsList);
                        if (listener != null) {
                            listener.onPnProductDetailsResponse(productDetailsList);
                        }
                    }
                };
                // Uses the same bridge name and page as the SkuDetails version, so one page serves
                // both callback styles.
                productsWebView.addJavascriptInterface(new JsApi(productsWebView, null), "PnSDKNative");
                productsWebView.loadUrl("file:///android_asset/pnsdk/ui/assets/html/pages/products.html");
            }
        });
    }


    //** 消费 **//

    /**
     * 消耗商品<br>
     *
     * @param purchasetoken
     */
    public void consumeAsync(String purchasetoken, final String transactionid) {

        // Consumes the purchase token so the item can be bought again. transactionid is only
        // logged, and the result goes to the updates listener's onConsumeFinished.
        PnLog.v(TAG, "*** 执行消费 *** ");
        PnLog.d(TAG, "执行消费>>purchaseToken: " + purchasetoken + " transactionid：" + transactionid);

        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {

                PnLog.d(TAG, "执行消费>>消费结果：" + billingResult.getResponseCode() + " purchaseToken: " + purchaseToken);

                // 清空消费临时订单号
                PnLog.d(TAG, "消费执行结束>>清空临时订单号: " + mPurchasingOrderId);
                // Cleared on every result code, success or failure, so the temporary order id only
                // shows whether a consume callback ever arrived.
                mPurchasingOrderId = "";

                if (mBillingUpdatesListener != null) {
                    // The listener gets the token and the raw code, so it decides whether the
                    // consume succeeded.
                    mBillingUpdatesListener.onConsumeFinished(purchaseToken, billingResult.getResponseCode());
                }
            }
        };

        Runnable consumeRequest = new Runnable() {
            @Override
            public void run() {
                PnLog.d(TAG, "执行消费>>开始执行消费...");
                ConsumeParams.Builder params = ConsumeParams.newBuilder().setPurchaseToken(purchasetoken);
                // Runs through executeServiceRequest, so a consume requested on a cold client
                // waits for the connection. It never runs if setup fails.
                mBillingClient.consumeAsync(params.build(), onConsumeListener);
            }
        };
        executeServiceRequest(consumeRequest);

    }

    //** 确认充值项 **//


    /**
     * 确认商品<br>
     *
     * @param purchasetoken
     */
    public void acknowledgePurchase(String purchasetoken, final IAcknowledgePurchaseListener listener) {
        PnLog.d(TAG, "**** 确认购买项 ****");
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchasetoken)
                        .build();
        // This call does not go through executeServiceRequest, so a non-null client must already
        // be in place. onAcknowledged fires only for OK; a purchase not acknowledged stays pending
        // and is finished again later. listener must not be null.
        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                // Non-OK results are only logged, and the listener hears nothing about them.
                PnLog.d(TAG, "确认购买>>结果: " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    listener.onAcknowledged();
                }
            }
        });
    }


    /**
     * 启动BillingClient服务
     *
     * @param excuteOnSuccess
     */
    private void startServiceConnection(final Runnable excuteOnSuccess) {
        // Rebuilds the client if it was dropped, then connects. The task runs only on OK; every
        // other setup code shows a prompt (during a purchase) and goes through invokeCancle.
        PnLog.d(TAG, "**** 启动BillingClient ****");

        if (mBillingClient == null) {
            PnLog.d(TAG, "启动BillingClient>>  billingClient为null，重新实例化。");
            mBillingClient = BillingClient.newBuilder(mActivity).enablePendingPurchases().setListener(this).build();
        }

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The billing client is ready. You can query product details here.
                    PnLog.w(TAG, "启动BillingClient>>  billing设置成功,执行任务...");

                    // 连接成功，重置掉单查询标记
                    if (isPendingTransaction) {
                        // A successful connection ends the pending-purchase mode, so a later
                        // timeout no longer marks billing as unavailable.
                        isPendingTransaction = false;
                    }

                    // The deferred task runs on the setup callback rather than on the thread that
                    // asked for it.
                    excuteOnSuccess.run();
                    // Returning here skips invokeCancle, so only failed setups end the client and
                    // report a failure code.
                    return;

                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {

                    // 当前客户端已经在重试连接BillingClient或者BillingClient未连接
                    PnLog.e(TAG, "启动BillingClient>>  Client is already in the process of connecting to billing service , 稍后再试!");
                    // Prompts with code "08"; invokeCancle below then reports DEVELOPER_ERROR to
                    // the updates listener.
                    showFail("08");

                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {

                    // 当前BillingClient已经关闭
                    PnLog.e(TAG, "启动BillingClient>>  billingClient已经关闭 ,稍后再试！");

                    try {
                        // 删除billingClient缓存
                        billingClientEndConnection();
                        PnLog.w(TAG, "启动BillingClient>>  已经销毁billingClient,重新执行购买时会重新实例billingClient。");
                        showFail("09");
                    } catch (Exception e) {
                        PnLog.e(TAG, "启动BillingClient>>  发生严重错误，需要重启游戏才能继续充值");
                        e.printStackTrace();
                        showFailResetGame("11");
                    }


                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_TIMEOUT) {

                    // 当前BillingClient使用时出现超时
                    PnLog.e(TAG, "启动BillingClient>>  超时不可用，检查网络，稍后再试。");
                    // 掉单查询时超时，标记为不可用，下次查询商品项时返回超时状态
                    if (isPendingTransaction) {
                        PnLog.d(TAG, "执行掉单查询时，发现超时不可用");
                        // Example: pending mode is on and setup returns SERVICE_TIMEOUT. The flag
                        // goes false, so the next queryProductDetailsAsync reports -3 instead of
                        // querying. Without pending mode the timeout is only logged and reported.
                        isBillingVailable = false;
                        isPendingTransaction = false;
                    }

                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {

                    // BillingClient不可用
                    PnLog.e(TAG, "启动BillingClient>>  请检查Play商店应用是否需要更新、检查Google play 服务、是否设置Google账户、国家地区、企业用户是否已禁止用户进行购买、Google Play 无法通过用户的付款方式收费...");
                    // Shows code "03-BILLING_UNAVAILABLE" when a purchase is in progress; the log
                    // above lists the usual causes.
                    showFail("03-BILLING_UNAVAILABLE");

                } else {

                    // 未知错误
                    PnLog.e(TAG, "启动BillingClient>>  未知错误，稍后再试！code:" + billingResult.getResponseCode());
                }

                // invoke cancel callback
                invokeCancle(billingResult);
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Fires when an established connection drops. The client is kept, so the next
                // executeServiceRequest sees it is not ready and reconnects.
                PnLog.e(TAG, "启动BillingClient>>  onBillingServiceDisconnected()");
                if (mBillingUpdatesListener != null) {
                    // Reports setup as failed. This is the only place in this class that calls
                    // onBillingClientSetupFinished.
                    mBillingUpdatesListener.onBillingClientSetupFinished(false);
                }
            }
        });
    }


    /**
     * 执行billingClient相关操作
     *
     * @param runnable
     */
    private void executeServiceRequest(Runnable runnable) {
        // 如果billingClient不为空并且状态连接正常
        if (mBillingClient != null && mBillingClient.isReady()) {
            PnLog.d(TAG, "执行任务>>  billingClient立即执行!");
            // Runs synchronously on the caller's thread when the client is ready; otherwise the
            // task waits for the connection.
            runnable.run();
        } else {
            PnLog.w(TAG, "执行任务>>  billingClient开始连接并执行任务...");
            // If setup fails, the task never runs and its own listener is never called. The
            // failure reaches only the updates listener's onBillingFailedStates.
            startServiceConnection(runnable);
        }
    }


    //** 错误弹框 **//

    /**
     * 充值过程中提示重新点击充值
     */
    private void showFail(String code) {
        // Prompts only during a purchase flow, so failures in background queries stay silent. The
        // code is shown with the "ERROR_INFO_RETRY" message key.
        if (isPurchasing) {
            PnLog.e(TAG, "*** 提示重新点击充值 *** " + code);
            PnMessage.showMessageTranslate("ERROR_INFO_RETRY", code);
        }
    }

    private void showFailResetGame(String code) {
        if (isPurchasing) {
            // Uses the "ERROR_INFO" key, which carries the restart prompt, instead of the retry
            // key that showFail uses.
            PnLog.e(TAG, "*** 提示重启游戏后充值 *** " + code);
            PnMessage.showMessageTranslate("ERROR_INFO", code);
        }
    }


    /**
     * 释放billingClient并通知监听器失败状态
     *
     * @param billingResult
     */
    private void invokeCancle(BillingResult billingResult) {

        // A null result cannot be reported, so neither the client nor the listener is touched.
        if (billingResult == null) {
            PnLog.e(TAG, "billingResult为null，不应该看到此日志！");
            return;
        }

        // Ends the client before notifying, so a listener that retries at once goes through a
        // reconnect.
        billingClientEndConnection();

        if (mBillingUpdatesListener != null) {
            int responseCode = billingResult.getResponseCode();
            PnLog.e(TAG, "Billing任务失败,监听回调...code:" + responseCode);
            // Passes the library's response code unchanged, so the listener must understand
            // BillingResponseCode values, and also the -3 sent by queryProductDetailsAsync.
            mBillingUpdatesListener.onBillingFailedStates(responseCode);
        }
    }


    //**** 购买项查询 ****//

    /**
     * 检查指定的订阅项是否存在并有效。<br>
     *
     * @param subscripId
     * @param listener
     */
    public void querySubscription(final String subscripId, final ISpeificPurchaseListener listener) {

        // Looks for an owned, acknowledged subscription whose products include subscripId. The
        // listener gets that purchase, or null when there is no client, the query fails or nothing
        // matches.
        PnLog.d(TAG, "**** 查询指定的订阅项是否存在并有效 **** ");
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                if (mBillingClient == null) {
                    PnLog.e(TAG, "查询指定的订阅项>>billingClient was null  -quitting ! showFail(11) ");
                    showFailResetGame("11");
                    // return null product
                    if (listener != null) {
                        listener.onPurchaseResponse(null);
                    }
                    return;
                }

                PnLog.d(TAG, "查询指定的订阅项>>开始查询指定的订阅项...");
                QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build();
                mBillingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {

                        if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            PnLog.w(TAG, "查询指定的订阅项>>查询失败，code：" + billingResult.getResponseCode());
                            if (listener != null) {
                                listener.onPurchaseResponse(null);
                            }
                            return;
                        }

                        Purchase tempPurchase = null;
                        // Every purchase is checked, so if two acknowledged purchases contain the
                        // id, the later one in the list wins.
                        for (Purchase purchase : list) {

                            if (purchase == null) {
                                PnLog.d(TAG, "查询指定的订阅项>>purchase is null, continue");
                                continue;
                            }

                            // 如果该订阅项存在
                            if (purchase.getProducts().contains(subscripId)) {
                                PnLog.d(TAG, "查询指定的订阅项>>查询到指定的订阅项："
                                        + purchase.getProducts().toString()
                                        + "  是否确认：" + purchase.isAcknowledged());

                                // 只返回已确认的订阅项
                                if (purchase.isAcknowledged()) {
                                    // An unacknowledged match is logged but not returned, so an
                                    // unfinished subscription counts as not found.
                                    tempPurchase = purchase;
                                }
                            }
                        }

                        if (listener != null) {
                            if (tempPurchase != null) {
                                PnLog.d(TAG, "查询指定的订阅项>>返回指定的有效订阅项: " + tempPurchase.getOriginalJson());
                            } else {
                                PnLog.d(TAG, "查询指定的订阅项>>没有查询到指定的有效订阅项");
                            }
                            listener.onPurchaseResponse(tempPurchase);
                        }
                    }
                });

            }
        };
        executeServiceRequest(queryToExecute);

    }


    /**
     * 查询所有的已确认订阅项<br>
     *
     * @param listener
     */
    public void querySubscriptions(final IPurchaseResponseListener listener) {
        // Returns every acknowledged subscription purchase. A null answer means no client, a
        // failed query or no subscriptions at all.
        PnLog.d(TAG, "**** 查询所有有效的订阅项 ****");
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                if (mBillingClient == null) {
                    PnLog.e(TAG, "查询有效订阅项>> billingClient was null  -quitting ! showFail(11) ");
                    showFailResetGame("11");
                    // return null product
                    if (listener != null) {
                        listener.onPurchaseResponse(null);
                    }
                    return;
                }

                PnLog.d(TAG, "查询有效订阅项>> 开始查询有效的订阅项...");
                QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build();

                mBillingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {

                        if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            PnLog.d(TAG, "查询有效订阅项>> 查询订阅项失败，result code：" + billingResult.getResponseCode());
                            if (listener != null) {
                                listener.onPurchaseResponse(null);
                            }
                            return;
                        }

                        // Only an empty result gives null. A non-empty result with nothing
                        // acknowledged gives an empty list, so callers must handle both.
                        if (list.size() == 0) {
                            PnLog.d(TAG, "查询有效订阅项>> 未查到有效订阅项。");
                            if (listener != null) {
                                listener.onPurchaseResponse(null);
                            }
                            return;
                        }

                        List<Purchase> purchaseList = new ArrayList<>();
                        for (Purchase purchase : list) {

                            if (purchase == null) {
                                PnLog.d(TAG, "查询有效订阅项>> purchase is null, continue");
                                continue;
                            }

                            if (purchase.isAcknowledged()) {
                                PnLog.d(TAG, "查询有效订阅项>> 有效订阅："
                                        + purchase.getProducts().toString());

                                purchaseList.add(purchase);

                            } else {
                                // Unacknowledged subscriptions are left out here.
                                // queryUnacknowlegePurchase is the path that returns them.
                                PnLog.w(TAG, "查询有效订阅项>> 未确认的订阅(掉单)："
                                        + purchase.getProducts().toString());
                            }

                        }

                        if (listener != null) {
                            PnLog.d(TAG, "查询有效订阅项>> 返回有效的订阅项。数量: " + purchaseList.size());
                            // Example: subscriptions [X acknowledged, Y not] give a list holding
                            // only X, and the count logged is 1.
                            listener.onPurchaseResponse(purchaseList);
                        }
                    }
                });

            }
        };
        executeServiceRequest(queryToExecute);

    }

    /**
     * 查询所有未确认的购买项<br>
     *
     * @param listener
     */
    public void queryUnacknowlegePurchase(final IPurchaseResponseListener listener) {
        // Collects purchases that still need finishing: all owned in-app purchases, then the
        // unacknowledged subscriptions. The listener must not be null, and it is never called when
        // no client exists.
        PnLog.d(TAG, "**** 查询未确认的购买项 ****");
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                if (mBillingClient == null) {
                    PnLog.e(TAG, "查询未确认的购买项>> billingClient was null  -quitting ! showFail(11) ");
                    showFailResetGame("11");
                    return;
                }

                PnLog.d(TAG, "查询未确认的购买项>> 开始查询未消费的消费项...");
                QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build();
                mBillingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {

                        PnLog.d(TAG, "查询未确认的购买项>> 返回消费项结果，code：" + billingResult.getResponseCode());

                        List<Purchase> purchaseList = new ArrayList<>();

                        // Every in-app purchase that comes back is kept, acknowledged or not. A
                        // failed in-app query adds nothing, and the subscription query still runs.
                        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list.size() > 0) {
                            PnLog.d(TAG, "查询未确认的购买项>> 未消费的消费项。size:" + list.size());
                            purchaseList.addAll(list);
                        }

                        PnLog.d(TAG, "查询未确认的购买项>> 开始查询未确认的订阅项...");
                        // 继续查询订阅项
                        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build();
                        // The subscription query starts inside the in-app callback, so the results
                        // combine in order. Example: two in-app purchases plus subscriptions [X
                        // acknowledged, Y not] give three entries, Y last.
                        mBillingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {

                                PnLog.d(TAG, "查询未确认的购买项>> 返回订阅项结果，code：" + billingResult.getResponseCode());

                                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list.size() > 0) {

                                    List<Purchase> subPurchaseList = new ArrayList<>();

                                    for (Purchase purchase : list) {
                                        // 仅保存未确认的订阅项
                                        if (!purchase.isAcknowledged()) {
                                            subPurchaseList.add(purchase);
                                            PnLog.w(TAG, "查询未确认的购买项>> 未确认的订阅项："
                                                    + purchase.getProducts().toString());
                                        }
                                    }

                                    if (subPurchaseList.size() > 0) {
                                        PnLog.w(TAG, "查询未确认的购买项>> 未确认的订阅项,size:" + subPurchaseList.size());
                                        purchaseList.addAll(subPurchaseList);
                                    }
                                }


                                // An empty combined result is reported as null, not as an empty
                                // list.
                                if (purchaseList.size() > 0) {
                                    PnLog.d(TAG, "查询未确认的购买项>> 返回未确认的购买项。数量: " + purchaseList.size());
                                    listener.onPurchaseResponse(purchaseList);
                                } else {
                                    PnLog.d(TAG, "查询未确认的购买项>> 没有查到未消费的消费项和未确认的订阅项");
                                    listener.onPurchaseResponse(null);
                                }
                            }
                        });
                    }
                });
            }
        };
        executeServiceRequest(queryToExecute);
    }


    //**** 内部类 ****//


    // called when purchase acknowledged
    public interface IAcknowledgePurchaseListener {
        /**
         * Called only when the acknowledge request returns OK.
         */
        void onAcknowledged();
    }

}
