package com.android.billingclient.api;

/**
 * Stand-in for Play Billing's BillingClientStateListener (a billing service): the answer to
 * startConnection.
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
