/*
 * A single instance keeps events and consent in memory and sends nothing.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase Analytics (an analytics service): keeps the consent and the logged events
 * (name and params, in order) for the caller to read.
 */
public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    public final Map<ConsentType, ConsentStatus> consent =
            Collections.synchronizedMap(new EnumMap<ConsentType, ConsentStatus>(ConsentType.class));
    public final List<Pair<String, Bundle>> events =
            Collections.synchronizedList(new ArrayList<Pair<String, Bundle>>());

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setConsent(Map<ConsentType, ConsentStatus> consentSettings) {
        consent.putAll(consentSettings);
    }

    public void logEvent(String name, Bundle params) {
        events.add(new Pair<>(name, params));
    }

    public enum ConsentType {
        AD_STORAGE, ANALYTICS_STORAGE, AD_USER_DATA, AD_PERSONALIZATION
    }

    public enum ConsentStatus {
        /**
         * Only GRANTED is defined here, whereas Firebase Analytics also has DENIED.
         */
        GRANTED
    }

    public static class Param {
        public static final String LEVEL = "level";
    }

    public static class Event {
        public static final String LEVEL_UP = "level_up";
    }
}
