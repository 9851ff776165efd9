/*
 * Shared host for the billing tests. open resets static state in the SDK and store classes, starts
 * the game server and signs a player in; the helpers then play the payment page's steps through
 * PnHost.play as its script would, and read the broadcasts the game got. All state is static, so
 * each test calls open before and close after, and buy's returned object is what finish takes.
 */
package com.pn.sdk.billing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.pn.sdk.LoadedPages;
import com.pn.sdk.PnHost;
import com.pn.sdk.R;
import com.pn.sdk.TestGame;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wrappWebview.PnWebView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import standin.server.GameServer;

/**
 * The payment tests' host: a signed-in player, the store stand-in's catalogue and purchases, the
 * game server, and the pages' parts played as their scripts do.
 */
final class Shop {
    /**
     * These fields are static, set by open, and read by the tests and helpers.
     */
    static GameServer server;
    static TestGame game;
    static ActivityController<TestGame> gameController;

    private Shop() {
    }

    /** The SDK started, a signed-in player in the game, an empty store, nothing in flight. */
    static TestGame open() throws Exception {
        // The SDK host is started before the server is pointed at and before any page is played.
        PnHost.start();
        server = new GameServer();
        PnHost.pointAt(server);
        BillingClient.catalogue.clear();
        BillingClient.purchases.clear();
        // By default the store's purchase screen answers no purchase; storePays replaces this.
        BillingClient.purchaseFlow = (activity, details, offerToken) -> null;
        Iap.products.clear();
        Iap.ownedPurchases.clear();
        // By default the Huawei cashier answers with a cancelled order.
        Iap.purchaseFlow = (cashier, productId, priceType) -> new PurchaseResultInfo(OrderStatusCode.ORDER_STATE_CANCEL, null, null);
        // BillingManager's fields are static and would otherwise carry one test's purchase into
        // the next.
        BillingManager.mPurchasingOrderId = "";
        BillingManager.repayOrderIdList.clear();
        BillingManager.isPurchasing = false;
        PnUtils.lastClick = 0;
        // Without a stored channel the Google Play path is used.
        PnSP.remove(PnSP.KEY_CHNNEL); // not the Huawei channel
        // Earlier broadcasts are cleared so broadcasts() only sees this test's.
        shadowOf(PnApplication.mPnApplication).clearBroadcastIntents();
        LoadedPages.clear();
        // The player is signed in before the game activity is built.
        signIn();
        gameController = Robolectric.buildActivity(TestGame.class).setup();
        game = gameController.get();
        return game;
    }

    static void close() {
        PnSP.remove(PnSP.KEY_CHNNEL);
        PnSP.remove(PnSP.KEY_JWT);
        // server is null if open never reached its creation.
        if (server != null) server.stop();
    }

    /** As the sign-in page does: the JWT from the game server saved, and the session marked signed in. */
    private static void signIn() throws Exception {
        PnWebView page = new PnWebView(PnApplication.mPnApplication);
        page.addJavascriptInterface(new JsApi(page, null), "PnSDKNative");
        // Logs in through the game server as a Google player to get the JWT that later calls
        // carry.
        String jwt = post("/login", new JSONObject().put("provider", "google").put("token", "player-1")).getString("jwt");
        PnHost.play(page, new JSONObject().put("method", "save").put("key", "jwt").put("value", jwt)
                .put("persistence", true).toString());
        // privateSigned is saved without persistence, which PaymentTest's sign-out takes out of
        // PnApplication.tempCache.
        PnHost.play(page, "{\"method\":\"save\",\"key\":\"privateSigned\",\"value\":\"true\",\"persistence\":false}");
    }

    static void sell(String productId, String type, long micros) throws Exception {
        JSONObject price = new JSONObject().put("priceAmountMicros", micros).put("priceCurrencyCode", "USD");
        JSONObject details = new JSONObject().put("productId", productId).put("type", type).put("title", productId);
        // Subscriptions get one offer with token "offer-<id>" around the price; in-app products
        // get the price as their one-time offer.
        if (type.equals(BillingClient.ProductType.SUBS)) {
            details.put("subscriptionOfferDetails", new org.json.JSONArray().put(new JSONObject()
                    .put("offerToken", "offer-" + productId).put("pricingPhases", new org.json.JSONArray().put(price))));
        } else {
            details.put("oneTimePurchaseOfferDetails", price);
        }
        BillingClient.catalogue.add(new com.android.billingclient.api.ProductDetails(details.toString()));
    }

    /** Test code alone makes the store's purchase screen pay: the purchase gets this order id. */
    static void storePays(String orderId) {
        BillingClient.purchaseFlow = (a, details, offerToken) -> {
            try {
                return purchase(details.getProductId(), orderId, false);
            } catch (Exception e) {
                // The lambda cannot throw checked exceptions, so JSON errors are rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        };
    }

    static Purchase purchase(String productId, String orderId, boolean acknowledged) throws Exception {
        // Token and signature are built from the order id, such as "token-GPA.1" and
        // "signature-GPA.1".
        return new Purchase(new JSONObject().put("orderId", orderId).put("productId", productId)
                .put("purchaseToken", "token-" + orderId).put("purchaseState", 0)
                .put("acknowledged", acknowledged).toString(), "signature-" + orderId);
    }

    /** The game's payWithProductID, and the payment page it opens. */
    static PnMainActivity pay(String productId) throws Exception {
        com.pn.sdk.PnSDK.payWithProductID(game, productId, "s1", "nonce-1", null);
        // No started activity means the SDK refused to open the page, and null is returned.
        Intent intent = shadowOf(game).getNextStartedActivity();
        return intent == null ? null : Robolectric.buildActivity(PnMainActivity.class, intent).setup().get();
    }

    static PnWebView page(PnMainActivity activity) {
        return activity.findViewById(R.id.pnWebview);
    }

    /** A page's PnSDK.call: the answer's result, or null when it has none (the page's failure). */
    static Object call(WebView page, String method, JSONObject args) throws Exception {
        // The promiseId "p-<method>" makes this a call that expects an answer; send leaves it out.
        JSONObject answer = PnHost.play(page, args.put("method", method).put("promiseId", "p-" + method).toString());
        return answer == null ? null : answer.opt("result");
    }

    static void send(WebView page, String method, JSONObject args) throws Exception {
        PnHost.play(page, args.put("method", method).toString());
    }

    /**
     * payment.html's part, Google Play (or Huawei) path, up to the purchase: returns {product,
     * order, purchase}; purchase is absent when the store answered none.
     */
    static JSONObject buy(WebView page) throws Exception {
        JSONObject data = (JSONObject) call(page, "pageData", new JSONObject());
        String productId = data.getString("productid");
        // The params answer is not used.
        call(page, "params", new JSONObject()); // not the cn region: no provider to choose
        JSONObject product = (JSONObject) call(page, "getProduct", new JSONObject().put("productid", productId));
        // The empty provider matches the params step having no provider to choose.
        JSONObject order = post("/order", new JSONObject().put("productid", productId).put("srvid", data.getString("srvid"))
                .put("nonce", data.getString("nonce")).put("provider", ""));
        JSONObject bought = new JSONObject().put("data", data).put("product", product).put("order", order);
        Object pending = call(page, "getPendingTransaction", new JSONObject());
        // A pending purchase for the same product is returned as the purchase instead of paying
        // again.
        if (pending instanceof JSONObject && productId.equals(((JSONObject) pending).getString("productid"))) {
            return bought.put("purchase", pending);
        }
        // The page shows its wait state for up to 60 seconds before the store's pay call.
        send(page, "wait", new JSONObject().put("msg", "").put("seconds", 60));
        return bought.put("purchase", call(page, "pay", new JSONObject().put("productid", productId)
                .put("data", new JSONObject().put("orderid", order.getString("orderid")).put("nonce", data.getString("nonce")).toString())));
    }

    /** payment.html's part after the purchase: the server's check, finishTransaction, the notification, close. */
    static void finish(WebView page, JSONObject bought) throws Exception {
        JSONObject purchase = bought.optJSONObject("purchase");
        if (purchase == null) {
            fail(page);
            return;
        }
        JSONObject data = bought.getJSONObject("data");
        JSONObject order = bought.getJSONObject("order");
        JSONObject product = bought.getJSONObject("product");
        // The server checks the receipt; a null answer, meaning refusal, takes the failure path.
        JSONObject verified = post("/verify", new JSONObject().put("orderid", order.getString("orderid"))
                .put("productid", data.getString("productid")).put("receipt", purchase.getString("receipt")));
        if (verified == null) {
            fail(page);
            return;
        }
        String transactionId = verified.getString("transactionid");
        // The price goes to finishTransaction as a string, such as "0.99".
        send(page, "finishTransaction", new JSONObject().put("productid", data.getString("productid"))
                .put("purchasetoken", purchase.getString("purchasetoken")).put("transactionid", transactionId)
                .put("price", product.get("price").toString()).put("currency", product.getString("currency")));
        send(page, "notify", new JSONObject().put("notice", "PnSDKPaymentNotification").put("data", new JSONObject()
                .put("productid", data.getString("productid")).put("nonce", data.getString("nonce"))
                .put("orderid", order.getString("orderid")).put("transactionid", transactionId).toString()));
        send(page, "close", new JSONObject());
    }

    static void fail(WebView page) throws Exception {
        // A zero-second wait and a notify with no data, so the game's notification has empty
        // extras.
        send(page, "wait", new JSONObject().put("msg", "").put("seconds", 0));
        send(page, "notify", new JSONObject().put("notice", "PnSDKPaymentNotification"));
        send(page, "close", new JSONObject());
    }

    /** The broadcasts sent to the game with this action. */
    static List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        // Includes every broadcast since the last clearBroadcastIntents.
        for (Intent intent : shadowOf(PnApplication.mPnApplication).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) found.add(intent);
        }
        return found;
    }

    /** A page's POST to the game server; null when it refuses. */
    static JSONObject post(String path, JSONObject body) throws Exception {
        return PnHost.post(server, path, body);
    }

}
