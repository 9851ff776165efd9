package com.pn.sdk.billing;

import com.android.billingclient.api.Purchase;

/**
 * Listener for BillingManager's purchase flow: the purchase result, setup, consume and failures.
 */
public interface IBillingUpdatesListener {

    /**
     * @param purchase the purchase to handle; null when the update carried none
     */
    void onPurchaseUpdate(Purchase purchase);

    void onBillingClientSetupFinished(boolean isSetupFinished);

    void onConsumeFinished(String purchaseToken, int responseCode);

    /**
     * @param code the billing response code; -3 when billing is unavailable after a timeout
     */
    void onBillingFailedStates(int code);

    /** Called after the Google purchase dialog has been launched. */
    void launchBillingFlow();
}
