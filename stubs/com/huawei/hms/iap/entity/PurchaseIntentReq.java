package com.huawei.hms.iap.entity;

/**
 * Stand-in for HMS IAP's PurchaseIntentReq (a billing service): the product to buy.
 */
public class PurchaseIntentReq {
    private int priceType;
    private String productId;

    public void setPriceType(int priceType) {
        this.priceType = priceType;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public int getPriceType() {
        return priceType;
    }

    public String getProductId() {
        return productId;
    }
}
