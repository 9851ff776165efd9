/*
 * Starts an Alipay payment for an order string and reports the outcome to the rest of the SDK.
 * aliPay hands the blocking PayTask.payV2 call to a new background thread, then posts the result
 * back to the UI thread. There, a success status makes the helper log a payment event, broadcast
 * the end of payment and call the product's listener. Any other status gets a failure broadcast
 * and onCancel instead. getAmountOrderInfo recovers the order amount from the URL-decoded order
 * string so the payment event carries a number.
 */
package com.pn.sdk.ali;

import android.app.Activity;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.pn.sdk.api.Api;
import com.pn.sdk.bean.PnProduct;
import com.pn.sdk.thirdHelper.DataHelper;
import com.pn.sdk.utils.CometUtility;
import com.pn.sdk.utils.PnLog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AliPayHelper {

    private static final String TAG = "PnSDK " + AliPayHelper.class.getSimpleName();

    /**
     * Returns at once, and the result arrives later through product.mAliListener on the UI thread.
     * The Activity is captured and used for both PayTask and runOnUiThread, so it must still be
     * alive when payment ends.
     */
    public static void aliPay(final Activity activity, final String orderInfo, final PnProduct product) {

        PnLog.d(TAG, "阿里支付");
        // The decoded copy is only read for the amount; payV2 is given the raw orderInfo as
        // received.
        final String decodeOrderInfo = CometUtility.urldecode(orderInfo);
        PnLog.i_permission(TAG, "阿里支付>> decodeOrderInfo: " + decodeOrderInfo);
        PnLog.i_permission(TAG, "阿里支付>> orderInfo: " + orderInfo);

        Runnable payRunable = new Runnable() {

            @Override
            public void run() {

                // payV2 blocks until the user finishes in the Alipay flow, which is why this body
                // runs on payThread rather than the caller's thread.
                PnLog.d(TAG, "阿里支付>> 开始执行阿里支付");
                // 构造PayTask 对象
                PayTask aliPay = new PayTask(activity);

                // 调用支付接口，获取支付结果
                final Map<String, String> result = aliPay.payV2(orderInfo, true);

                PnLog.d(TAG, "阿里支付>> payV2 result: "+result.toString());

                // 回到主线程处理支付结果
                activity.runOnUiThread(new Runnable() {

                    public void run() {

                        // Only resultStatus decides the branch below; the rest of the wrapped map
                        // is just logged.
                        AliPayResult payResult = new AliPayResult(result);

                        payResult.getResult();
                        String resultStatus = payResult.getResultStatus();

                        // 判断resultStatus 为"9000"则代表支付成功
                        if (TextUtils.equals(resultStatus, "9000")) {// 支付宝确认支付成功

                            PnLog.v(TAG, "阿里支付>> 支付成功！结果: " + payResult);

                            // With a null product the outcome is only logged: no event, broadcast
                            // or listener call happens.
                            if (product != null) {

                                // An empty amount is reported as 0, so a missing or unparsable
                                // total_amount still records the payment.
                                String amount = getAmountOrderInfo(decodeOrderInfo);
                                DataHelper.paymentSuccess(activity, product.mProductID,
                                        Float.valueOf(TextUtils.isEmpty(amount) ? "0" : amount), product.mOrderId, "CNY", "alipay");
                                PnLog.i(TAG, "支付宝支付成功，发送广播");
                                // The success broadcast carries product id, nonce and the order id
                                // in both of the last two positions.
                                Api.getInstance().sendPaymentEndBroadcast(product.mProductID, product.mNonce, product.mOrderId, product.mOrderId);
                                product.mAliListener.onPaymentSuccess();

                            }
                        } else {

                            PnLog.e(TAG, "阿里支付>> 支付失败！" + payResult);

                            if (product != null) {
                                // Every status other than the success code lands here, so a user
                                // cancel and a real error both reach onCancel.
                                product.mAliListener.onCancel();

                                PnLog.e(TAG, "支付宝支付失败，发送广播");
                                // The failure broadcast keeps only the order id and sends empty
                                // strings for the other fields.
                                Api.getInstance().sendPaymentEndBroadcast("", "", product.mOrderId, "");

                            }
                        }

                    }

                });

            }
        };

        // 在子线程中执行支付
        Thread payThread = new Thread(payRunable);
        PnLog.d(TAG, "阿里支付>> 执行任务");
        payThread.start();

    }

    /**
     * Splits the order string on "&", takes the first segment naming biz_content, parses the text
     * after its first "=" as JSON, and returns total_amount. For example,
     * "app_id=1&biz_content={"total_amount":"0.01"}&sign=x" gives "0.01". It returns "" when the
     * input is empty, when either key is absent, or when no segment contains biz_content.
     */
    private static String getAmountOrderInfo(String orderinfo) {

        PnLog.v(TAG, "获取订单金额");
        String logHead = "获取订单金额>> ";
        if (TextUtils.isEmpty(orderinfo)) {

            PnLog.d(TAG, logHead + "orderInfo is empty!");
            return "";

        }
        if (!orderinfo.contains("total_amount") || !orderinfo.contains("biz_content")) {

            PnLog.d(TAG, logHead + "订单信息 不包含金额");
            return "";

        }

        // 订单信息以 & 分隔，金额在 biz_content 的 JSON 字段 total_amount 中
        String[] infos = orderinfo.split("&");
        if (infos == null) {
            PnLog.d(TAG, logHead + "infos is null!");
            return "";
        }
        for (int i = 0; i < infos.length; i++) {
            PnLog.d(TAG, logHead + "infos[" + i + "]" + infos[i]);
            if (infos[i].contains("biz_content")) {
                // The limit of 2 keeps any "=" inside the JSON value in the second half.
                String biz_content = infos[i].split("=", 2)[1];
                PnLog.d(TAG, logHead + "biz_content: " + biz_content);
                String total_amount = "";
                try {
                    JSONObject jsonObject = new JSONObject(biz_content);
                    total_amount = jsonObject.getString("total_amount");
                    PnLog.d(TAG, logHead + "total_amount: " + total_amount);
                } catch (JSONException e) {
                    PnLog.d(TAG, logHead + "get total_amount error");
                    e.printStackTrace();
                }
                // Returns on the first biz_content segment even if parsing failed, in which case
                // the value is still "".
                return total_amount;
            }
        }

        PnLog.d(TAG, logHead + "end");
        return "";
    }

}
