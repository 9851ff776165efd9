package com.huawei.hms.iap.entity;

import java.util.List;

/**
 * Stand-in for HMS IAP's ProductInfoReq (a billing service): the ids and the price type to look up.
 */
public class ProductInfoReq {
    private int priceType;
    private List<String> productIds;

    public void setPriceType(int priceType) {
        this.priceType = priceType;
    }

    public void setProductIds(List<String> productIds) {
        this.productIds = productIds;
    }

    public int getPriceType() {
        return priceType;
    }

    public List<String> getProductIds() {
        return productIds;
    }
}
