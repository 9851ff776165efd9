package com.tiktok;

import android.content.Context;

/**
 * Stand-in for the TikTok Business SDK (attribution service). It keeps what the code hands it for
 * the host to read: the config, whether tracking started, and the identified user (cleared by
 * logout); nothing is sent.
 */
public class TikTokBusinessSdk {
    public static volatile TTConfig config;
    public static volatile boolean tracking;
    /** The identified user as {externalId, externalUserName, phoneNumber, email}, or null. */
    public static volatile String[] identity;

    public static void initializeSdk(TTConfig ttConfig) {
        config = ttConfig;
    }

    public static void startTrack() {
        tracking = true;
    }

    public static void identify(String externalId, String externalUserName, String phoneNumber, String email) {
        identity = new String[]{externalId, externalUserName, phoneNumber, email};
    }

    public static void logout() {
        identity = null;
    }

    public static class TTConfig {
        public final Context context;
        public String appId;
        public String ttAppId;
        public boolean autoIapTrack;

        public TTConfig(Context context) {
            this.context = context;
        }

        public TTConfig setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public TTConfig setTTAppId(String ttAppId) {
            this.ttAppId = ttAppId;
            return this;
        }

        public TTConfig enableAutoIapTrack() {
            this.autoIapTrack = true;
            return this;
        }
    }
}
