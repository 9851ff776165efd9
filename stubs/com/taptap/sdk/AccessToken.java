package com.taptap.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for the TapTap SDK (sign-in): the token of a signed-in TapTap account. */
public class AccessToken {
    private final String kid;
    private final String accessToken;

    public AccessToken(String kid, String accessToken) {
        this.kid = kid;
        this.accessToken = accessToken;
    }

    public String toJsonString() {
        try {
            return new JSONObject().put("kid", kid).put("access_token", accessToken).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
