/*
 * Every logger appends to the same static list whatever app id it carries, and nothing here
 * removes entries from it.
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import com.facebook.AccessToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

/**
 * Stand-in for the Facebook SDK's AppEventsLogger (app events service). Each logged event is kept
 * in {@link #events}, as {"app_id", "name", "value" (when given), "params"}, for the host to read;
 * nothing is sent.
 */
public class AppEventsLogger {
    public static final List<JSONObject> events = new ArrayList<>();

    private final String appId;

    private AppEventsLogger(String appId) {
        this.appId = appId;
    }

    /**
     * The context and access token are ignored; only the application id is kept.
     */
    public static AppEventsLogger newLogger(Context context, String applicationId, AccessToken accessToken) {
        return new AppEventsLogger(applicationId);
    }

    public void logEvent(String eventName) {
        record(eventName, null, null);
    }

    public void logEvent(String eventName, double valueToSum) {
        record(eventName, valueToSum, null);
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        record(eventName, valueToSum, parameters);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        Bundle parameters = new Bundle();
        parameters.putString("fb_currency", currency.getCurrencyCode());
        record("fb_mobile_purchase", purchaseAmount.doubleValue(), parameters);
    }

    private void record(String eventName, Double valueToSum, Bundle parameters) {
        JSONObject event = new JSONObject();
        try {
            event.put("app_id", appId);
            event.put("name", eventName);
            if (valueToSum != null) {
                event.put("value", valueToSum.doubleValue());
            }
            JSONObject params = new JSONObject();
            if (parameters != null) {
                for (String key : parameters.keySet()) {
                    // Every parameter value, of any type, is stored as its string form, so a null
                    // value becomes the text "null".
                    params.put(key, String.valueOf(parameters.get(key)));
                }
            }
            event.put("params", params);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        synchronized (events) {
            events.add(event);
        }
    }
}
