package com.facebook.internal;

import android.content.Intent;

import com.facebook.CallbackManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Facebook SDK's CallbackManagerImpl (sign-in and share service). Login and share
 * start an activity for result with their request code; the host (test or example) answers that
 * result with an Intent holding {@link #EXTRA_USER_ID} (the account to sign in, with an optional
 * {@link #EXTRA_EXPIRES}) or {@link #EXTRA_ERROR}, or with RESULT_CANCELED to cancel.
 */
public class CallbackManagerImpl implements CallbackManager {
    public static final String EXTRA_USER_ID = "com.facebook.stub.user_id";
    public static final String EXTRA_EXPIRES = "com.facebook.stub.expires";
    public static final String EXTRA_ERROR = "com.facebook.stub.error";

    /** Request codes, distinct from the Google (9001) and QQ (11101) ones. */
    public enum RequestCodeOffset {
        Login(0),
        Share(1);

        private final int offset;

        RequestCodeOffset(int offset) {
            this.offset = offset;
        }

        public int toRequestCode() {
            return 64206 + offset;
        }
    }

    public interface Callback {
        void onActivityResult(int resultCode, Intent data);
    }

    private final Map<Integer, Callback> callbacks = new HashMap<>();

    public synchronized void registerCallback(int requestCode, Callback callback) {
        callbacks.put(requestCode, callback);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback;
        synchronized (this) {
            callback = callbacks.get(requestCode);
        }
        if (callback == null) {
            return false;
        }
        callback.onActivityResult(resultCode, data);
        return true;
    }
}
