package com.mobile.auth.gatewayauth;

import android.content.Context;

/** Stand-in for Aliyun number auth (one-tap sign-in): clicks on the login page's controls. */
public interface AuthUIControlClickListener {
    void onClick(String code, Context context, String jsonObj);
}
