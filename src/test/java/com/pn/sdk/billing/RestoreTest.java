/*
 * Covers purchases that were paid but never finished. queryPendingTransaction, or the game coming
 * back to the foreground, asks the game to pay again through PnSDKRequestPaymentNotification, and
 * the payment page then finds the pending purchase and finishes it instead of buying anew. setUp
 * puts one unacknowledged "gem1" purchase, GPA.7, in the store; tearDown stops the game server.
 */
package com.pn.sdk.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.pn.sdk.PnHost;
import com.pn.sdk.PnSDK;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wrappWebview.PnWebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RestoreTest {
    @Before
    public void setUp() throws Exception {
        Shop.open();
        Shop.sell("gem1", BillingClient.ProductType.INAPP, 990000);
        // paid before, never finished
        BillingClient.purchases.add(Shop.purchase("gem1", "GPA.7", false));
    }

    @After
    public void tearDown() {
        Shop.close();
    }

    @Test
    public void aPendingPurchaseIsAskedForAgainAndFinishedByThePaymentPage() throws Exception {
        PnSDK.queryPendingTransaction(Shop.game);
        PnHost.idle();
        List<Intent> asked = Shop.broadcasts("PnSDKRequestPaymentNotification");
        assertEquals(1, asked.size());
        assertEquals("gem1", asked.get(0).getStringExtra("productid"));
        // A request for a purchase found in the store carries exchange=true; one raised from a
        // page's saved flag has no such extra.
        assertTrue(asked.get(0).getBooleanExtra("exchange", false));

        // the game pays again; the page finds the purchase pending and finishes it
        PnWebView page = Shop.page(Shop.pay("gem1"));
        JSONObject bought = Shop.buy(page);
        // Shop.buy returns the pending purchase because getPendingTransaction matched the product
        // id, so no new payment is made.
        assertEquals("GPA.7", bought.getJSONObject("purchase").getString("transactionid"));
        Shop.finish(page, bought);

        assertTrue(BillingClient.purchases.isEmpty());
        List<Intent> paid = Shop.broadcasts("PnSDKPaymentNotification");
        assertEquals(1, paid.size());
        assertEquals("GPA.7", paid.get(0).getStringExtra("transactionid"));
    }

    @Test
    public void theGameBackInTheForegroundAsksForThePendingPurchase() {
        // The game's first start also sends a request after a delay; idling past it and clearing
        // broadcasts leaves only the restart's request to count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the game's first start asks too
        shadowOf(PnApplication.mPnApplication).clearBroadcastIntents();
        Shop.gameController.pause().stop();
        // isForground is static, so it is reset by hand before the restart.
        PnApplication.isForground = false; // earlier tests' activities still count as started
        Shop.gameController.start();
        // The request is not sent at once on start, only after the three-second idle below.
        assertTrue(Shop.broadcasts("PnSDKRequestPaymentNotification").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        List<Intent> asked = Shop.broadcasts("PnSDKRequestPaymentNotification");
        assertEquals(1, asked.size());
        assertEquals("gem1", asked.get(0).getStringExtra("productid"));
    }

    @Test
    public void aPurchaseStillInFlightOrAlreadyTakenIsNotAskedFor() {
        // A pending purchase whose order id matches mPurchasingOrderId is skipped, and the field
        // is then reset to "".
        BillingManager.mPurchasingOrderId = "GPA.7"; // as a paid purchase leaves it until consumed
        PnSDK.queryPendingTransaction(Shop.game);
        PnHost.idle();
        assertTrue(Shop.broadcasts("PnSDKRequestPaymentNotification").isEmpty());
        assertEquals("", BillingManager.mPurchasingOrderId);

        // An order id in repayOrderIdList is skipped as well, and the list is emptied afterwards.
        BillingManager.repayOrderIdList.add("GPA.7"); // as the page's getPendingTransaction leaves it
        PnSDK.queryPendingTransaction(Shop.game);
        PnHost.idle();
        assertTrue(Shop.broadcasts("PnSDKRequestPaymentNotification").isEmpty());
        assertTrue(BillingManager.repayOrderIdList.isEmpty());
    }

    @Test
    public void aProductIdLeftByAPageIsAskedForOnce() throws Exception {
        // With the store empty, only the saved product id can cause a request.
        BillingClient.purchases.clear();
        PnWebView page = new PnWebView(PnApplication.mPnApplication);
        page.addJavascriptInterface(new JsApi(page, null), "PnSDKNative");
        Shop.send(page, "save", new JSONObject().put("key", "privateProductIdFlag").put("value", "gem1").put("persistence", true));

        PnSDK.queryPendingTransaction(Shop.game);
        // Two queries in a row still give a single request.
        PnSDK.queryPendingTransaction(Shop.game);
        PnHost.idle();
        List<Intent> asked = Shop.broadcasts("PnSDKRequestPaymentNotification");
        assertEquals(1, asked.size());
        assertEquals("gem1", asked.get(0).getStringExtra("productid"));
        assertFalse(asked.get(0).hasExtra("exchange"));
    }
}
