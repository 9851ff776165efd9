package com.huawei.hms.iap.entity;

/**
 * Stand-in for HMS IAP's OwnedPurchasesReq (a billing service): the price type whose purchases to
 * list, and the page to start from.
 */
public class OwnedPurchasesReq {
    private int priceType;
    private String continuationToken;

    public void setPriceType(int priceType) {
        this.priceType = priceType;
    }

    public void setContinuationToken(String continuationToken) {
        this.continuationToken = continuationToken;
    }

    public int getPriceType() {
        return priceType;
    }

    public String getContinuationToken() {
        return continuationToken;
    }
}
