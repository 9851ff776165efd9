package com.applovin.sdk;

import android.content.Context;

/** Stand-in for AppLovin's privacy settings (an ad service): keeps what the app set. */
public class AppLovinPrivacySettings {
    public static volatile boolean ageRestrictedUser;
    public static volatile boolean hasUserConsent;
    public static volatile boolean doNotSell;

    public static void setIsAgeRestrictedUser(boolean isAgeRestrictedUser, Context context) {
        ageRestrictedUser = isAgeRestrictedUser;
    }

    public static void setHasUserConsent(boolean consent, Context context) {
        hasUserConsent = consent;
    }

    public static void setDoNotSell(boolean value, Context context) {
        doNotSell = value;
    }
}
