/*
 * Logs a Play Billing response code together with its constant name. The switch covers eight
 * BillingClient.BillingResponseCode constants; any other code is logged with the name UNKNOWN.
 */
package com.pn.sdk.billing;

import com.android.billingclient.api.BillingClient;
import com.pn.sdk.utils.PnLog;

/**
 * Billing helpers.
 */
public class BillingUtils {

    private static final String TAG = "PnSDK BillingUtils";

    /**
     * 输出返回码名称
     */
    public static void OutputBillingResponseCodeLog(int responseCode) {
        String name;
        switch (responseCode) {
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                name = "SERVICE_TIMEOUT";
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                name = "SERVICE_DISCONNECTED";
                break;
            case BillingClient.BillingResponseCode.OK:
                name = "OK";
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                name = "USER_CANCELED";
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                name = "BILLING_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                name = "ITEM_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                name = "DEVELOPER_ERROR";
                break;
            case BillingClient.BillingResponseCode.ERROR:
                name = "ERROR";
                break;
            // Codes outside the eight listed, such as ITEM_ALREADY_OWNED, land here, and the
            // numeric code is still logged next to UNKNOWN.
            default:
                name = "UNKNOWN";
                break;
        }
        // The method only logs and returns nothing, so callers still act on the raw code
        // themselves.
        PnLog.d(TAG, "BillingResponseCode: " + responseCode + " " + name);
    }
}
