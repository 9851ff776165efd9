package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Play Billing's SkuDetails (a billing service, the older view of a product): a JSON
 * object with at least "productId", "type", "price_amount_micros" and "price_currency_code".
 */
public class SkuDetails {
    private final String json;
    private final JSONObject obj;

    public SkuDetails(String json) throws JSONException {
        this.json = json;
        this.obj = new JSONObject(json);
    }

    public long getPriceAmountMicros() {
        return obj.optLong("price_amount_micros");
    }

    public String getPriceCurrencyCode() {
        return obj.optString("price_currency_code");
    }

    @Override
    public String toString() {
        return "SkuDetails: " + json;
    }
}
