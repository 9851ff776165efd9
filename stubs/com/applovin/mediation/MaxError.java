package com.applovin.mediation;

/** Stand-in for AppLovin MAX's error (an ad service): the failure the host told the ads to give. */
public class MaxError {
    private final int code;
    private final String message;
    private final String mediatedNetworkErrorMessage;

    public MaxError(int code, String message, String mediatedNetworkErrorMessage) {
        this.code = code;
        this.message = message;
        this.mediatedNetworkErrorMessage = mediatedNetworkErrorMessage;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getMediatedNetworkErrorMessage() {
        return mediatedNetworkErrorMessage;
    }
}
