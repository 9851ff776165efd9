/*
 * Checks PnSDK.queryWithProducts and PnSDK.formatPrice. It covers details from the store listed
 * with in-app products before subscriptions, null or empty id lists answered with empty lists, and
 * a fallback where, with nothing in the store, the SDK loads products.html without showing it and
 * answers from the game server's price list. The LoadedPages shadow records the WebViews that load
 * pages, so the test can reach that page.
 */
package com.pn.sdk.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.pn.sdk.LoadedPages;
import com.pn.sdk.PnHost;
import com.pn.sdk.PnSDK;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoadedPages.class)
public class ProductsTest {
    @Before
    public void setUp() throws Exception {
        Shop.open();
    }

    @After
    public void tearDown() {
        Shop.close();
    }

    @Test
    public void productsComeInAppFirstThenSubscriptions() throws Exception {
        // "vip" is sold and asked for first, yet "gem1" comes first in the answer because in-app
        // products are listed before subscriptions.
        Shop.sell("vip", BillingClient.ProductType.SUBS, 4990000);
        Shop.sell("gem1", BillingClient.ProductType.INAPP, 990000);
        List<ProductDetails> products = new ArrayList<>();
        // The cast picks which listener type, and so which overload, answers; both are asked for
        // the same ids.
        PnSDK.queryWithProducts(Shop.game, Arrays.asList("vip", "gem1"), (IProductDetailsResponseListener) products::addAll);
        List<SkuDetails> skus = new ArrayList<>();
        PnSDK.queryWithProducts(Shop.game, Arrays.asList("vip", "gem1"), (ISkuDetailsResponseListener) skus::addAll);
        // Listeners are only called once PnHost.idle() runs the queued work.
        PnHost.idle();

        assertEquals(2, products.size());
        assertEquals("gem1", products.get(0).getProductId());
        assertEquals(990000, products.get(0).getPriceAmountMicros());
        assertEquals("vip", products.get(1).getProductId());
        assertEquals("subs", products.get(1).getProductType());
        assertEquals("USD", products.get(1).getPriceCurrencyCode());
        assertEquals(2, skus.size());
        assertEquals(990000, skus.get(0).getPriceAmountMicros());
        assertEquals(4990000, skus.get(1).getPriceAmountMicros());
    }

    @Test
    public void noIdsAreAnsweredWithAnEmptyList() {
        List<List<ProductDetails>> answers = new ArrayList<>();
        // Both null and an empty list get an answer, each an empty list.
        PnSDK.queryWithProducts(Shop.game, null, (IProductDetailsResponseListener) answers::add);
        PnSDK.queryWithProducts(Shop.game, new ArrayList<>(), (IProductDetailsResponseListener) answers::add);
        PnHost.idle();

        assertEquals(2, answers.size());
        assertTrue(answers.get(0).isEmpty());
        assertTrue(answers.get(1).isEmpty());
    }

    @Test
    public void theProductsPageAnswersWhenTheStoreHasNone() throws Exception {
        // The expected 4100000 below means the conversion to micros rounds rather than truncates.
        Shop.server.prices.put("gem1", "4.10"); // 4.10 * 1000000 is 4099999.99… in a double
        // An en_GB locale gives GBP as the currency.
        Shop.server.priceLocale = "en_GB";
        List<List<ProductDetails>> answers = new ArrayList<>();
        PnSDK.queryWithProducts(Shop.game, Arrays.asList("gem1", "gem2"), (IProductDetailsResponseListener) answers::add);
        PnHost.idle();
        // The store has neither product, so nothing answers until the page does.
        assertTrue(answers.isEmpty());

        // products.html, headless: its ids, the game server's price list, then products
        WebView page = LoadedPages.last("products.html");
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/products.html"));
        JSONObject data = (JSONObject) Shop.call(page, "pageData", new JSONObject());
        // The page's steps: its pageData ids go to the server's /products, and the list and locale
        // come back to the SDK through the "products" method.
        JSONObject list = Shop.post("/products", new JSONObject().put("productIdentifiers", data.getJSONArray("productIdentifiers")));
        Shop.send(page, "products", new JSONObject().put("products", list.getJSONArray("products").toString())
                .put("locale", list.getString("locale")));

        assertEquals(1, answers.size());
        ProductDetails gem = answers.get(0).get(0);
        // "gem2" has no price on the server, so only "gem1" is answered.
        assertEquals(1, answers.get(0).size());
        assertEquals("gem1", gem.getProductId());
        assertEquals(4100000, gem.getPriceAmountMicros());
        assertEquals("GBP", gem.getPriceCurrencyCode());

        // a price list in a language alone names no currency: its products are left out
        Shop.send(page, "products", new JSONObject().put("products", list.getJSONArray("products").toString()).put("locale", "en"));
        // A bare "en" has no country and so no currency, leaving the answer empty.
        assertTrue(answers.get(answers.size() - 1).isEmpty());
    }

    @Test
    public void formatPriceDropsOnlyAWholeAmountsZeros() throws Exception {
        // 5000000 micros is a whole 5, shown as "$5"; 4500000 keeps both decimals as "$4.50".
        assertEquals("$5", PnSDK.formatPrice(sku(5000000)));
        assertEquals("$4.50", PnSDK.formatPrice(sku(4500000)));
        assertEquals("$4.99", PnSDK.formatPrice(sku(4990000)));
        assertEquals("", PnSDK.formatPrice(null));
    }

    /**
     * Builds a USD in-app SkuDetails for gem1 at the given micros.
     */
    private static SkuDetails sku(long micros) throws Exception {
        return new SkuDetails(new JSONObject().put("productId", "gem1").put("type", "inapp")
                .put("price_amount_micros", micros).put("price_currency_code", "USD").toString());
    }
}
