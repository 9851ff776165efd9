package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

/**
 * Stand-in for Firebase Messaging (a push service). The device's registration token is what the
 * host sets in {@link #deviceToken}; with none, getToken fails.
 */
public class FirebaseMessaging {
    public static volatile String deviceToken;
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        String token = deviceToken;
        if (token == null) {
            return Tasks.forException(new IOException("no registration token"));
        }
        return Tasks.forResult(token);
    }
}
