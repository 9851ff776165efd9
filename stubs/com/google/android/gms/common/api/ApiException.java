package com.google.android.gms.common.api;

/** Stand-in for Play services' ApiException (a sign-in service's failure): "code: message". */
public class ApiException extends Exception {
    public ApiException(int statusCode, String statusMessage) {
        super(statusCode + ": " + (statusMessage == null ? "" : statusMessage));
    }
}
