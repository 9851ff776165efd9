package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

/**
 * Stand-in for Google Play services' advertising id (a device service). The device's id is what
 * the host sets in {@link #deviceAdId}; with none, Play services count as unavailable.
 */
public class AdvertisingIdClient {
    public static volatile String deviceAdId;

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        if (deviceAdId == null) {
            throw new IOException("Google Play services not available");
        }
        return new Info(deviceAdId);
    }

    public static final class Info {
        private final String id;

        public Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
