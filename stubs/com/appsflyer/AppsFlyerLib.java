package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the AppsFlyer SDK's AppsFlyerLib (attribution service). It keeps what the code hands
 * it for the host to read: the dev key, consent, additional data, customer user id, and each logged
 * event in {@link #events} as {"name", "values"}; nothing is sent. start answers the conversion
 * listener with the data the host put in {@link #conversionData}, or a failure when there is none.
 * The AppsFlyer id is generated once per install and kept in the app's preferences.
 */
public class AppsFlyerLib {
    private static final String PREFS = "appsflyer_stub";
    private static final String KEY_UID = "uid";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    public static volatile Map<String, Object> conversionData;
    public static final List<JSONObject> events = new ArrayList<>();

    public volatile String devKey;
    public volatile boolean started;
    public volatile boolean debugLog;
    public volatile AppsFlyerConsent consent;
    public volatile Map<String, Object> additionalData = new HashMap<>();
    public volatile String customerUserId;
    private AppsFlyerConversionListener conversionListener;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        this.conversionListener = listener;
    }

    public void start(Context context) {
        started = true;
        AppsFlyerConversionListener listener = conversionListener;
        if (listener == null) {
            return;
        }
        Map<String, Object> data = conversionData;
        if (data != null) {
            listener.onConversionDataSuccess(new HashMap<>(data));
        } else {
            listener.onConversionDataFail("no conversion data");
        }
    }

    public void setDebugLog(boolean shouldEnable) {
        debugLog = shouldEnable;
    }

    public void setConsentData(AppsFlyerConsent consentData) {
        consent = consentData;
    }

    public void setAdditionalData(Map<String, Object> customData) {
        additionalData = new HashMap<>(customData);
    }

    public void setCustomerUserId(String id) {
        customerUserId = id;
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        JSONObject event = new JSONObject();
        try {
            event.put("name", eventName);
            event.put("values", new JSONObject(eventValues == null ? new HashMap<String, Object>() : eventValues));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        synchronized (events) {
            events.add(event);
        }
    }

    public String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        synchronized (this) {
            String uid = prefs.getString(KEY_UID, null);
            if (uid == null) {
                uid = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_UID, uid).apply();
            }
            return uid;
        }
    }

    public String getSdkVersion() {
        return "stand-in";
    }
}
