package com.huawei.hms.iap;

import com.huawei.hms.common.ApiException;

/**
 * Stand-in for HMS IAP's IapApiException (a billing service): a failed IAP call, with an
 * OrderStatusCode as its status code.
 */
public class IapApiException extends ApiException {
    public IapApiException(int statusCode, String message) {
        super(statusCode, message);
    }
}
