/*
 * Copies the map's resultStatus, result and memo entries into fields; a null map, or a missing
 * key, leaves that field null.
 */
package com.pn.sdk.ali;

import java.util.Map;

/**
 * 支付宝支付结果: wraps the map that PayTask.payV2 returns. resultStatus "9000" means paid.
 */
public class AliPayResult {

    private String resultStatus;
    private String result;
    private String memo;

    public AliPayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

    @Override
    public String toString() {
        // memo has no getter, so this string is the only place it appears.
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
    }
}
