package com.mobile.auth.gatewayauth;

/** Stand-in for Aliyun number auth (one-tap sign-in): the SDK's log switch. */
public interface PnsReporter {
    void setLoggerEnable(boolean enable);
}
