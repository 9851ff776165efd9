package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Alipay's PayTask (a billing service): payV2 hands the order to {@link #payFlow}, the
 * Alipay app's part. The stand-in's own makes no payment and answers as the app does when the user
 * cancels, resultStatus "6001"; only a test may plug in a flow that pays ("9000").
 */
public class PayTask {
    /** The Alipay app: its answer to an order (resultStatus, result, memo). */
    public interface PayFlow {
        Map<String, String> pay(String orderInfo);
    }

    public static PayFlow payFlow = new PayFlow() {
        @Override
        public Map<String, String> pay(String orderInfo) {
            Map<String, String> result = new HashMap<>();
            result.put("resultStatus", "6001");
            result.put("result", "");
            result.put("memo", "payment cancelled");
            return result;
        }
    };

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        return payFlow.pay(orderInfo);
    }
}
