package com.mobile.auth.gatewayauth;

import android.content.Context;

/** Stand-in for Aliyun number auth (one-tap sign-in): clicks on a view the app adds to the page. */
public interface CustomInterface {
    void onClick(Context context);
}
