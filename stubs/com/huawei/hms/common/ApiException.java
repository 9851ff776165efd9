package com.huawei.hms.common;

/**
 * Stand-in for HMS's ApiException (a plain library): a failed call's status code and message.
 */
public class ApiException extends Exception {
    private final int statusCode;

    public ApiException(int statusCode, String message) {
        super(statusCode + ": " + message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
