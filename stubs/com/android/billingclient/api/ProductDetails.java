/*
 * Parses the caller's JSON into the product and its offers, but these offers hold only prices,
 * currency and the offer token, unlike the public class, which also gives a formatted price, base
 * plan and offer id.
 */
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play Billing's ProductDetails (a billing service): one product of the store's
 * catalogue, which the caller (test or example) writes as JSON, e.g.
 * {"productId":"gem1","type":"inapp","title":"Gems","description":"",
 *  "oneTimePurchaseOfferDetails":{"priceAmountMicros":990000,"priceCurrencyCode":"USD"}} or, for
 * "type":"subs", "subscriptionOfferDetails":[{"offerToken":"t1","pricingPhases":
 * [{"priceAmountMicros":4990000,"priceCurrencyCode":"USD"}]}].
 */
public class ProductDetails {
    private final String json;
    private final JSONObject obj;
    private final OneTimePurchaseOfferDetails oneTimeOffer;
    private final List<SubscriptionOfferDetails> subscriptionOffers;

    public ProductDetails(String json) throws JSONException {
        this.json = json;
        this.obj = new JSONObject(json);
        JSONObject oneTime = obj.optJSONObject("oneTimePurchaseOfferDetails");
        oneTimeOffer = oneTime == null ? null : new OneTimePurchaseOfferDetails(oneTime);
        JSONArray offers = obj.optJSONArray("subscriptionOfferDetails");
        if (offers == null) {
            subscriptionOffers = null;
        } else {
            subscriptionOffers = new ArrayList<>();
            for (int i = 0; i < offers.length(); i++) {
                subscriptionOffers.add(new SubscriptionOfferDetails(offers.getJSONObject(i)));
            }
        }
    }

    public String getProductId() {
        return obj.optString("productId");
    }

    public String getProductType() {
        return obj.optString("type");
    }

    public String getTitle() {
        return obj.optString("title");
    }

    public String getDescription() {
        return obj.optString("description");
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimeOffer;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOffers;
    }

    @Override
    public String toString() {
        return "ProductDetails" + json;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        OneTimePurchaseOfferDetails(JSONObject obj) {
            priceAmountMicros = obj.optLong("priceAmountMicros");
            priceCurrencyCode = obj.optString("priceCurrencyCode");
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(JSONObject obj) throws JSONException {
            offerToken = obj.optString("offerToken");
            pricingPhases = new PricingPhases(obj.optJSONArray("pricingPhases"));
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList = new ArrayList<>();

        PricingPhases(JSONArray phases) throws JSONException {
            for (int i = 0; phases != null && i < phases.length(); i++) {
                pricingPhaseList.add(new PricingPhase(phases.getJSONObject(i)));
            }
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    /**
     * A phase here gives only its amount and currency, unlike the public class, whose phase also
     * reports a billing period, cycle count and recurrence mode.
     */
    public static final class PricingPhase {
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        PricingPhase(JSONObject obj) {
            priceAmountMicros = obj.optLong("priceAmountMicros");
            priceCurrencyCode = obj.optString("priceCurrencyCode");
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }
}
