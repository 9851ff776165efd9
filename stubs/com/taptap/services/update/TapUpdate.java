package com.taptap.services.update;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

/**
 * Stand-in for the TapTap update service. updateGame offers the update; the host sets whether
 * the user takes it (TapTap is opened) or declines (onCancel, the default).
 */
public class TapUpdate {
    /** Whether the user takes the offered update. */
    public static volatile boolean userAccepts;

    private static volatile String clientId;

    public static void init(Activity activity, String tapClientId, String tapClientToken) {
        clientId = TextUtils.isEmpty(tapClientToken) ? null : tapClientId;
    }

    public static void updateGame(Activity activity, TapUpdateCallback callback) {
        if (TextUtils.isEmpty(clientId)) {
            return;
        }
        if (userAccepts) {
            activity.startActivity(new Intent(Intent.ACTION_MAIN).setPackage("com.taptap"));
        } else if (callback != null) {
            callback.onCancel();
        }
    }
}
