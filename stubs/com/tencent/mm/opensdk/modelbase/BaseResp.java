package com.tencent.mm.opensdk.modelbase;

/** Stand-in for the WeChat open SDK (sign-in and pay): the WeChat app's answer to a request. */
public abstract class BaseResp {
    public int errCode;

    public abstract int getType();

    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_COMM = -1;
        int ERR_USER_CANCEL = -2;
        int ERR_AUTH_DENIED = -4;
        int ERR_UNSUPPORT = -5;
    }
}
