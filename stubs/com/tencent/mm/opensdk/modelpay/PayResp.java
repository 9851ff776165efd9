package com.tencent.mm.opensdk.modelpay;

import com.tencent.mm.opensdk.modelbase.BaseResp;

/** Stand-in for the WeChat open SDK (pay): the answer to a PayReq (type 5), with its extData back. */
public class PayResp extends BaseResp {
    public static final int TYPE = 5;
    public String extData;

    @Override
    public int getType() {
        return TYPE;
    }
}
