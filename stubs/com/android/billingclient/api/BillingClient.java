package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Play Billing's BillingClient (a billing service). It answers from the store that the
 * host (test or example) fills: {@link #catalogue}, the products on sale, and {@link #purchases},
 * the account's purchases (a purchase has the type of its product in the catalogue, in-app when the
 * catalogue lacks it). Connecting always succeeds; answers come on the main thread, as the
 * library's do. The purchase screen is {@link #purchaseFlow}: the stand-in's own makes no purchase,
 * so launchBillingFlow ends in USER_CANCELED (unpaid). Only a test may plug in a flow that returns
 * a purchase; that purchase is then added to {@link #purchases} and reported OK. Acknowledge and
 * consume act on {@link #purchases}; a subscription can't be consumed (DEVELOPER_ERROR, kept).
 */
public class BillingClient {
    public static final List<ProductDetails> catalogue = new CopyOnWriteArrayList<>();
    public static final List<Purchase> purchases = new CopyOnWriteArrayList<>();
    public static PurchaseFlow purchaseFlow = new PurchaseFlow() {
        @Override
        public Purchase purchase(Activity activity, ProductDetails productDetails, String offerToken) {
            return null;
        }
    };

    /** The store's purchase screen. */
    public interface PurchaseFlow {
        /** Returns the purchase of productDetails (offerToken: the subscription offer) that the buyer made, or null. */
        Purchase purchase(Activity activity, ProductDetails productDetails, String offerToken);
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        final List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            ProductDetails details = find(product.productId, product.productType);
            if (ready && details != null) {
                found.add(details);
            }
        }
        final BillingResult result = ready ? result(BillingResponseCode.OK, "") : disconnected();
        post(new Runnable() {
            @Override
            public void run() {
                listener.onProductDetailsResponse(result, found);
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> found = new ArrayList<>();
        BillingResult result = ready ? result(BillingResponseCode.OK, "") : disconnected();
        try {
            for (String sku : params.skusList) {
                ProductDetails details = find(sku, params.type);
                if (ready && details != null) {
                    found.add(toSkuDetails(details));
                }
            }
        } catch (JSONException e) {
            result = result(BillingResponseCode.ERROR, e.getMessage());
            found.clear();
        }
        final BillingResult answer = result;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(answer, found);
            }
        });
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (ready && typeOf(purchase).equals(params.productType)) {
                found.add(purchase);
            }
        }
        final BillingResult result = ready ? result(BillingResponseCode.OK, "") : disconnected();
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(result, found);
            }
        });
    }

    public BillingResult launchBillingFlow(final Activity activity, BillingFlowParams params) {
        if (!ready) {
            return disconnected();
        }
        final BillingFlowParams.ProductDetailsParams item = params.productDetailsParamsList.get(0);
        post(new Runnable() {
            @Override
            public void run() {
                Purchase purchase = purchaseFlow.purchase(activity, item.productDetails, item.offerToken);
                if (purchase == null) {
                    purchasesUpdatedListener.onPurchasesUpdated(
                            result(BillingResponseCode.USER_CANCELED, "no purchase was made"), null);
                    return;
                }
                purchases.add(purchase);
                purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""),
                        Collections.singletonList(purchase));
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        BillingResult result = ready ? notOwned() : disconnected();
        for (int i = 0; ready && i < purchases.size(); i++) {
            Purchase purchase = purchases.get(i);
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                try {
                    String json = new JSONObject(purchase.getOriginalJson()).put("acknowledged", true).toString();
                    purchases.set(i, new Purchase(json, purchase.getSignature()));
                    result = result(BillingResponseCode.OK, "");
                } catch (JSONException e) {
                    result = result(BillingResponseCode.ERROR, e.getMessage());
                }
                break;
            }
        }
        final BillingResult answer = result;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(answer);
            }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        BillingResult result = ready ? notOwned() : disconnected();
        for (Purchase purchase : purchases) {
            if (ready && purchase.getPurchaseToken().equals(params.purchaseToken)) {
                if (typeOf(purchase).equals(ProductType.SUBS)) {
                    result = result(BillingResponseCode.DEVELOPER_ERROR, "a subscription can't be consumed");
                } else {
                    purchases.remove(purchase);
                    result = result(BillingResponseCode.OK, "");
                }
                break;
            }
        }
        final BillingResult answer = result;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(answer, params.purchaseToken);
            }
        });
    }

    private static ProductDetails find(String productId, String productType) {
        for (ProductDetails details : catalogue) {
            if (details.getProductId().equals(productId) && details.getProductType().equals(productType)) {
                return details;
            }
        }
        return null;
    }

    private static String typeOf(Purchase purchase) {
        for (ProductDetails details : catalogue) {
            if (purchase.getProducts().contains(details.getProductId())) {
                return details.getProductType();
            }
        }
        return ProductType.INAPP;
    }

    // The older view of the same product: its one-time price, or a subscription's first price.
    private static SkuDetails toSkuDetails(ProductDetails details) throws JSONException {
        long micros = 0;
        String currency = "";
        List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
        if (details.getOneTimePurchaseOfferDetails() != null) {
            micros = details.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
            currency = details.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
        } else if (offers != null && !offers.isEmpty()
                && !offers.get(0).getPricingPhases().getPricingPhaseList().isEmpty()) {
            ProductDetails.PricingPhase phase = offers.get(0).getPricingPhases().getPricingPhaseList().get(0);
            micros = phase.getPriceAmountMicros();
            currency = phase.getPriceCurrencyCode();
        }
        return new SkuDetails(new JSONObject()
                .put("productId", details.getProductId())
                .put("type", details.getProductType())
                .put("title", details.getTitle())
                .put("description", details.getDescription())
                .put("price_amount_micros", micros)
                .put("price_currency_code", currency)
                .toString());
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "the client is not connected");
    }

    private static BillingResult notOwned() {
        return result(BillingResponseCode.ERROR, "the account does not own this purchase");
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }
}
