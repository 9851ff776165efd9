/*
 * Checks PnSDK.querySubscriptions and querySubscription on the Google Play and Huawei paths. setUp
 * sells two subscriptions and one in-app product and gives the store one purchase of each: "vip"
 * acknowledged, "vip_plus" not, and "gem1" acknowledged. querySubscriptions answers with the owned
 * list, and querySubscription answers once per call with the purchase or null.
 */
package com.pn.sdk.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.pn.sdk.PnHost;
import com.pn.sdk.PnSDK;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.utils.PnSP;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
    @Before
    public void setUp() throws Exception {
        Shop.open();
        Shop.sell("vip", BillingClient.ProductType.SUBS, 4990000);
        Shop.sell("vip_plus", BillingClient.ProductType.SUBS, 9990000);
        Shop.sell("gem1", BillingClient.ProductType.INAPP, 990000);
        BillingClient.purchases.add(Shop.purchase("vip", "GPA.10", true));
        BillingClient.purchases.add(Shop.purchase("vip_plus", "GPA.11", false)); // not yet acknowledged
        BillingClient.purchases.add(Shop.purchase("gem1", "GPA.12", true));
    }

    @After
    public void tearDown() {
        Shop.close();
    }

    @Test
    public void onlyAcknowledgedSubscriptionsAreOwned() {
        List<Purchase> owned = new ArrayList<>();
        PnSDK.querySubscriptions(Shop.game, owned::addAll);
        PnHost.idle();

        // Only "vip" is owned: "vip_plus" is not acknowledged and "gem1" is not a subscription.
        assertEquals(1, owned.size());
        assertEquals("GPA.10", owned.get(0).getOrderId());
    }

    @Test
    public void aSubscriptionIsFoundByItsId() {
        List<Purchase> found = new ArrayList<>();
        PnSDK.querySubscription(Shop.game, "vip", found::add);
        PnSDK.querySubscription(Shop.game, "vip_plus", found::add);
        PnSDK.querySubscription(Shop.game, "gem1", found::add);
        PnHost.idle();

        // Each querySubscription answers once, with null when the id is not an owned subscription.
        assertEquals(3, found.size());
        assertEquals("GPA.10", found.get(0).getOrderId());
        assertNull(found.get(1));
        assertNull(found.get(2));
    }

    @Test
    public void aSubscriptionBoughtOnThePaymentPageStaysOwned() throws Exception {
        Shop.sell("vip_year", BillingClient.ProductType.SUBS, 49990000);
        Shop.storePays("GPA.20");
        PnMainActivity activity = Shop.pay("vip_year");
        JSONObject bought = Shop.buy(Shop.page(activity));
        Shop.finish(Shop.page(activity), bought); // acknowledge, then consume, which the store refuses
        assertEquals(1, Shop.broadcasts("PnSDKPaymentNotification").size());

        List<Purchase> found = new ArrayList<>();
        PnSDK.querySubscription(Shop.game, "vip_year", found::add);
        PnHost.idle();
        // The subscription bought here is still owned after finish.
        assertEquals("GPA.20", found.get(0).getOrderId());
    }

    @Test
    public void onTheHuaweiChannelValidHuaweiSubscriptionsAreOwned() {
        // The "huawei_en" channel sends both queries to Huawei IAP.
        PnSP.put(PnSP.KEY_CHNNEL, "huawei_en"); // as init stores a channel
        Iap.ownedPurchases.clear();
        Iap.ownedPurchases.add(subscription("vip", "HW.10", true));
        // Its subIsvalid is false, so it is not owned.
        Iap.ownedPurchases.add(subscription("vip_plus", "HW.11", false)); // expired
        List<Purchase> owned = new ArrayList<>();
        PnSDK.querySubscriptions(Shop.game, owned::addAll);
        List<Purchase> found = new ArrayList<>();
        PnSDK.querySubscription(Shop.game, "vip", found::add);
        PnSDK.querySubscription(Shop.game, "vip_plus", found::add);
        PnHost.idle();

        assertEquals(1, owned.size());
        assertEquals("HW.10", owned.get(0).getOrderId());
        // The Huawei purchase comes back as a Purchase in the PURCHASED state.
        assertEquals(Purchase.PurchaseState.PURCHASED, owned.get(0).getPurchaseState());
        assertEquals(2, found.size());
        assertEquals("HW.10", found.get(0).getOrderId());
        assertNull(found.get(1));
        // Iap.ownedPurchases is static, so it is emptied again for later tests.
        Iap.ownedPurchases.clear();
    }

    private static PurchaseResultInfo subscription(String productId, String orderId, boolean valid) {
        // kind 2 and the subIsvalid flag make a subscription record; order id "HW.10" gives token
        // "t-HW.10" and signature "s-HW.10".
        return new PurchaseResultInfo(OrderStatusCode.ORDER_STATE_SUCCESS, "{\"orderId\":\"" + orderId + "\",\"productId\":\""
                + productId + "\",\"purchaseToken\":\"t-" + orderId + "\",\"purchaseState\":0,\"kind\":2,\"subIsvalid\":"
                + valid + "}", "s-" + orderId);
    }
}
