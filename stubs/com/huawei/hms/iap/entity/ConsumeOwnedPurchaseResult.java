package com.huawei.hms.iap.entity;

/**
 * Stand-in for HMS IAP's ConsumeOwnedPurchaseResult (a billing service): a consume that succeeded.
 */
public class ConsumeOwnedPurchaseResult {
}
