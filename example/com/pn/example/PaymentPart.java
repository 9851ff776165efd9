/*
 * Drives the game's payment flow in a fixed order. A receiver is registered for the SDK's two
 * payment broadcasts, and a session is created first through a bare bridge page if none exists.
 * The store catalogue is filled and queried through both listener overloads. The payment screen
 * that payWithProductID starts is then built, and the page's calls are played one by one:
 * pageData, params, getProduct, the game server's /order, getPendingTransaction, wait, pay, notify
 * and close. call() unwraps each evaluated answer and keeps it only when its promiseId matches the
 * request.
 */
package com.pn.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.SkuDetails;
import com.pn.sdk.PnSDK;
import com.pn.sdk.R;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.api.Api;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.billing.IProductDetailsResponseListener;
import com.pn.sdk.billing.ISkuDetailsResponseListener;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wrappWebview.PnWebView;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.Arrays;

/**
 * The example game's payment part: product queries against the store stand-in's catalogue, a
 * purchase (the stand-in answers unpaid), subscriptions and restore, each result printed.
 */
public class PaymentPart {

    public static void run(ExampleGame game) throws Exception {
        // the game listens for the SDK's payment notifications, as a game does
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ExampleHost.say(intent.getAction() + " productid='" + intent.getStringExtra("productid") + "' orderid='"
                        + intent.getStringExtra("orderid") + "' transactionid='" + intent.getStringExtra("transactionid") + "'");
            }
        };
        IntentFilter filter = new IntentFilter("PnSDKPaymentNotification");
        filter.addAction("PnSDKRequestPaymentNotification");
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app, which is where
        // the SDK's notifications come from.
        game.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        // Signs in only when there is no session, so this part also works when it runs after a
        // sign-out.
        if (!Api.isSigned()) signIn();

        // the store's catalogue
        BillingClient.catalogue.add(new ProductDetails("{\"productId\":\"gem1\",\"type\":\"inapp\",\"title\":\"Gems\","
                + "\"oneTimePurchaseOfferDetails\":{\"priceAmountMicros\":990000,\"priceCurrencyCode\":\"USD\"}}"));
        // Prices are in micros: 990000 is 0.99 USD for gem1, and 4990000 is 4.99 USD for the vip
        // subscription's single pricing phase.
        BillingClient.catalogue.add(new ProductDetails("{\"productId\":\"vip\",\"type\":\"subs\",\"title\":\"VIP\","
                + "\"subscriptionOfferDetails\":[{\"offerToken\":\"vip-month\",\"pricingPhases\":"
                + "[{\"priceAmountMicros\":4990000,\"priceCurrencyCode\":\"USD\"}]}]}"));

        // The cast picks the ProductDetails overload; two lambdas of the same shape would
        // otherwise be ambiguous between the two listener types.
        PnSDK.queryWithProducts(game, Arrays.asList("vip", "gem1"), (IProductDetailsResponseListener) list -> {
            for (com.pn.sdk.billing.ProductDetails p : list) {
                ExampleHost.say("queryWithProducts: " + p.getProductId() + " " + p.getProductType() + " " + p.getDisplayPrice());
            }
        });
        // The same query through the SkuDetails overload, here for the one-time product only.
        PnSDK.queryWithProducts(game, Arrays.asList("gem1"), (ISkuDetailsResponseListener) list -> {
            for (SkuDetails sku : list) ExampleHost.say("queryWithProducts (SkuDetails): formatPrice " + PnSDK.formatPrice(sku));
        });
        // Runs the queued main-looper work so both listeners print before the purchase starts.
        ExampleHost.idle();

        // a purchase: the payment page, played as its script does; the store stand-in answers unpaid
        Thread.sleep(3000); // the SDK takes one pay (or sign-in) tap per 3 s
        PnSDK.payWithProductID(game, "gem1", "s1", "nonce-1", null);
        // payWithProductID only queued an intent; the screen exists once it is built from that
        // intent here.
        PnMainActivity activity = Robolectric.buildActivity(PnMainActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        PnWebView page = activity.findViewById(R.id.pnWebview);
        // The srvid and nonce in this page data feed the /order request below.
        JSONObject data = call(page, "{\"method\":\"pageData\",\"promiseId\":\"p1\"}");
        call(page, "{\"method\":\"params\",\"promiseId\":\"p2\"}");
        JSONObject product = call(page, "{\"method\":\"getProduct\",\"promiseId\":\"p3\",\"productid\":\"gem1\"}");
        ExampleHost.say("payment page: getProduct " + product);
        JSONObject order = ExampleHost.post("/order", new JSONObject().put("productid", "gem1").put("srvid", data.getString("srvid"))
                .put("nonce", data.getString("nonce")).put("provider", ""));
        ExampleHost.say("payment page: game server order " + order);
        ExampleHost.say("payment page: getPendingTransaction " + call(page, "{\"method\":\"getPendingTransaction\",\"promiseId\":\"p4\"}"));
        ExampleHost.play(page, "{\"method\":\"wait\",\"msg\":\"\",\"seconds\":60}");
        // The order details travel as a JSON string nested inside the call's JSON. A null result,
        // meaning no matching promiseId or no result, is printed as unpaid.
        JSONObject purchase = call(page, new JSONObject().put("method", "pay").put("promiseId", "p5").put("productid", "gem1")
                .put("data", new JSONObject().put("orderid", order.getString("orderid")).put("nonce", "nonce-1").toString()).toString());
        ExampleHost.say("payment page: pay " + (purchase == null ? "answered no purchase (unpaid)" : purchase.toString()));
        ExampleHost.play(page, "{\"method\":\"wait\",\"msg\":\"\",\"seconds\":0}");
        // Asks native code for the notice that the receiver above listens for.
        ExampleHost.play(page, "{\"method\":\"notify\",\"notice\":\"PnSDKPaymentNotification\"}");
        ExampleHost.play(page, "{\"method\":\"close\"}");
        // True when close finished the payment screen.
        ExampleHost.say("payment page closed: " + activity.isFinishing());

        PnSDK.querySubscriptions(game, list -> ExampleHost.say("querySubscriptions: " + list.size() + " owned"));
        PnSDK.querySubscription(game, "vip", p -> ExampleHost.say("querySubscription(vip): " + p));
        ExampleHost.idle();

        // restore: a purchase paid and never finished would be asked for with PnSDKRequestPaymentNotification
        PnSDK.queryPendingTransaction(game);
        ExampleHost.idle();
        // Counts BillingClient.purchases directly; restore sends PnSDKRequestPaymentNotification
        // only for a paid purchase that was never finished.
        ExampleHost.say("queryPendingTransaction: " + BillingClient.purchases.size() + " purchases owned, none pending");
        // Unregistered so that later parts print no payment notices.
        game.unregisterReceiver(receiver);
    }

    /** A page's bridge call; the answer's result, or null when it has none. */
    private static JSONObject call(WebView page, String json) throws Exception {
        String js = ExampleHost.play(page, json);
        // The evaluated script has the form javascript:PnSDK.resolvePromise({...}); the text
        // between the first '(' and the last ')' is the answer object.
        JSONObject answer = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        return answer.optString("promiseId").equals(new JSONObject(json).optString("promiseId")) ? answer.optJSONObject("result") : null;
    }

    /** As the sign-in page does: the JWT from the game server saved, the session marked signed in. */
    private static void signIn() throws Exception {
        // A page with no screen, given the JsApi bridge under the name that play() looks up.
        PnWebView page = new PnWebView(PnApplication.mPnApplication);
        page.addJavascriptInterface(new JsApi(page, null), "PnSDKNative");
        String jwt = ExampleHost.post("/login", new JSONObject().put("provider", "google").put("token", "example-player")).getString("jwt");
        // The jwt is saved with persistence true and privateSigned with persistence false, in the
        // order the sign-in page sends them.
        ExampleHost.play(page, new JSONObject().put("method", "save").put("key", "jwt").put("value", jwt).put("persistence", true).toString());
        ExampleHost.play(page, "{\"method\":\"save\",\"key\":\"privateSigned\",\"value\":\"true\",\"persistence\":false}");
    }
}
