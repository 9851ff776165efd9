/*
 * Drives whole purchases through the payment page with Shop's help: payWithProductID opens
 * PnMainActivity, Shop.buy plays the page's steps up to the store purchase, and Shop.finish plays
 * the server check, finishTransaction, the notification and the close. Each test then checks the
 * PnSDKPaymentNotification broadcasts the game receives and what is left in the store's purchase
 * lists. setUp resets shared static state and sells the in-app product "gem1" at 990000 micros;
 * tearDown stops the game server.
 */
package com.pn.sdk.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapCashierActivity;
import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.wrappWebview.PnWebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    @Before
    public void setUp() throws Exception {
        Shop.open();
        // 990000 micros is 0.99 in USD, the price the page reads back later.
        Shop.sell("gem1", BillingClient.ProductType.INAPP, 990000);
    }

    @After
    public void tearDown() {
        Shop.close();
    }

    @Test
    public void anUnpaidPurchaseEndsInTheFailedNotification() throws Exception {
        PnMainActivity activity = Shop.pay("gem1");
        PnWebView page = Shop.page(activity);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/payment.html"));

        JSONObject bought = Shop.buy(page);
        // Shop.open leaves a store purchase flow that answers null, so no purchase comes back
        // here.
        assertNull(bought.opt("purchase"));
        Shop.finish(page, bought);

        List<Intent> sent = Shop.broadcasts("PnSDKPaymentNotification");
        assertEquals(1, sent.size());
        // The failure notification carries no purchase data, so productid and orderid read as
        // empty strings.
        assertEquals("", sent.get(0).getStringExtra("productid"));
        assertEquals("", sent.get(0).getStringExtra("orderid"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noPaymentPageWhenSignedOutOrWithinThreeSeconds() throws Exception {
        assertNotNull(Shop.pay("gem1"));
        // A second payWithProductID straight after the first starts no activity, and Shop.pay
        // returns null for that.
        assertNull(Shop.pay("gem1")); // a second tap at once
        assertTrue(Shop.broadcasts("PnSDKPaymentNotification").isEmpty());

        // Removing privateSigned signs the player out; resetting lastClick to 0 keeps the
        // three-second tap guard from hiding that case.
        PnApplication.tempCache.remove("privateSigned"); // signed out
        PnUtils.lastClick = 0;
        assertNull(Shop.pay("gem1"));
        List<Intent> sent = Shop.broadcasts("PnSDKPaymentNotification");
        // Being signed out still sends one failure notification even though no page opened.
        assertEquals(1, sent.size());
        assertEquals("", sent.get(0).getStringExtra("productid"));
    }

    @Test
    public void aPaidPurchaseIsAcknowledgedConsumedAndNotified() throws Exception {
        Shop.storePays("GPA.1");
        PnMainActivity activity = Shop.pay("gem1");
        PnWebView page = Shop.page(activity);

        JSONObject bought = Shop.buy(page);
        JSONObject purchase = bought.getJSONObject("purchase");
        assertEquals("gem1", purchase.getString("productid"));
        assertEquals("GPA.1", purchase.getString("transactionid"));
        assertEquals(0.99, bought.getJSONObject("product").getDouble("price"), 0.001);
        // The store still holds the purchase after buy; finish is what removes it.
        assertEquals(1, BillingClient.purchases.size());
        Shop.finish(page, bought);

        assertTrue(BillingClient.purchases.isEmpty());
        List<Intent> sent = Shop.broadcasts("PnSDKPaymentNotification");
        assertEquals(1, sent.size());
        assertEquals("gem1", sent.get(0).getStringExtra("productid"));
        // "nonce-1" comes from Shop.pay and "order-1" from the game server's /order answer.
        assertEquals("nonce-1", sent.get(0).getStringExtra("nonce"));
        assertEquals("order-1", sent.get(0).getStringExtra("orderid"));
        assertEquals("GPA.1", sent.get(0).getStringExtra("transactionid"));
        // finishing the purchase leaves mPurchasingOrderId empty.
        assertEquals("", BillingManager.mPurchasingOrderId);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onTheHuaweiChannelHuaweiIapPays() throws Exception {
        // The "huawei_en" channel makes the SDK pay through Huawei IAP rather than Google Play.
        PnSP.put(PnSP.KEY_CHNNEL, "huawei_en"); // as init stores a channel
        Iap.products.add(new ProductInfo("{\"productId\":\"gem1\",\"priceType\":0,\"microsPrice\":990000,\"currency\":\"USD\"}"));
        // test code alone makes the cashier pay
        Iap.purchaseFlow = (cashier, productId, priceType) -> new PurchaseResultInfo(OrderStatusCode.ORDER_STATE_SUCCESS,
                "{\"orderId\":\"HW.1\",\"productId\":\"" + productId + "\",\"purchaseToken\":\"hw-token\","
                        + "\"purchaseState\":0,\"consumptionState\":0,\"kind\":" + priceType + "}", "hw-signature");
        PnMainActivity activity = Shop.pay("gem1");
        PnWebView page = Shop.page(activity);

        JSONObject bought = Shop.buy(page);
        assertNull(bought.opt("purchase")); // the cashier answers later
        // The Huawei cashier is started for a result; building that activity runs
        // Iap.purchaseFlow, and its result code and intent are handed back to the payment
        // activity.
        ShadowActivity.IntentForResult cashier = shadowOf(activity).getNextStartedActivityForResult();
        IapCashierActivity screen = Robolectric.buildActivity(IapCashierActivity.class, cashier.intent).setup().get();
        shadowOf(activity).receiveResult(cashier.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        String answer = shadowOf(page).getLastEvaluatedJavascript();
        // The answer reaches the page as evaluated JavaScript; everything between its first
        // opening and last closing parenthesis is parsed as JSON and its result taken as the
        // purchase, as the page's script would.
        bought.put("purchase", new JSONObject(answer.substring(answer.indexOf('(') + 1, answer.lastIndexOf(')'))).getJSONObject("result"));
        assertEquals("HW.1", bought.getJSONObject("purchase").getString("transactionid"));
        Shop.finish(page, bought);

        // Finishing consumed the Huawei purchase, so Iap.ownedPurchases is empty.
        assertTrue(Iap.ownedPurchases.isEmpty());
        List<Intent> sent = Shop.broadcasts("PnSDKPaymentNotification");
        assertEquals(1, sent.size());
        assertEquals("gem1", sent.get(0).getStringExtra("productid"));
        assertEquals("HW.1", sent.get(0).getStringExtra("transactionid"));
    }
}
