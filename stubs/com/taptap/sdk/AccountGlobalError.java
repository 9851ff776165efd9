package com.taptap.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for the TapTap SDK (sign-in): why a sign-in failed. */
public class AccountGlobalError {
    private final String error;

    public AccountGlobalError(String error) {
        this.error = error;
    }

    public String toJsonString() {
        try {
            return new JSONObject().put("error", error).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
