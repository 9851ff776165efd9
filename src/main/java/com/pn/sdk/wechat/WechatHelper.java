/*
 * Wraps the WeChat OpenSDK for login and payment around one static IWXAPI handle. regToWx must run
 * first to create and register that handle from the configured app id. Until then, requestWxLogin
 * and sendPayReq log and return early, and isWXAppInstalled returns false. Login and payment each
 * store their caller's listener in a public static field, where other code can read it after the
 * request is sent through api.sendReq. The SDK calls in regToWx, requestWxLogin and sendPayReq
 * catch Throwable and only log it.
 */
package com.pn.sdk.wechat;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.pn.sdk.bean.PnProduct;
import com.pn.sdk.thirdHelper.ILoginListener;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnMessage;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WechatHelper {
    private static final String TAG = "PnSDK WechatHelper";

    /**
     * Set by regToWx and read by every other method here; it stays null until regToWx has created
     * it.
     */
    private static IWXAPI api; // IWXAPI 是第三方app和微信通信的openapi接口


    //微信登录监听器
    public static ILoginListener wechatLoginListener;

    /**
     * 获取微信appid
     */
    public static String getAppId() {
        // TextUtils.isEmpty covers both a missing and an empty value, so callers get "" rather
        // than null.
        String wxAppId = PnConfigParameterUtil.getConfig("wx_appid");
        if (TextUtils.isEmpty(wxAppId)) {
            PnLog.d(TAG, "未配置微信");
            return "";
        } else {
            PnLog.d(TAG, "wx_appid:" + wxAppId);
            return wxAppId;
        }
    }

    /**
     * 注册到微信
     */
    public static void regToWx(Context context) {
        String appId = getAppId();
        // An empty id from getAppId is still passed on. If createWXAPI throws, api keeps its
        // earlier value (null on first use), so the later calls return early.
        try {
            PnLog.d(TAG, "注册到微信>> registerApp appId: " + appId);
            // 通过WXAPIFactory工厂，获取IWXAPI的实例
            api = WXAPIFactory.createWXAPI(context, appId, false);
            // 将应用的appId注册到微信
            api.registerApp(appId);
        } catch (Throwable e) {
            PnLog.e(TAG, "注册到微信>> 发生错误: ");
            e.printStackTrace();
        }

    }

    /**
     * 请求微信登录>>发起请求消息
     */
    public static void requestWxLogin(Activity activity, String type, ILoginListener iWXLoginListener) {

        // Returns before the listener is stored, so iWXLoginListener is never called in this case.
        if (api == null) {
            PnLog.e(TAG, "请求微信登录>> api is null , return!");
            return;
        }
        try {
            if (api.isWXAppInstalled()) {
                // Kept in the static field after this method returns, and overwritten by the next
                // login request.
                wechatLoginListener = iWXLoginListener;
                PnLog.d(TAG, "请求微信登录>> 实例化 SendAuth.Req");
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";//授权作用域
                // The caller's type is sent as the auth state, which WeChat hands back with its
                // login response.
                req.state = type;
                // A false result (the request never reached WeChat) is reported as a failure.
                boolean result = api.sendReq(req); // 调用api接口，发送消息到微信
                PnLog.d(TAG, "请求微信登录>> 请求结果: " + result);
                if (!result) {
                    iWXLoginListener.onLoginResult(false, "", "", "", "微信登录请求发送失败");
                }
            } else {
                PnLog.e(TAG, "微信未安装, return!");
                // When WeChat is missing, only a message is shown, and the listener gets no
                // callback.
                PnMessage.showMessage(activity, "微信未安装!");
                return;
            }
        } catch (Throwable e) {
            PnLog.e(TAG, "请求微信登录>> 发生错误：");
            e.printStackTrace();
        }
    }

    //微信支付监听
    public static IWechatPaymentListener mWechatPayResultListener;


    public static final String TYPE_LOGIN = "login";

    /**
     * 发起微信支付请求
     */
    public static void sendPayReq(String jsonObjStr, PnProduct product) {
        // Returns before the listener is read, so mWechatPayResultListener keeps whatever an
        // earlier payment set.
        if (api == null) {
            PnLog.e(TAG, "发起微信支付>> api is null , return!");
            return;
        }
        // product must be non-null. Its listener replaces the previous one even when it is null.
        mWechatPayResultListener = product.mWeixinListener;
        try {
            boolean installed = api.isWXAppInstalled();
            if (!installed) {
                if (mWechatPayResultListener != null) {
                    // A null listener is skipped, so the only sign of the missing app is then the
                    // log line.
                    mWechatPayResultListener.onInstalled(false);
                }
                PnLog.d(TAG, "发起微信支付>> 微信未安装,return!");
                return;
            }

            PayReq request = new PayReq();
            try {
                // Each key present is copied into the matching PayReq field. Absent keys leave the
                // field unset, except package, which falls back to Sign=WXPay. For example,
                // {"prepayid":"p1"} gives prepayId p1 and packageValue Sign=WXPay. If the string
                // is malformed, the error is only printed, and the request is still sent with
                // whatever fields were set before parsing stopped.
                JSONObject jsonObject = new JSONObject(jsonObjStr);
                if (jsonObject.has("appid")) {
                    request.appId = jsonObject.getString("appid");
                }
                if (jsonObject.has("partnerid")) {
                    request.partnerId = jsonObject.getString("partnerid");
                }
                if (jsonObject.has("prepayid")) {
                    request.prepayId = jsonObject.getString("prepayid");
                }
                if (jsonObject.has("package")) {
                    request.packageValue = jsonObject.getString("package");
                } else {
                    request.packageValue = "Sign=WXPay";
                }
                if (jsonObject.has("noncestr")) {
                    request.nonceStr = jsonObject.getString("noncestr");
                }
                if (jsonObject.has("timestamp")) {
                    request.timeStamp = jsonObject.getString("timestamp");
                }
                if (jsonObject.has("sign")) {
                    request.sign = jsonObject.getString("sign");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The product, order, amount and nonce ride along as a JSON string. JSONObject.put
            // with a null value leaves that key out.
            JSONObject extDataJson = new JSONObject();
            try {
                extDataJson.put("productid", product.mProductID);
                extDataJson.put("orderid", product.mOrderId);
                extDataJson.put("amount", product.mAmount);
                extDataJson.put("nonce", product.mNonce);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            request.extData = extDataJson.toString();
            api.sendReq(request);
            PnLog.d(TAG, "发起微信支付>> 发出请求，extData: " + request.extData);
        } catch (Throwable e) {
            PnLog.e(TAG, "发起微信支付>> 发生错误：");
            e.printStackTrace();
        }
    }

    /**
     * Returns false rather than throwing when regToWx has not run. Unlike the other methods,
     * exceptions from the SDK call are not caught here.
     */
    public static boolean isWXAppInstalled() {
        if (api == null) {
            PnLog.e(TAG, "wechat api is null ,return false");
            return false;
        }
        return api.isWXAppInstalled();
    }

}
