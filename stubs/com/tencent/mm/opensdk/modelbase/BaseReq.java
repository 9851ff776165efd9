package com.tencent.mm.opensdk.modelbase;

/** Stand-in for the WeChat open SDK (sign-in and pay): a request sent to the WeChat app. */
public abstract class BaseReq {
}
