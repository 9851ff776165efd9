/*
 * Bridges a WebView page to native SDK features: the page calls Method with a JSON string naming a
 * method and, optionally, a promiseId, and the switch there routes the call to storage,
 * navigation, broadcasts, login, notifications or store billing. Replies go back by loading a
 * javascript:PnSDK.resolvePromise(...) URL built by the callJs helpers and keyed by that
 * promiseId. HuaweiHelper.isHarmonyOS() chooses between the Huawei IAP path and the Google Play
 * Billing path. The Google path needs the BillingManager made by the needbilling constructor, and
 * its listener answers whatever id is in mBillingPromiseId when the store replies. Page loads,
 * fragment changes and closing the wait page are handed to JsUtils.executeMain.
 */
package com.pn.sdk.wrappWebview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.alipay.sdk.app.EnvUtils;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.gson.Gson;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.pn.sdk.PnSDK;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.ali.AliPayHelper;
import com.pn.sdk.ali.IAliPaymentListener;
import com.pn.sdk.api.Api;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.bean.PnProduct;
import com.pn.sdk.billing.BillingManager;
import com.pn.sdk.billing.IBillingUpdatesListener;
import com.pn.sdk.billing.IPurchaseResponseListener;
import com.pn.sdk.billing.ProductDetails;
import com.pn.sdk.billing.ProductDetailsHelper;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.fragment.PnWaitFragment;
import com.pn.sdk.fragment.SingleFragmentManager;
import com.pn.sdk.huawei.HuaweiHelper;
import com.pn.sdk.huawei.HuaweiIAPHelper;
import com.pn.sdk.huawei.InAppPurchaseDataMy;
import com.pn.sdk.permissions.baselibrary.overlay.setting.LSettingPage;
import com.pn.sdk.permissions.baselibrary.source.ActivitySource;
import com.pn.sdk.pnfloatwindow.PnFloatWindow;
import com.pn.sdk.thirdHelper.DataHelper;
import com.pn.sdk.thirdHelper.FacebookHelper;
import com.pn.sdk.thirdHelper.ILoginListener;
import com.pn.sdk.thirdHelper.StoreReviewHelper;
import com.pn.sdk.thirdHelper.TapHelper;
import com.pn.sdk.utils.ClipboardUtil;
import com.pn.sdk.utils.Parameter;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnMessage;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.wechat.IWechatPaymentListener;
import com.pn.sdk.wechat.WechatHelper;
import com.pn.sdk.workManagerPush.WorkManagerHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is tied to one PnWebView and, except with the WebView-only constructor, to one
 * activity and fragment. PnApplication.tempCache, PnUtils.lastClick and
 * BillingManager.repayOrderIdList are static fields of other classes, so every instance reads and
 * writes the same values.
 */
public class JsApi {
    /** JS调用原生的API */
    public static final String PNSDK_NATIVE = "PnSDKNative";

    private static final String TAG = "PnSDK JsApi";

    /** activity中调用 */
    private Activity mActivity;

    /** fragment中调用 */
    private BaseFragment mBaseFragment;

    /**
     * 用户支付之前Google查询有未确认的购买项时，回调给JS所需的PromiseId
     */
    private String mBillingPromiseId;

    /** 销毁WebView */
    private Runnable destroyWebView = new Runnable() {
        // Tears the WebView down in a fixed order: hide it, drop back history and the cache
        // including disk files, load about:blank so the current page stops, then freeMemory,
        // pauseTimers and finally destroy. destroy must come last because the view cannot be used
        // after it. pauseTimers acts on every WebView in the process, not only this one.
        @Override
        public void run() {
            if (JsApi.this.mWebView != null) {
                JsApi.this.mWebView.setVisibility(View.GONE);
                JsApi.this.mWebView.clearHistory();
                JsApi.this.mWebView.clearCache(true);
                JsApi.this.mWebView.loadUrl("about:blank");
                JsApi.this.mWebView.freeMemory();
                JsApi.this.mWebView.pauseTimers();
                JsApi.this.mWebView.destroy();
            }
        }
    };

    /**
     * Stays null unless the needbilling constructor succeeds, and is set back to null in
     * onConsumeFinished after its connection ends; each Google-path method checks it and returns
     * early when it is null. The mBillingPromiseId field above is overwritten by
     * getPendingTransaction, getProduct and pay, so listener callbacks answer whichever of those
     * calls set it last.
     */
    private BillingManager mBillingManager;

    /**
     * Holds the fragment stack that closeWait, close, WaitThread and OpenUrlThread add to or
     * remove from. Each of those checks it for null and skips its work, or, in OpenUrlThread,
     * starts a new PnMainActivity instead.
     */
    private final SingleFragmentManager singleFragmentManager;

    /**
     * Target of every resolvePromise script and of the pages loaded by open, openPage and
     * homePgae; being final, an instance never switches to another view.
     */
    private final PnWebView mWebView;

    /**
     * Asset URL prefix for bundled pages. openPage appends the file name plus ".html", so file
     * "wait" becomes this prefix followed by wait.html, the same page WaitThread opens.
     */
    public static final String HTML_BASE_PATH = "file:///android_asset/pnsdk/ui/assets/html/pages/";

    /**
     * Binds only the view and the fragment manager. mActivity and mBaseFragment stay null, so
     * branches that test them take their null path: open with target 303 returns, openService for
     * the float window falls back to PnApplication.currentActivity, and with no BillingManager the
     * Google billing calls log and return.
     */
    public JsApi(PnWebView webView, SingleFragmentManager singleFragmentManager) {
        mWebView = webView;
        this.singleFragmentManager = singleFragmentManager;
    }

    /**
     * Fragment 中调用此 API 时调用
     * @param activity
     * @param fragment
     */
    public JsApi(Activity activity, BaseFragment fragment) {
        mActivity = activity;
        mBaseFragment = fragment;
        // The WebView and the fragment manager are both taken from the fragment, so close() later
        // removes mBaseFragment from the same manager that shows it.
        mWebView = fragment.getPnWebview();
        this.singleFragmentManager = fragment.getSingleFragmentManager();
    }

    /**
     * 需要计费的页面调用此接口
     * @param activity
     * @param fragment
     * @param needbilling
     */
    public JsApi(Activity activity, BaseFragment fragment, boolean needbilling) {
        this(activity, fragment);
        // The BillingManager is built with this instance's listener from
        // getBillingUpdatesListener, so its purchase, consume and failure callbacks resolve this
        // instance's mBillingPromiseId.
        if (needbilling) {
            try {
                mBillingManager = new BillingManager(mActivity, getBillingUpdatesListener());
            } catch (NoClassDefFoundError e) {
                // NoClassDefFoundError is raised when the billing library classes are missing at
                // runtime. Catching it leaves mBillingManager null, so the page still works and
                // the Google billing calls just return early.
                PnLog.e(TAG, "BillingManager初始化错误：");
                e.printStackTrace();
            }

        }
    }

    @JavascriptInterface
    public void Method(String json) {
        PnLog.d(TAG, "———>> " + json + "  " + this);

        JSONObject jsonObject = null;
        String method = "";
        String promiseId = "";
        try {
            // A malformed string leaves jsonObject null and returns at the first check. Valid JSON
            // without a "method" key throws at getString after jsonObject is set, so method stays
            // empty and the second check returns. A missing promiseId simply stays empty.
            jsonObject = new JSONObject(json);
            method = jsonObject.getString("method");
            if (jsonObject.has("promiseId")) {
                promiseId = jsonObject.getString("promiseId");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonObject == null) {
            PnLog.e(TAG, "调SDK接口时，参数JSONObject化失败");
            return;
        }

        if (method.isEmpty()) {
            PnLog.e(TAG, "调SDK接口时，获得接口名称失败");
            return;
        }

        //------------------------------后续为所有JS调用SDK原生方法-----------------------------
        String params;
        // promiseId is assigned twice above, so it is not effectively final and anonymous classes
        // below cannot capture it. This copy, like qrcodePromiseId and permissionPromiseId, exists
        // for those callbacks.
        final String finalPromiseId = promiseId;
        switch (method) {
            case "get":
                try {
                    String key = jsonObject.getString("key");
                    Object defaultvalue;
                    // A JSON null default becomes Java null rather than JSONObject.NULL, so
                    // PnSP.getUniversal receives a real null.
                    if (jsonObject.isNull("defaultvalue")) {
                        defaultvalue = null;
                    } else {
                        defaultvalue = jsonObject.get("defaultvalue");
                    }
                    boolean persistence = false;
                    if (jsonObject.has("persistence")) {
                        persistence = (boolean) jsonObject.get("persistence");
                    }
                    PnLog.d(TAG, (persistence ? "SP中读取" : "缓存中读取") + key + ":");

                    // The in-memory path ignores defaultvalue and yields null for a missing key.
                    // Either way callJsForStr gets a string; a null, or the text "null" from
                    // String.valueOf, is left out of the reply, so the page sees no result. JSON
                    // object text comes back as an object.
                    if (!persistence) {
                        params = PnApplication.tempCache.get(key); //获取不到返回null
                    } else {
                        params = String.valueOf(PnSP.getUniversal(key, defaultvalue));
                    }
                    callJsForStr(promiseId, params, "");
                } catch (JSONException e) {
                    callJs(promiseId, null, "获取参数异常");
                    e.printStackTrace();
                }
                break;

            case "save":
                try {
                    String key = jsonObject.getString("key");
                    Object value;
                    if (jsonObject.isNull("value")) {
                        PnLog.d(TAG, "object.isNull(value) == true, set value to null");
                        value = null;
                    } else {
                        value = jsonObject.get("value");
                    }
                    // persistence is required here, unlike in get. If it is missing, the
                    // JSONException skips the whole save, and the page gets no reply because save
                    // never resolves its promise.
                    boolean persistence = (boolean) jsonObject.get("persistence");
                    PnLog.d(TAG, (persistence ? "持久化存储" : (value == null) ? "缓存中移除" : "缓存中存储") + key);
                    // Non-persistent values are kept as strings in PnApplication.tempCache, and a
                    // null value deletes the key; params() later merges those entries into its
                    // reply. Persistent values, null included, go to PnSP unchanged.
                    if (!persistence) {
                        if (value != null) {
                            PnApplication.tempCache.put(key, value.toString());
                        } else {
                            PnApplication.tempCache.remove(key); //移除对应内容
                        }
                    } else {
                        PnSP.put(key,value);
                    }

                    //设置退出标记
                    if (TextUtils.equals(key, "privateEXITFlag")
                            && mActivity instanceof PnMainActivity
                            && value instanceof Boolean) {
                        // The exit flag is also passed straight to PnMainActivity, but only when
                        // the value is a JSON boolean; the string "true" is stored yet not
                        // forwarded.
                        PnLog.w(TAG, "设置退出标记: " + value);
                        ((PnMainActivity) mActivity).setPrivateExitFlag((Boolean) value);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case "params":
                PnLog.d(TAG, "-----------获取参数-----------");
                // params() gathers app, device and SDK values plus every tempCache entry, so
                // anything saved with persistence false shows up here.
                callJs(promiseId, params(), "");
                PnLog.d(TAG, "-----------获取参数 结束-----------");
                break;

            case "open":
                try {
                    String url = jsonObject.getString("url");
                    String target = jsonObject.getString("target");
                    // The target code decides how open shows the URL: "301" loads it in this
                    // WebView, "302" pushes a new fragment, "303" hands it to another app through
                    // ACTION_VIEW, and any other value does nothing.
                    open(url, target);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case "close":
                close();
                break;

            case "exit":
                PnUtils.exit();
                break;

            case "homepage":
                homePgae();
                break;

            case "notify":
                String mNotice = "";
                try {
                    if (jsonObject.has("notice")) {
                        mNotice = jsonObject.getString("notice");
                    }

                    String mData = "";
                    // Each recognised notice is rebroadcast as an Intent with the same action,
                    // limited by setPackage to this app's own receivers. For the term notice, the
                    // optional data is a JSON object whose "agree" boolean is stored as termsAgree
                    // before the broadcast is sent.
                    if (TextUtils.equals(mNotice, "PnSDKTermNotification")) {

                        if (jsonObject.has("data")) {
                            mData = jsonObject.getString("data");
                            //更新是否同意条款
                            JSONObject dataObj = new JSONObject(mData);
                            if (dataObj.has("agree")) {
                                boolean isTermsAgree = dataObj.getBoolean("agree");
                                PnSP.put("termsAgree", isTermsAgree);
                                PnLog.d(TAG, "条款是否同意: " + isTermsAgree);
                            }
                        }

                        Intent intent = new Intent("PnSDKTermNotification");
                        intent.setPackage(PnApplication.mPnApplication.getPackageName());
                        PnApplication.mPnApplication.sendBroadcast(intent);
                    }

                    if (TextUtils.equals(mNotice, "PnSDKPassportNotification")) {
                        PnLog.d(TAG, "广播通知: 通行证状态发生变化(PnSDKPassportNotification)");
                        Intent intent = new Intent("PnSDKPassportNotification");
                        intent.setPackage(PnApplication.mPnApplication.getPackageName());
                        PnApplication.mPnApplication.sendBroadcast(intent);
                    }

                    if (TextUtils.equals(mNotice, "PnSDKRequestPaymentNotification")) {
                        PnLog.d(TAG, "广播通知: 发起充值(PnSDKRequestPaymentNotification)");
                        String productid = "";
                        if (jsonObject.has("data")) {
                            productid = jsonObject.getString("data");
                            PnLog.d(TAG, "充值项ID: " + productid);
                        }

                        // The product id travels as the "productid" extra and stays empty when
                        // data is absent.
                        Intent intent = new Intent("PnSDKRequestPaymentNotification");
                        intent.putExtra("productid", productid);
                        intent.setPackage(PnApplication.mPnApplication.getPackageName());
                        PnApplication.mPnApplication.sendBroadcast(intent);
                    }

                    //charge broadcast
                    if (TextUtils.equals(mNotice, "PnSDKPaymentNotification")) {
                        PnLog.d(TAG, "广播通知：充值结束(PnSDKPaymentNotification)");
                        // Resetting lastClick to 0 lifts the three-second login throttle in the
                        // login case, so a sign-in right after a payment is not blocked.
                        PnUtils.lastClick = 0;
                        if (jsonObject.has("data")) {
                            mData = jsonObject.getString("data");
                        }

                        // An empty or missing data string counts as a failed payment. Otherwise
                        // data must be a JSON object; productid, nonce, orderid and transactionid
                        // each default to empty, and malformed data ends in the catch with no
                        // broadcast. Both branches return, so the closing notify log is skipped
                        // for payments.
                        if (TextUtils.isEmpty(mData)) {
                            PnLog.e(TAG, "充值失败，发送广播！");
                            //failed
                            Api.getInstance().sendPaymentFailedBroadcast();
                            return;
                        }

                        PnLog.d(TAG, "data: " + mData);

                        String productid = "";
                        String nonce = "";
                        String orderid = "";
                        String transactionid = "";
                        //从json中获取产品的productid
                        JSONObject paymentJsonObject = new JSONObject(mData);
                        if (paymentJsonObject.has("productid")) {
                            productid = paymentJsonObject.getString("productid");
                        }
                        if (paymentJsonObject.has("nonce")) {
                            nonce = paymentJsonObject.getString("nonce");
                        }
                        if (paymentJsonObject.has("orderid")) {
                            orderid = paymentJsonObject.getString("orderid");
                        }
                        if (paymentJsonObject.has("transactionid")) {
                            transactionid = paymentJsonObject.getString("transactionid");
                        }
                        //支付结束 发送广播给游戏
                        Api.getInstance().sendPaymentEndBroadcast(productid, nonce, orderid, transactionid);
                        return;
                    }

                    PnLog.d(TAG, "notify: " + mNotice + " data: " + mData);
                } catch (JSONException e) {
                    PnLog.e(TAG, "API_NOTIFY Has Excetion!");
                    e.printStackTrace();
                }

                break;

            case "wait":
                try {
                    String msg = jsonObject.getString("msg");
                    int seconds = jsonObject.getInt("seconds");
                    // A seconds value of 0 closes any wait page instead of opening one. A missing
                    // msg or a non-number seconds is caught below, and nothing happens. getInt
                    // also accepts numeric strings such as "5".
                    if (seconds == 0) {
                        PnLog.d(TAG, "API_WAIT,msg:" + msg + ", seconds:" + seconds);
                        closeWait();
                        return;
                    }
                    PnLog.d(TAG, "API_WAIT,msg:" + msg + ", seconds:" + seconds);
                    // Only WaitThread's run body is used here, as a task for JsUtils.executeMain;
                    // start() is never called on it.
                    JsUtils.executeMain(new WaitThread(msg, seconds));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case "event":
                try {
                    String event = jsonObject.getString("event");
                    DataHelper.evtTrack(mActivity, event, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case "getPendingTransaction":
                // true asks for one pending purchase as an object; false (getPendingTransactions)
                // asks for an array of all of them.
                getPendingTransaction(promiseId, true);
                break;

            case "getPendingTransactions":
                getPendingTransaction(promiseId, false);
                break;

            case "getProduct":
                try {
                    String productid = jsonObject.getString("productid");
                    // An empty type makes getProduct try one-time products first and then
                    // subscriptions.
                    getProduct("", promiseId, productid);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case "pay":
                try {
                    String productid = "";
                    if (jsonObject.has("productid")) {
                        productid = jsonObject.getString("productid");
                    }

                    String data = "";
                    if (jsonObject.has("data")) {
                        data = jsonObject.getString("data");
                    }
                    PnLog.d(TAG, "API_PAY,productid:" + productid + ", data: " + data);
                    // productid and data are both optional. data is a JSON string whose provider
                    // field decides in pay between the weixin flow, the alipay flow and the store
                    // flow.
                    pay(mActivity, promiseId, productid, data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;

            case "finishTransaction":
                String productid = "";
                String purchasetoken = "";
                String transactionid = "";
                String price = "";
                String currency = "";
                try {

                    if (jsonObject.has("productid")) {
                        productid = jsonObject.getString("productid");
                    }
                    if (jsonObject.has("purchasetoken")) {
                        purchasetoken = jsonObject.getString("purchasetoken");
                    } else {
                        PnLog.e(TAG, "API_FINISH_TRANSACTION,缺少purchasetoken！");
                    }

                    if (jsonObject.has("transactionid")) {
                        transactionid = jsonObject.getString("transactionid");
                    } else {
                        PnLog.e(TAG, "API_FINISH_TRANSACTION,缺少transactionid！");
                    }

                    if (jsonObject.has("price")) {
                        price = jsonObject.getString("price");
                    } else {
                        PnLog.e(TAG, "API_FINISH_TRANSACTION,缺少price！");
                    }

                    if (jsonObject.has("currency")) {
                        currency = jsonObject.getString("currency");
                    } else {
                        PnLog.e(TAG, "API_FINISH_TRANSACTION,缺少currency！");
                    }

                    // The purchase is first closed with the store, then reported to DataHelper
                    // with the price parsed as a float and a store name chosen by isHarmonyOS().
                    // Missing fields are only logged and passed on as empty strings.
                    finishTransaction(purchasetoken, transactionid);

                    DataHelper.paymentSuccess(mActivity, productid, Float.parseFloat(price), transactionid,
                            currency, HuaweiHelper.isHarmonyOS() ?
                                    "huawei" : "google");

                } catch (JSONException e) {
                    PnLog.e(TAG, "API_FINISH_TRANSACTION has exception!");
                    e.printStackTrace();
                }
                break;

            case "hideClose": {
                try {
                    // getBoolean also accepts the strings "true" and "false". With no fragment, as
                    // with the WebView-only constructor, the call has no effect.
                    boolean hidden = jsonObject.getBoolean("hidden");
                    PnLog.d(TAG, "API_HIDE_CLOSE: " + hidden);
                    if (mBaseFragment != null) {
                        mBaseFragment.setHiddenClose(hidden);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;

            case "toast":
                try {
                    String msg = jsonObject.getString("msg");
                    // Empty text and the literal "{}" are both skipped, so a page that serialises
                    // an empty object shows no toast.
                    if (!TextUtils.isEmpty(msg) && !TextUtils.equals(msg, "{}")) {
                        PnLog.v(TAG, "API_TOAST: " + msg);
                        PnMessage.showMessageTranslate(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case "androidToast":
                try {
                    String msg = jsonObject.getString("msg");
                    if (!TextUtils.isEmpty(msg) && !TextUtils.equals(msg, "{}")) {
                        // Unlike toast, this goes through PnMessage.showMessage with mActivity
                        // rather than showMessageTranslate.
                        PnMessage.showMessage(mActivity, msg);
                    } else {
                        PnLog.i(TAG, "提示信息为empty，不显示Toast");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case "translate":
                try {
                    String translate = "";
                    if (jsonObject.has("json")) {
                        translate = jsonObject.getString("json");
                    }
                    // The text under "json" is stored as translateContent before the
                    // permissionMsgUpdate broadcast goes out, limited to this package. A missing
                    // key stores an empty string.
                    PnLog.d(TAG, "多语言更新完成，发送广播。translate: " + translate);

                    //保存传递过来的参数
                    PnSP.put("translateContent", translate);

                    //发送广播，通知权限页面更新
                    Intent intent = new Intent("permissionMsgUpdate");
                    intent.setPackage(PnApplication.mPnApplication.getPackageName());
                    PnApplication.mPnApplication.sendBroadcast(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case "clipboard":
                String data = "";
                try {
                    if (jsonObject.has("data")) {
                        data = jsonObject.getString("data");
                    }
                    PnLog.d(TAG, "clipboard data: " + data);

                    // Empty data means read: the clipboard is fetched through a callback and its
                    // text resolved. The exact text "debug.pnlog.output" also sets the static
                    // PnLog.isOutLog to true.
                    if (TextUtils.isEmpty(data)) {
                        PnLog.d(TAG, "取剪贴板内容");
                        ClipboardUtil.getClipboardText(mActivity, new ClipboardUtil.ClipboardCallback() {
                            @Override
                            public void invoke(String clipboardData) {
                                PnLog.d(TAG, "clipboardData: " + clipboardData);
                                if (!TextUtils.isEmpty(clipboardData)) {
                                    if (TextUtils.equals(clipboardData, "debug.pnlog.output")) {
                                        PnLog.isOutLog = true;
                                    }
                                }
                                callJsForStr(finalPromiseId, clipboardData, "");
                            }
                        });
                    } else {
                        // Non-empty data is written, and the promise resolves with no result
                        // because callJsForStr drops a null.
                        PnLog.d(TAG, "data有值，写入剪贴板");
                        ClipboardUtil.setClipboardText(mActivity, data);
                        callJsForStr(finalPromiseId, null, "");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            //设置本地推送
            case "setNotification":
                String notification_id = "";
                String datetime = "";
                String title = "";
                String body = "";
                String extra = "";

                try {
                    // All five fields are optional strings that default to empty. A parse error
                    // keeps whatever was read before it, and the job is still enqueued.
                    if (jsonObject.has("notification_id")) {
                        notification_id = jsonObject.getString("notification_id");
                    }

                    if (jsonObject.has("datetime")) {
                        datetime = jsonObject.getString("datetime");
                    }

                    if (jsonObject.has("title")) {
                        title = jsonObject.getString("title");
                    }

                    if (jsonObject.has("body")) {
                        body = jsonObject.getString("body");
                    }

                    if (jsonObject.has("extra")) {
                        extra = jsonObject.getString("extra");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                PnLog.d(TAG, "notification_id: " + notification_id
                        + " datetime: " + datetime
                        + " title: " + title
                        + " body: " + body
                );

                // The id, datetime, title and body are passed on exactly as the page sent them;
                // the datetime format is not checked here.
                WorkManagerHelper.workEnqueue(notification_id, datetime, title, body, null);

                break;

            case "deleteNotifications":
                String notification_ids = "";
                try {
                    if (jsonObject.has("notification_ids")) {
                        notification_ids = jsonObject.getString("notification_ids");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Missing or empty ids remove every local notification by passing null.
                if (TextUtils.isEmpty(notification_ids)) {
                    PnLog.d(TAG, "移除所有本地推送");
                    PnSDK.deleteNotifications(null);
                    break;
                }

                if (!TextUtils.isEmpty(notification_ids)) {
                    List<String> idList = new ArrayList<>();
                    Gson gson = new Gson();
                    try {
                        // notification_ids is a JSON string array such as ["a","b"], which Gson
                        // turns into [a, b]. If parsing fails, the list stays empty, and an empty
                        // list rather than null is passed.
                        String[] arr = gson.fromJson(notification_ids, String[].class);
                        Collections.addAll(idList, arr);
                        PnLog.d(TAG, "idList=" + idList);
                    } catch (Exception e) {
                        PnLog.e(TAG, "deleteNotifications has exception: ");
                        e.printStackTrace();
                    }

                    PnSDK.deleteNotifications(idList);
                }
                break;

            case "scanQRCode":
                final String qrcodePromiseId = promiseId;

                // The scan result resolves the promise; text that forms a JSON object arrives as
                // an object, other text as a string.
                PnSDK.scanQRCode(mActivity, new PnSDK.PnScanQRListener() {
                    @Override
                    public void onScanComplete(String result) {
                        PnLog.d(TAG, "扫码结果：" + result);
                        callJsForStr(qrcodePromiseId, result, "");
                    }
                }, null);
                break;

            case "fcm":
                boolean fcmenabled = false;
                try {
                    // Only enable=true triggers the post-notifications permission request; false
                    // or a missing key does nothing.
                    fcmenabled = jsonObject.getBoolean("enable");
                    PnLog.d(TAG, "API_FCM: " + fcmenabled);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (fcmenabled) {
                    PnUtils.requestPostNotificationsPermission(mActivity);
                }
                break;

            case "permission":
                try {
                    String action = jsonObject.getString("action");
                    String permission = jsonObject.getString("permission");
                    final String permissionPromiseId = promiseId;

                    PnLog.d(TAG, "API_PERMISSION，action: " + action + " permission: " + permission);

                    //App在后台时不申请
                    if (!PnApplication.isForground && TextUtils.equals(action, "PERMIT")) {
                        // A PERMIT request while the app is in the background is not made: the
                        // action is saved on the fragment through setTempAction, and the promise
                        // is not resolved here. Other actions proceed even in the background.
                        PnLog.w(TAG, "API_PERMISSION，stop permission,app not forground");
                        mBaseFragment.setTempAction(action);
                        return;
                    }

                    // The response code is resolved as a decimal string; code 0 reaches the page
                    // as "0".
                    Api.getInstance().permission(mActivity, action, permission, new Api.IRequestPermissionResult() {
                        @Override
                        public void onResponseResult(int responseCode) {
                            PnLog.d(TAG, "Api.getInstance().permission() , responseCode: " + responseCode);
                            callJsForStr(permissionPromiseId, String.valueOf(responseCode), "");
                        }
                    });


                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;

            case "pageData":

                // Returns whatever openPage stored with setPageData before loading a 301 page, as
                // an object when it is JSON object text.
                String pageData = mWebView.getPageData();
                PnLog.d(TAG, "pageData: " + pageData);
                callJsForStr(promiseId, pageData, "");
                break;

            case "errorPage":
                // The refer value is only logged; nothing is resolved or opened.
                String refer = "";
                try {
                    if (jsonObject.has("refer")) {
                        refer = jsonObject.getString("refer");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                PnLog.d(TAG, "refer: " + refer);
                break;

            case "showAd":
                try {
                    // When extra is JSON that holds a debug key, only that key is passed to
                    // showAdWithExtra, and the break leaves the switch, skipping the null call
                    // below. Any other shape, or a parse error, shows the ad with a null extra.
                    if (jsonObject.has("extra")) {
                        String extraJson = jsonObject.getString("extra");
                        JSONObject extraJsonObj = new JSONObject(extraJson);
                        if (extraJsonObj.has("debug")) {
                            Map adExtra = new HashMap<>();
                            adExtra.put("debug", extraJsonObj.get("debug"));
                            PnSDK.showAdWithExtra(mActivity, adExtra);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                PnSDK.showAdWithExtra(mActivity, null);
                break;

            case "products":
                String localStr = "";
                JSONArray productsJsonArray = null;
                // products must be a JSON array string such as
                // [{"productid":"p1","amount":"0.99"}]; anything else leaves the array null and
                // both lists empty. A locale such as en_US sets the currency; a missing or empty
                // locale leaves it empty.
                if (jsonObject.has("products")) {
                    try {
                        String prductsArrayStr = jsonObject.getString("products");
                        if (PnUtils.isJSONArray(prductsArrayStr)) {
                            productsJsonArray = new JSONArray(prductsArrayStr);
                            PnLog.d(TAG, "jsonArray: " + productsJsonArray);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (jsonObject.has("locale")) {
                    try {
                        String locale = jsonObject.getString("locale");
                        if (!TextUtils.isEmpty(locale)) {
                            localStr = locale;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                //广播给谷歌商品项 sku
                List<SkuDetails> skuDetailsList = parseSkuDetails(localStr, productsJsonArray);
                // Both list shapes are built from the same input and pushed to the WebView, the
                // SkuDetails list first and then the ProductDetails list. Entries that fail to
                // build are left out of each list.
                mWebView.onSkuDetailsList(skuDetailsList);

                //广播给华为和谷歌商品项 PnProductDetails
                List<ProductDetails> pnProductDetailsList = parsePnProductDetails(localStr, productsJsonArray);
                mWebView.onPnProductList(pnProductDetailsList);

                break;

            case "readFile":
                String path = "";
                String ext = "";
                try {
                    // path is read before ext. If path is missing, both stay empty; if only ext is
                    // missing, the read still runs with an empty extension.
                    path = jsonObject.getString("path");
                    ext = jsonObject.getString("ext");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                PnLog.d(TAG, "path: " + path + " ext: " + ext);

                PnUtils.readAssetWholeFileContent(mActivity, path, ext, new PnUtils.IReadFileContent() {
                    @Override
                    public void onReadFileContent(String content) {
                        // The asset content is resolved through callJsForStr, so a file holding a
                        // JSON object comes back parsed.
                        callJsForStr(finalPromiseId, content, "");
                    }
                });
                break;

            case "openService":
                String openServiceName = "";
                String openServiceExtra = "";
                try {
                    openServiceName = jsonObject.getString("name");
                    openServiceExtra = jsonObject.getString("extra");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                PnLog.d(TAG, "API_OPEN_SERVICE，name: " + openServiceName + " extraService: " + openServiceExtra);
                // widgetForVN and settings are handled here and return at once. Every other name
                // goes to PnSDK.openService, with extra used only for survey.
                if (TextUtils.equals(openServiceName, "widgetForVN")) {
                    PnLog.d(TAG, "openService接口，显示悬浮窗!");
                    if (mActivity != null) {
                        showFloatWindow(mActivity, openServiceExtra);
                    } else {
                        // Without an activity, as with the WebView-only constructor, the float
                        // window uses PnApplication.currentActivity, and showFloatWindow returns
                        // if that is null too.
                        showFloatWindow(PnApplication.currentActivity, openServiceExtra);
                    }

                    return;
                }

                if (TextUtils.equals(openServiceName, "settings")) {
                    PnLog.d(TAG, "openService接口，跳转设置页面!");

                    new LSettingPage(new ActivitySource(mActivity)).start(5);

                    return;
                }

                Map extraMap = null;

                // For survey, extra is a JSON object whose roleid and nickname are copied into a
                // two-key map, each defaulting to empty; other names pass a null map.
                if (TextUtils.equals(openServiceName, "survey") && !TextUtils.isEmpty(openServiceExtra)) {
                    String uid = "";
                    String usern = "";
                    try {
                        JSONObject extraJson = new JSONObject(openServiceExtra);
                        if (extraJson.has("roleid")) {
                            uid = extraJson.getString("roleid");
                        }
                        if (extraJson.has("nickname")) {
                            usern = extraJson.getString("nickname");
                        }
                    } catch (JSONException e) {
                        PnLog.e(TAG, "extraService json error: ");
                        e.printStackTrace();
                    }

                    PnLog.d(TAG, "API_OPEN_SERVICE,roleid: " + uid + " nickname: " + usern);
                    extraMap = new HashMap<>();
                    extraMap.put("roleid", uid);
                    extraMap.put("nickname", usern);
                }

                PnSDK.openService(mActivity, openServiceName, extraMap);
                break;

            case "payWithProductID":
                String srvid = "";
                String nonceStr = "";
                String payProductId = "";
                String payExtra = "";
                Map<String, String> payExtraMap = null;
                try {
                    // All four keys are read with getString, and the first missing one stops
                    // parsing, leaving later values empty and payExtraMap null; payWithProductID
                    // is called either way. extra must be a JSON object string, which jsonToMap
                    // flattens to string values.
                    payProductId = jsonObject.getString("productid");
                    srvid = jsonObject.getString("srvid");
                    nonceStr = jsonObject.getString("nonce");
                    payExtra = jsonObject.getString("extra");

                    JSONObject extraParamsJson = new JSONObject(payExtra);
                    payExtraMap = jsonToMap(extraParamsJson);

                } catch (JSONException e) {
                    PnLog.e(TAG, "解析payWithProductID参数异常: ");
                    e.printStackTrace();
                }

                PnSDK.payWithProductID(mActivity, payProductId, srvid, nonceStr, payExtraMap);
                break;

            case "backNavigation":
                //JS主动调用返回按钮事件
                if (mActivity instanceof PnMainActivity) {
                    // Only a PnMainActivity host handles the back navigation; other hosts ignore
                    // the call.
                    PnLog.d(TAG, "JS处理完返回按钮事件，开始调原生处理返回键...");
                    ((PnMainActivity) mActivity).backNavigation();
                }
                break;

            case "storereview":
                StoreReviewHelper.openStoreReview(mActivity);
                break;
            case "openPage":

                String openPageFile = "";
                String openPageTarget = "";
                String paramsStr = "";
                Map<String, String> paramsMap = null;
                try {
                    // file, target and params are all required, and a missing one skips openPage.
                    // An empty params string gives a null map, so no page data is set.
                    openPageFile = jsonObject.getString("file");
                    openPageTarget = jsonObject.getString("target");
                    paramsStr = jsonObject.getString("params");
                    if (!TextUtils.isEmpty(paramsStr)) {
                        JSONObject paramsJsonObj = new JSONObject(paramsStr);
                        paramsMap = jsonToMap(paramsJsonObj);
                    }

                    openPage(openPageFile, openPageTarget, paramsMap);
                } catch (JSONException e) {
                    PnLog.e(TAG, "openPage json error: ");
                    e.printStackTrace();
                }
                break;

            case "trackSignIn":
                String jwt = "";
                try {
                    // Sign-in is reported only for a non-empty jwt.
                    jwt = jsonObject.getString("jwt");
                    if (!TextUtils.isEmpty(jwt)) {
                        DataHelper.didSignIn(mActivity, jwt);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "login": {
                //防止短时间内重复发起登录
                long timestamp = System.currentTimeMillis() / 1000;
                // lastClick holds seconds, so a login within three seconds of the last one is
                // dropped without a reply: with lastClick 100 and now 102, 102 - 100 = 2 < 3. The
                // timestamp is stored only when the call passes, and a finished payment resets it
                // to 0.
                if (timestamp - PnUtils.lastClick < 3) {
                    PnLog.d(TAG, "发起登录间隔小于3秒，return");
                    return;
                }
                PnUtils.lastClick = timestamp;

                // provider and extra are read in separate try blocks, so a missing extra does not
                // lose the provider; each defaults to empty.
                String provider = "";
                try {
                    provider = jsonObject.getString("provider");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String extraLogin = "";
                try {
                    extraLogin = jsonObject.getString("extra");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                final String finalProvider = provider;
                final String finalExtraLogin = extraLogin;
                PnLog.d(TAG, "登录类型：" + provider + " extra: " + extraLogin);

                // addSignActivity records mActivity before sign-in starts; finshSignActivity in
                // the callback works on what it recorded.
                PnUtils.addSignActivity(mActivity);
                Api.getInstance().signIn(mActivity, provider, finalExtraLogin, new ILoginListener() {
                    @Override
                    public void onLoginResult(boolean isSuccess, String openId, String idToken, String email,
                                              String msg) {
                        if (isSuccess) {
                            PnLog.i(TAG, "登录成功！");
                            PnSP.put("loginType", finalProvider);//缓存登录方式
                            JSONObject loginResult = new JSONObject();
                            try {
                                loginResult.put("openid", openId);
                                if (!TextUtils.isEmpty(idToken)) {
                                    loginResult.put("idtoken", idToken);
                                }
                                if (!TextUtils.isEmpty(email)) {
                                    loginResult.put("email", email);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // For wechat, atauth, ntauth, taptap and qq, a successful
                            // authorisation does not resolve the promise: the openId goes to
                            // Api.requestLogin, and unless extra is "bind" the sign activity is
                            // finished first. Other providers resolve with openid, plus idtoken
                            // and email when present.
                            if (!TextUtils.equals(finalProvider, "wechat")
                                    && !TextUtils.equals(finalProvider, "atauth")
                                    && !TextUtils.equals(finalProvider, "ntauth")
                                    && !TextUtils.equals(finalProvider, "taptap")
                                    && !TextUtils.equals(finalProvider, "qq")) {
                                callJs(finalPromiseId, loginResult, "");
                            } else {
                                PnLog.d(TAG, "登录方式：" + finalProvider + "授权成功");
                                if (!finalExtraLogin.equals("bind")) {
                                    PnLog.d(TAG, "!finalExtra.equals(bind)");
                                    PnUtils.finshSignActivity();
                                }
                                Api.getInstance().requestLogin(mActivity, finalProvider, openId, finalExtraLogin);
                            }
                        } else {
                            PnLog.w(TAG, "登录失败！");
                            if (!TextUtils.equals(finalProvider, "wechat")
                                    && !TextUtils.equals(finalProvider, "atauth")
                                    && !TextUtils.equals(finalProvider, "ntauth")
                                    && !TextUtils.equals(finalProvider, "taptap")
                                    && !TextUtils.equals(finalProvider, "qq")) {
                                // Failures in either provider group resolve with neither result
                                // nor error, since callJsForStr leaves out a null result and
                                // JSONObject drops a null error.
                                callJsForStr(finalPromiseId, null, null);
                            } else {
                                PnLog.w(TAG, "登录方式：" + finalProvider + "授权失败");
                                callJsForStr(finalPromiseId, null, null);
                            }
                        }

                        // Any message from the login helper is shown as a toast, whether or not
                        // sign-in succeeded.
                        if (!TextUtils.isEmpty(msg)) {
                            PnLog.w(TAG, "登录失败 msg: " + msg);
                            PnMessage.showMessage(mActivity, msg);
                        }
                    }
                });
            }
            break;

            case "logout":
                PnSDK.signOut(mActivity);
                break;

            // log and unknown methods do nothing and leave the promise unresolved.
            case "log":
            default:
                break;
        }
    }

    /**
     * JSON 转 MAP
     * @param jsonObj JSON 对象
     * @return MAP
     * @throws JSONException JSON 异常
     */
    private Map<String, String> jsonToMap(JSONObject jsonObj) throws JSONException {
        // Flattens only the top level: getString turns numbers, booleans and nested objects into
        // their text, so {"a":1,"b":{"c":2}} becomes a -> "1" and b -> "{"c":2}".
        Map<String, String> map = new HashMap<>();
        Iterator<String> iterator = jsonObj.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String value = jsonObj.getString(key);
            map.put(key, value);
        }
        return map;
    }

    /**
     * 打开预置的 HTML 页面
     * @param file 文件名
     * @param target 页面大小
     * @param params HTML 页面参数
     */
    private void openPage(String file, String target, Map params) {

        PnLog.d_out(TAG, String.format(Locale.CHINA, "openPage(%s,%s,%s)", file, target, params));

        // File "wait" with target "301" loads the prefix plus wait.html into this WebView. When
        // params is given, it is serialised to JSON text as page data.
        final String url = HTML_BASE_PATH + file + ".html";

        if (TextUtils.isEmpty(url)) {
            return;
        }

        PnLog.d(TAG, "Open URL: " + url + " target: " + target);

        final String pageData = params == null ? null : new JSONObject(params).toString();
        // 301 sets the page data on the current WebView before loading, so the new page can read
        // it through pageData. 302 passes it as the new fragment's result. Any other target does
        // nothing.
        if (TextUtils.equals("301", target)) {
            JsUtils.executeMain(new Runnable() {
                @Override
                public void run() {
                    if (pageData != null) {
                        mWebView.setPageData(pageData);
                    }
                    mWebView.loadUrl(url);
                }
            });
        } else if (TextUtils.equals("302", target)) {
            OpenUrlThread openUrlThread = new OpenUrlThread(url);
            openUrlThread.result = pageData;
            JsUtils.executeMain(openUrlThread);
        }
    }

    /**
     * 获取未确认的购买项 回调JS
     * @param promiseId JS 参数中 用以回调 的 promiseId
     * @param singleResult 如果有未确认的商品是否只返回一条， true 返回一条， false 返回数组
     */
    private void getPendingTransaction(String promiseId, boolean singleResult) {
        PnLog.d(TAG, "获取未确认的购买项>> getPendingTransaction, 是否返回数组：" + !singleResult);
        // mActivity is required: without it the method throws NullPointerException back to the
        // bridge call, and the promise is never resolved.
        if (mActivity == null) {
            PnLog.e(TAG, "获取未确认的购买项>> getPendingTransaction activity is null, canot inistance billingManager!");
            throw new NullPointerException("getPendingTransaction activity is null, canot inistance billingManager!");
        }

        // The id goes into the shared field, and the store callbacks read that field when they
        // fire, not this argument. A later billing call made before they answer therefore takes
        // over the reply.
        mBillingPromiseId = promiseId;

        if (HuaweiHelper.isHarmonyOS()) {
            getHuaweiPendingTransaction(singleResult);
        } else {
            if (mBillingManager == null) {
                PnLog.e(TAG, "getPendingTransaction mBillingManager is null , return! 极端被回收的情况下才有可能执行到这");
                return;
            }
            PnLog.i(TAG, "获取未确认的购买项>> Google查询。");
            // Marks the query on the manager as a pending-transaction lookup; pay sets the flag
            // back to false before a new purchase.
            mBillingManager.setIsPendingTransaction(true);
            mBillingManager.queryUnacknowlegePurchase(new IPurchaseResponseListener() {
                @Override
                public void onPurchaseResponse(List<Purchase> list) {
                    // With no pending purchases, repayOrderIdList is cleared and the promise
                    // resolves with no result through the JSONArray overload.
                    if (list == null || list.size() == 0) {
                        PnLog.d(TAG, "获取未确认的购买项>> 未确认的购买项为null，回调JS。");
                        BillingManager.repayOrderIdList.clear();
                        callJs(mBillingPromiseId, null);
                        return;
                    }
                    PnLog.d(TAG, "获取未确认的购买项>> 未确认的购买项size: " + list.size());
                    // Single mode returns the first purchase parsePurchase accepts and records its
                    // order id in repayOrderIdList; if none qualifies, the list is cleared and the
                    // reply has no result. Array mode records every accepted purchase and skips
                    // the rest, and when none was accepted it clears the list and returns an empty
                    // array.
                    if (singleResult) {
                        JSONObject resultObj = null;
                        for (Purchase purchase : list) {
                            PnLog.d(TAG, "获取未确认的购买项>> 未确认的购买项信息："+purchase.toString());
                            resultObj = parsePurchase(purchase);
                            if (resultObj != null) {
                                //找到一个有效的购买项，退出循环
                                BillingManager.repayOrderIdList.add(purchase.getOrderId());
                                break;
                            }
                        }
                        if (resultObj == null) {
                            PnLog.d(TAG, "获取未确认的购买项>> 未确认的购买项信息为null，回调JS。");
                            BillingManager.repayOrderIdList.clear();
                            callJs(mBillingPromiseId, null, null);//依旧走失败
                            return;
                        }
                        PnLog.d(TAG, "获取未确认的购买项>> 未确认购买项信息，回调JS：" + resultObj);
                        callJs(mBillingPromiseId, resultObj, null);
                        return;
                    }

                    //需要返回数组
                    JSONArray resultArr = new JSONArray();
                    for (Purchase purchase : list) {
                        PnLog.d(TAG, "获取未确认的购买项>> 未确认的购买项: " + purchase.toString());
                        JSONObject purchaseObj = parsePurchase(purchase);
                        if (purchaseObj != null) {
                            BillingManager.repayOrderIdList.add(purchase.getOrderId());
                            resultArr.put(purchaseObj);
                        } else {
                            PnLog.d(TAG, "获取未确认的购买项>> 未确认的购买项信息为null，跳过。");
                        }
                    }
                    if (resultArr.length() == 0) {
                        PnLog.d(TAG, "获取未确认的购买项>> 未确认的购买项信息为null，清空repayOrderIdList。");
                        BillingManager.repayOrderIdList.clear();
                    }
                    PnLog.d(TAG, "获取未确认的购买项>> 回调JS："+ resultArr.length());
                    callJs(mBillingPromiseId, resultArr);
                }
            });
        }
    }

    /**
     * 将未确认项目的信息解析成借款JS的数据对象
     * @param purchase
     * @return 严重有误则返回null
     */
    private JSONObject parsePurchase(Purchase purchase) {
        final String TAG_HEAD = "解析未确认的购买项>>";
        if (purchase == null) {
            PnLog.e(TAG, TAG_HEAD+"purchase is null , return null!");
            return null;
        }
        // Only purchases in state PURCHASED become results. Other states give null, as do a null
        // purchase and one whose original JSON lacks productId.
        int purchaseState = purchase.getPurchaseState();
        //商品未付款。
        if (purchaseState != Purchase.PurchaseState.PURCHASED) {
            PnLog.d(TAG, TAG_HEAD + "购买项状态为非支付，return null！"+purchaseState);
            return null;
        }

        String originalJson = purchase.getOriginalJson();
        PnLog.d(TAG, TAG_HEAD + "购买项原始数据: " + originalJson);

        String productid = "";
        try {
            JSONObject jsonObject = new JSONObject(originalJson);
            productid = jsonObject.getString("productId");//产品ID
            PnLog.d(TAG, TAG_HEAD + "获取商品ID："+productid);
        } catch (JSONException e) {
            PnLog.e(TAG, TAG_HEAD + "商品ID获取失败，捕获异常!");
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(productid)) {
            PnLog.e(TAG, TAG_HEAD + "获取商品ID失败。");
            return null;
        }

        String transactionid = purchase.getOrderId();//订单ID
        String purchasetoken = purchase.getPurchaseToken();

        // receipt is the JSON text {"INAPP_PURCHASE_DATA": original purchase JSON,
        // "INAPP_DATA_SIGNATURE": signature}. parseHuaweiPurchase and the Huawei pay result build
        // the same shape, so the page reads one format from both stores.
        String receipt = "";
        JSONObject obj = new JSONObject();
        try {
            obj.put("INAPP_PURCHASE_DATA", purchase.getOriginalJson());
            obj.put("INAPP_DATA_SIGNATURE", purchase.getSignature());
            receipt = obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The result has exactly productid, transactionid (the order id), receipt and
        // purchasetoken; the finishTransaction case reads a purchasetoken and transactionid of the
        // same names.
        Parameter pendingMap = new Parameter();
        pendingMap.add("productid", productid);
        pendingMap.add("transactionid", transactionid);
        pendingMap.add("receipt", receipt);
        pendingMap.add("purchasetoken", purchasetoken);

        return new JSONObject(pendingMap);
    }

    /**
     * 获取华为未消耗确认的购买项
     * @param singleResult 是否只返回一条
     */
    private void getHuaweiPendingTransaction(boolean singleResult) {
        // Mirrors the Google lookup in getPendingTransaction on Huawei data and reads the
        // mBillingPromiseId that the caller set. One difference: an empty or null list resolves
        // through the three-argument callJs and leaves repayOrderIdList untouched, whereas the
        // Google path clears it.
        PnLog.i(TAG, "huawei获取未确认的购买项>> huawei查询～");
        HuaweiIAPHelper.getInstance().getPendingTransaction(mActivity,
                new HuaweiIAPHelper.InAppPurchaseDataListener() {
            @Override
            public void onResultListener(List<InAppPurchaseDataMy> list) {
                if (list == null || list.size() == 0) {
                    PnLog.d(TAG, "huawei获取未确认的购买项>> 未确认的购买项信息为null，跳过");
                    callJs(mBillingPromiseId, null, null);//依旧走失败
                    return;
                }

                if (singleResult) {
                    JSONObject resultObj = null;
                    for (InAppPurchaseDataMy purchase : list) {
                        PnLog.d(TAG, "huawei获取未确认的购买项>> 未确认的购买项信息："+purchase.toString());
                        resultObj = parseHuaweiPurchase(purchase);
                        if (resultObj != null) {
                            //找到一个有效的购买项，退出循环
                            BillingManager.repayOrderIdList.add(purchase.getOrderID());
                            break;
                        }
                    }

                    if (resultObj == null) {
                        PnLog.d(TAG, "huawei获取未确认的购买项>> 未确认的购买项信息为null，回调JS。");
                        BillingManager.repayOrderIdList.clear();
                        callJs(mBillingPromiseId, null, null);//依旧走失败
                        return;
                    }
                    PnLog.d(TAG, "huawei获取未确认的购买项>> 未确认购买项信息，回调JS：" + resultObj);
                    callJs(mBillingPromiseId, resultObj, null);
                    return;
                }
                //需要返回数组
                JSONArray resultArr = new JSONArray();
                for (InAppPurchaseDataMy purchase : list) {
                    PnLog.d(TAG, "huawei获取未确认的购买项>> 未确认的购买项: "+purchase.toString());
                    JSONObject obj = parseHuaweiPurchase(purchase);
                    if (obj == null) {
                        PnLog.d(TAG, "huawei获取未确认的购买项>> 未确认的购买项信息为null，跳过。");
                        continue;
                    }
                    BillingManager.repayOrderIdList.add(purchase.getOrderID());
                    resultArr.put(obj);
                }

                if (resultArr.length() == 0) {
                    PnLog.d(TAG, "huawei获取未确认的购买项>> 未确认的购买项信息为null，清空repayOrderIdList。");
                    BillingManager.repayOrderIdList.clear();
                }

                PnLog.d(TAG, "huawei获取未确认的购买项>> 回调JS："+ resultArr.length());
                callJs(mBillingPromiseId, resultArr);
            }
        });
    }

    /** 将Huawei未确认项目的信息解析成借款JS的数据对象 */
    private JSONObject parseHuaweiPurchase(InAppPurchaseDataMy purchaseDataMy) {

        // Gives the same output as parsePurchase, but only purchaseState 0 passes, and the product
        // id comes from the data object's getter instead of parsed JSON.
        final String TAG_HEAD = "huawei解析未确认的购买项>>";
        if (purchaseDataMy == null) {
            PnLog.e(TAG, TAG_HEAD+"purchaseDataMy is null , return null!");
            return null;
        }
        int purchaseState = purchaseDataMy.getPurchaseState();
        //商品未付款。
        if (purchaseState != 0) {
            PnLog.d(TAG, TAG_HEAD + "购买项状态为非支付，return null！"+purchaseState);
            return null;
        }

        String productid = purchaseDataMy.getProductId(); //产品ID
        String transactionid = purchaseDataMy.getOrderID(); //订单ID
        String purchasetoken = purchaseDataMy.getPurchaseToken();

        String receipt = "";
        JSONObject obj = new JSONObject();
        try {
            obj.put("INAPP_PURCHASE_DATA", purchaseDataMy.getInAppPurchaseData());
            obj.put("INAPP_DATA_SIGNATURE", purchaseDataMy.getInAppSignature());
            receipt = obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Parameter map = new Parameter();
        map.add("productid", productid);
        map.add("transactionid", transactionid);
        map.add("receipt", receipt);
        map.add("purchasetoken", purchasetoken);

        return new JSONObject(map);
    }

    //获取商品
    private void getProduct(String type, String promiseId, String productid) {
        // Resolves with {productid, currency, price} for one product, with price in whole currency
        // units. Huawei devices use the HMS query. Otherwise the Google query runs with INAPP when
        // type is empty, and if the id is not found it calls itself once with SUBS, which ends
        // with a null result if the product is still missing.
        PnLog.d(TAG, "**** 获取商品项 ****：" + productid + " itemType:" + type);
        if (HuaweiHelper.isHarmonyOS()) {
            HuaweiIAPHelper.getInstance().queryProductDetailsAsync(mActivity,
                    productid, 0,
                    new HuaweiIAPHelper.IProductInfoListListener() {
                @Override
                public void onSuccessListener(List<ProductInfo> productInfoList) {
                    if (productInfoList == null) {
                        PnLog.w(TAG, "没有查询到华为产品项");
                        callJs(promiseId, null, null);
                        return;
                    }
                    boolean isExists = false;
                    // The id is matched exactly: the first match is reported and ends the loop,
                    // and no match resolves with no result.
                    for (ProductInfo p : productInfoList) {
                        if (!p.getProductId().equals(productid)) {
                            continue;
                        }
                        PnLog.d(TAG, "huawei getProduct(),存在商品："+productid);
                        isExists = true;

                        String pid = p.getProductId(); //产品ID
                        String currency = p.getCurrency(); //货币类型
                        float price = 0;
                        try {
                            // Micros become units by dividing by 1,000,000 as a float, so 24990000
                            // becomes 24.99. An exception leaves price at 0, and the product is
                            // still reported.
                            long microsPrice = p.getMicrosPrice(); //价格
                            price = Float.valueOf(microsPrice) / 1000000.0f;
                        } catch (Exception e) {
                            PnLog.e(TAG, "解析价格发生异常！");
                            e.printStackTrace();
                        }

                        Map<String, Object> map = new HashMap<>();
                        map.put("productid", pid);
                        map.put("currency", currency);
                        map.put("price", price);

                        JSONObject jsonObject = new JSONObject(map);
                        PnLog.d(TAG, "huawei返回商品信息: " + jsonObject);
                        callJs(promiseId, jsonObject, "");
                        break;
                    }
                    //如果商品查询不到
                    if (!isExists) {
                        PnLog.w(TAG, "查询到华为产品项不包含要购买的，不应该出现这个日志。");
                        callJs(promiseId, null, null);
                    }
                }

                @Override
                public void onFailureListener(int code) {
                    PnLog.e(TAG, "查询华为产品项失败,code:" + code);
                    callJs(promiseId, null, null);
                }
            });
            return;
        }

        if (mBillingManager == null) {
            PnLog.e(TAG, "getProduct mBillingManager is null , return!");
            return;
        }

        // Stored for the listener's failure replies such as onBillingClientSetupFinished; the
        // product query itself answers through the promiseId parameter captured below.
        mBillingPromiseId = promiseId;
        PnLog.i(TAG, "getProduct(), type: " + type);
        mBillingManager.queryProductDetailsAsync(TextUtils.isEmpty(type) ?
                        BillingClient.ProductType.INAPP : type, productid,
                new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult,
                                                 List<com.android.billingclient.api.ProductDetails> list) {
                PnLog.d(TAG, "获取商品项>>获得结果：" + billingResult.getResponseCode());
                // Two response codes get fixed error strings: "12" for SERVICE_DISCONNECTED and
                // "10" for DEVELOPER_ERROR. Any other code falls through to the list scan below.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                    PnLog.e(TAG, "获取商品项>>服务中断。");
                    callJs(promiseId, null, "12");
                    return;
                }

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
                    PnLog.e(TAG, "获取商品项>>请检查传入的SkuDetail是否正确，不能为空值。");
                    callJs(promiseId, null, "10");
                    return;
                }

                boolean isExists = false;
                for (com.android.billingclient.api.ProductDetails product : list) {
                    if (!product.getProductId().equals(productid)) {
                        continue;
                    }

                    isExists = true;
                    String productId = product.getProductId();
                    float price = 0;
                    String currency = "";
                    String productType = product.getProductType();

                    try {
                        if (TextUtils.equals(productType, BillingClient.ProductType.INAPP)) {
                            com.android.billingclient.api.ProductDetails.OneTimePurchaseOfferDetails offerDetails = product.getOneTimePurchaseOfferDetails();
                            if (offerDetails != null) {
                                currency = offerDetails.getPriceCurrencyCode(); //货币类型
                                long microsPrice = offerDetails.getPriceAmountMicros(); //价格
                                price = Float.valueOf(microsPrice) / 1000000.0f;
                                PnLog.d(TAG, "获取商品项>>返回商品price: " + price);
                            }
                        } else if (product.getSubscriptionOfferDetails() != null) {
                            // Subscriptions take the currency and price of the first pricing phase
                            // of the first offer. An empty offer or phase list throws, and the
                            // catch then leaves price 0 and currency empty.
                            currency = product.getSubscriptionOfferDetails().get(0)
                                    .getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode();//货币类型
                            long microsPrice = product.getSubscriptionOfferDetails().get(0)
                                    .getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros(); //价格
                            price = Float.valueOf(microsPrice) / 1000000.0f;
                            PnLog.d(TAG, "获取商品项>>返回订阅商品price: " + price);
                        }
                    } catch (Exception e) {
                        PnLog.e(TAG, "SDK检查代码！");
                        e.printStackTrace();
                    }

                    Map<String, Object> map = new HashMap<>();
                    map.put("productid", productId);
                    map.put("currency", currency);
                    map.put("price", price);

                    JSONObject jsonObject = new JSONObject(map);
                    PnLog.d(TAG, "获取商品项>>返回商品信息: " + jsonObject);
                    callJs(promiseId, jsonObject, "");
                    break;
                }
                //如果商品查询不到
                if (!isExists) {
                    // Only the first, type-less pass retries as SUBS, so the recursion stops after
                    // one extra query.
                    if (TextUtils.isEmpty(type)) {
                        PnLog.w(TAG, "获取商品项>>未查询到消费型商品，开始查询订阅");
                        getProduct(BillingClient.ProductType.SUBS, promiseId, productid);
                        return;
                    }

                    PnLog.w(TAG, "获取商品项>>查询的商品项不存在");
                    callJs(promiseId, null, null);
                }
            }
        });
    }

    private void pay(Activity activity, String promiseId, String productid, String data) {
        PnLog.d(TAG, "pay: " + productid);

        // Defaults: no provider means the store flow, price is -1 when absent, and order id, info
        // and nonce are empty. Malformed data JSON is caught and keeps whatever was read before
        // the error.
        String provider = "";
        int price = -1;
        String orderid = "";
        String nonce = "";
        String orderInfo = "";

        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject obj = new JSONObject(data);
                if (obj.has("provider")) {
                    provider = obj.getString("provider");
                }

                if (obj.has("orderid")) {
                    orderid = obj.getString("orderid");
                }

                if (obj.has("info")) {
                    orderInfo = obj.getString("info");
                }

                if (obj.has("price")) {
                    price = obj.getInt("price");
                }

                //是否打开支付宝沙盒模式
                if (obj.has("mode")) {
                    // Sandbox mode switches the Alipay SDK environment through EnvUtils only when
                    // provider is alipay; this method never switches it back.
                    String payMode = obj.getString("mode");
                    if (TextUtils.equals(provider, "alipay") && TextUtils.equals(payMode, "sandbox")) {
                        PnLog.d(TAG, "阿里支付打开沙盒模式");
                        EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX);
                    }
                }

                if (obj.has("nonce")) {
                    nonce = obj.getString("nonce");
                    PnLog.d(TAG, "nonce: " + nonce);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The weixin and alipay providers return before the store code, so orderInfo from data,
        // not a product query, drives their payment.
        if (TextUtils.equals(provider, "weixin")) {
            //检测去微信支付
            if (!WechatHelper.isWXAppInstalled()) {
                // When the app is missing, the promise fails with "REQUEST_NATIVE" and the
                // activity stays open. Past this point the activity is finished before orderInfo
                // is checked, so an empty orderInfo ends with no reply.
                PnLog.e(TAG, "微信未安装，查原因！(检查<queries>标签下是否配置微信包名)");
                callJs(promiseId, null, "REQUEST_NATIVE");
                return;
            }
            activity.finish();
            if (TextUtils.isEmpty(orderInfo)) {
                PnLog.e(TAG, "weixin failed! orderInfo is empty!");
                return;
            }

            PnLog.d(TAG, "执行微信支付");

            //创建微信支付产品对象
            PnProduct pnProduct = new PnProduct(productid, orderid, price, nonce, new IWechatPaymentListener() {
                @Override
                public void onPaymentSuccess(String productId) {
                    PnLog.i(TAG, "微信支付成功。onPaymentSuccess");
                    PnMessage.showMessage(activity, "微信支付成功");
                }

                @Override
                public void onError() {
                    PnLog.e(TAG, "微信支付失败。onError");
                    PnMessage.showMessage(activity, "微信支付未成功");
                }

                @Override
                public void onCancel() {
                    PnLog.e(TAG, "微信支付取消。onCancel");
                    PnMessage.showMessage(activity, "微信支付取消");
                }

                @Override
                public void onInstalled(boolean installed) {
                    if (!installed) {
                        PnLog.e(TAG, "微信未安装");
                        PnMessage.showMessage(activity, "微信未安装");
                    } else {
                        PnLog.d(TAG, "微信已安装");
                    }
                }
            });

            // The listener callbacks only show toasts; none of them resolve the page's promise.
            WechatHelper.sendPayReq(orderInfo, pnProduct);

            return;
        }

        if (TextUtils.equals(provider, "alipay")) {
            // The activity is finished first, so an empty orderInfo below ends without a reply.
            // aliPay is given mActivity, the same object Method passes in as activity.
            activity.finish();
            PnLog.d(TAG, "执行alipay支付");

            if (TextUtils.isEmpty(orderInfo)) {
                PnLog.e(TAG, "alipay failed! orderInfo is empty!");
                return;
            }

            //创建支付产品对象
            PnProduct pnProduct = new PnProduct(productid, orderid, nonce, new IAliPaymentListener() {
                @Override
                public void onPaymentSuccess() {
                    PnLog.i(TAG, "支付宝支付成功。onPaymentSuccess");
                    PnMessage.showMessage(activity, "支付宝支付成功");
                }

                @Override
                public void onCancel() {
                    PnLog.e(TAG, "支付宝支付失败。");
                    PnMessage.showMessage(activity, "支付宝支付未成功");
                }
            });
            AliPayHelper.aliPay(mActivity, orderInfo, pnProduct);
            return;
        }

        // Store flow: Huawei devices go through HMS; all others need mBillingManager.
        if (HuaweiHelper.isHarmonyOS()) {
            startHuaweiPurchaseFlow(productid, promiseId);
        } else {
            if (mBillingManager == null) {
                PnLog.e(TAG, "pay mBillingManager is null , return!");
                return;
            }
            //执行google支付
            mBillingManager.setBillingVailable(true);
            mBillingManager.setIsPendingTransaction(false);
            PnLog.d(TAG, "执行Google支付");
            mBillingPromiseId = promiseId;
            startPurchaseFlow("", productid, promiseId);
        }
    }

    private void startHuaweiPurchaseFlow(String productid, String finalPromiseId) {
        // Queries the product, then opens the HMS checkout for the first entry of the result list,
        // which is not checked against productid. The wait page closes once checkout opens, and
        // the outcome arrives in onPurchaseResultCallBack.
        PnLog.d(TAG, String.format(Locale.CHINA, "startHuaweiPurchaseFlow(%s,%s)", productid, finalPromiseId));
        HuaweiIAPHelper.getInstance().queryProductDetailsAsync(mActivity,
                productid, 0,
                new HuaweiIAPHelper.IProductInfoListListener() {
            @Override
            public void onSuccessListener(List<ProductInfo> productInfoList) {
                if (productInfoList == null) {
                    PnLog.e(TAG, "执行华为购买时，要购买的商品不存在");
                    callJs(finalPromiseId, null, null);//依旧走失败
                    return;
                }
                ProductInfo productInfo = productInfoList.get(0);
                String pid = productInfo.getProductId(); //产品ID
                int type = productInfo.getPriceType();
                PnLog.d(TAG, "startHuaweiPurchaseFlow,存在商品：" + pid+" 执行购买...");
                HuaweiIAPHelper.getInstance().gotoPay(mActivity, pid, type,
                        new HuaweiIAPHelper.IAPListener() {
                    @Override
                    public void onSuccessListener() {
                        PnLog.d(TAG, "启动华为IAP收银台");
                        closeWait();//关闭wait弹窗
                    }

                    @Override
                    public void onFailureListener(int code) {
                        PnLog.d(TAG, "华为执行购买发生异常,code: "+code);
                        callJs(finalPromiseId, null, code+"");//依旧走失败
                    }
                }, new HuaweiIAPHelper.OnActivityResultCallBack() {
                    @Override
                    public void onPurchaseResultCallBack(PurchaseResultInfo purchaseResultInfo) {
                        // Return code 0 resolves with the same four-key object as
                        // parseHuaweiPurchase. The codes -1, 1, 60051 and 60000, and any other
                        // code, fail with the code as the error string.
                        switch (purchaseResultInfo.getReturnCode()) {
                            case -1:
                            case 1:
                            case 60051:
                                PnLog.w(TAG, "您已经拥有该产品："+purchaseResultInfo.getReturnCode());
                                callJs(finalPromiseId, null, purchaseResultInfo.getReturnCode()+"");//依旧走失败
                                break;
                            //用户取消
                            case 60000:
                                PnLog.w(TAG, "用户取消付款");
                                callJs(finalPromiseId, null, purchaseResultInfo.getReturnCode()+"");//依旧走失败
                                break;
                            //支付成功
                            case 0:
                                String purchaseData = purchaseResultInfo.getInAppPurchaseData();
                                String signature = purchaseResultInfo.getInAppDataSignature();
                                String productid = "";
                                String transactionID = "";
                                String purchasetoken = "";
                                String developerPayload = "";
                                String receipt = "";
                                try {
                                    // If the purchase data cannot be parsed, productid,
                                    // transactionID and purchasetoken stay empty, but the reply
                                    // still resolves with the raw receipt.
                                    InAppPurchaseData purchaseDataBean = new InAppPurchaseData(purchaseData);
                                    productid = purchaseDataBean.getProductId();
                                    transactionID = purchaseDataBean.getOrderID();
                                    purchasetoken = purchaseDataBean.getPurchaseToken();
                                    developerPayload = purchaseDataBean.getDeveloperPayload();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                JSONObject obj = new JSONObject();
                                try {
                                    obj.put("INAPP_PURCHASE_DATA", purchaseData);
                                    obj.put("INAPP_DATA_SIGNATURE", signature);
                                    receipt = obj.toString();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                Parameter map = new Parameter();
                                map.add("productid", productid);//产品id
                                map.add("transactionid", transactionID);
                                map.add("receipt", receipt);
                                map.add("purchasetoken", purchasetoken);
                                JSONObject resultObj = new JSONObject(map);
                                PnLog.d(TAG, "华为支付成功: "+resultObj);
                                callJs(finalPromiseId, resultObj, null);
                                break;
                            default:
                                PnLog.w(TAG, "支付失败"+purchaseResultInfo.getReturnCode());
                                callJs(finalPromiseId, null, purchaseResultInfo.getReturnCode()+"");//依旧走失败
                                break;
                        }
                    }
                });
            }

            @Override
            public void onFailureListener(int code) {
                PnLog.e(TAG, "查询充值项信息发生异常，code: "+code);
                callJs(finalPromiseId, null, String.valueOf(code));//依旧走失败
            }
        });
    }

    private void startPurchaseFlow(String type, String productid, String promiseId) {
        // Uses the same INAPP-then-SUBS lookup as getProduct, but on a match it starts the
        // purchase dialog instead of reporting details. The purchase result then comes through the
        // billing listener, not this callback. DEVELOPER_ERROR fails with "08" here instead of
        // "10".
        PnLog.d(TAG, "**** 执行支付 ****"+productid+" itemType:"+type);
        mBillingManager.queryProductDetailsAsync(TextUtils.isEmpty(type) ?
                        BillingClient.ProductType.INAPP:type, productid,
                new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult,
                                                 List<com.android.billingclient.api.ProductDetails> list) {
                PnLog.d(TAG, "执行支付>>获取要购买的商品项，结果：" + billingResult.getResponseCode());

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                    PnLog.e(TAG, "执行支付>>服务中断。");
                    callJs(promiseId, null, "12");
                    return;
                }

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
                    PnLog.e(TAG, "执行支付>>请检查传入的SkuDetail是否正确，不能为空值。");
                    callJs(promiseId, null, "08");
                    return;
                }

                boolean isExists = false;
                for (com.android.billingclient.api.ProductDetails product : list) {
                    if (product.getProductId().equals(productid)) {
                        PnLog.d(TAG, "执行支付>>存在商品："+product.getProductId()+"，开始执行购买...");
                        isExists = true;
                        mBillingManager.initiatePurchaseFlow(product);
                        break;
                    }
                }
                if (!isExists) {
                    //type为空时未查到消费型商品，继续查询订阅
                    if (TextUtils.isEmpty(type)) {
                        PnLog.w(TAG, "执行支付>>未查到消费型商品，开始查询订阅");
                        startPurchaseFlow(BillingClient.ProductType.SUBS, productid, promiseId);
                        return;
                    }
                    PnLog.e(TAG, "执行支付>>不存在要购买的商品项，productid:"+productid+" itemType:"+type);
                    callJs(promiseId, null, null);
                }
            }
        });
    }

    private void finishTransaction(String purchasetoken, String transactionid) {
        // Huawei purchases are consumed directly by token. Google purchases are first
        // acknowledged, and only inside the acknowledge callback are they consumed with the
        // transaction id; onConsumeFinished then ends the connection.
        if (HuaweiHelper.isHarmonyOS()) {
            HuaweiIAPHelper.getInstance().consumeOwnedPurchase(mActivity, purchasetoken);
            return;
        }

        if (mBillingManager != null) {
            PnLog.d(TAG, "finishTransaction(), consumeAsync");
            mBillingManager.acknowledgePurchase(
                    purchasetoken, new BillingManager.IAcknowledgePurchaseListener() {
                        @Override
                        public void onAcknowledged() {
                            PnLog.d(TAG, "finishTransaction(),购买项已经确认，执行消费！");
                            mBillingManager.consumeAsync(purchasetoken, transactionid);
                        }
                    });

            return;
        }

        PnLog.e(TAG, "finishTransaction fialed,mBillingManager is null!");
    }

    /**
     * Every callback reads mBillingPromiseId when it fires, so it answers the most recent pay,
     * getProduct or getPendingTransaction call.
     */
    private IBillingUpdatesListener getBillingUpdatesListener() {
        return new IBillingUpdatesListener() {
            /**
             * 在此回调中处理购买逻辑，解析本次购买结果并回调JS。
             *
             * @param purchase 本次购买返回的Purchase参数所构造类，该值可能为null
             */
            @Override
            public void onPurchaseUpdate(Purchase purchase) {
                PnLog.d(TAG, "Billing回调监听>>onPurchaseUpdate()");
                // A null or unpaid purchase fails with no error text; a paid one resolves with the
                // parsePurchase object.
                JSONObject resultObj = parsePurchase(purchase);
                if (resultObj == null) {
                    PnLog.e(TAG, "Billing回调监听>>解析购买项失败，回调JS。");
                    callJs(mBillingPromiseId, null, null);//购买失败
                    return;
                }
                PnLog.d(TAG, "Billing回调监听>>获取到商品项信息，回调JS："+resultObj);
                callJs(mBillingPromiseId, resultObj, null);
            }

            @Override
            public void onBillingClientSetupFinished(boolean isSetupFinished) {
                PnLog.d(TAG, "Billing回调监听>>onBillingClientSetupFinished(): "+isSetupFinished);

                // A failed setup fails the promise with the text "Billing Service Disconnected!";
                // a successful setup sends nothing.
                if (!isSetupFinished) {
                    callJs(mBillingPromiseId, null, "Billing Service Disconnected!");//购买失败
                    return;
                }
            }

            @Override
            public void onConsumeFinished(String token, int result) {
                PnLog.d(TAG, "Billing回调监听>>onConsumeFinished()");
                if (result == BillingClient.BillingResponseCode.OK) {
                    PnLog.d(TAG, "Billing回调监听>>消费成功。");
                } else {
                    PnLog.d(TAG, "Billing回调监听>>消费失败。(如果购买的是订阅项，请忽略这条日志)");
                }

                // The connection is ended and the field cleared after every consume, successful or
                // not, so Google billing calls made later on this instance find mBillingManager
                // null and return early.
                PnLog.d(TAG, "Billing回调监听>>消费结束，释放BillingManager");
                mBillingManager.billingClientEndConnection();
                mBillingManager = null;
            }

            @Override
            public void onBillingFailedStates(int erroCode) {
                // Any non-OK code fails the promise with an empty error string.
                if (erroCode != BillingClient.BillingResponseCode.OK) {
                    PnLog.e(TAG, "Billing回调监听>>支付过程发生异常,回调JS。" + erroCode);
                    callJs(mBillingPromiseId, null, "");//依旧走失败
                } else {
                    PnLog.e(TAG, "Billing回调监听>>不应该显示该日志，sdk检查代码！");
                }
            }

            @Override
            public void launchBillingFlow() {
                // The wait page is closed when the store's purchase dialog is about to show.
                PnLog.d(TAG, "Billing回调监听>>拉起Google购买弹框，关闭wait页面");
                closeWait();
            }
        };
    }

    /** 关闭wait页面 */
    private void closeWait() {
        PnLog.d(TAG, "closeWait()");
        JsUtils.executeMain(new Runnable() {
            @Override
            public void run() {

                PnLog.d(TAG, "closeWait begin");
                // Removes the wait fragment by class name; when that leaves the manager empty, the
                // hosting activity is finished as well.
                if (singleFragmentManager != null) {
                    PnLog.v(TAG, "before, fragments num:" + singleFragmentManager.getFragmentNum());
                    singleFragmentManager.removeFragmentByName(PnWaitFragment.class.getName());
                    PnLog.v(TAG, "after, fragments num:" + singleFragmentManager.getFragmentNum());
                    if (singleFragmentManager.getFragmentNum() == 0) {
                        PnLog.d(TAG, "closeWait 关闭页面");
                        singleFragmentManager.finishActivity();
                    }
                }
            }
        });
    }

    private void close() {
        // In the background nothing is removed; the fragment is only flagged with setClose(true).
        // In the foreground this fragment is removed in the main-thread task, and the activity
        // finishes when no fragments remain.
        if (!PnApplication.isForground) {
            PnLog.d(TAG, "stop close,app not forground");
            if (mBaseFragment != null) {
                mBaseFragment.setClose(true);
            }
            return;
        }

        JsUtils.executeMain(new Runnable() {
            @Override
            public void run() {
                if (singleFragmentManager != null) {
                    PnLog.v(TAG, "关闭 Fragment: " + mBaseFragment + "before, fragments num:" + singleFragmentManager.getFragmentNum());
                    singleFragmentManager.removeFragment(mBaseFragment);
                    PnLog.v(TAG, "after, fragments num:" + singleFragmentManager.getFragmentNum());
                    if (singleFragmentManager.getFragmentNum() == 0) {
                        PnLog.d(TAG, "close 关闭页面");
                        singleFragmentManager.finishActivity();
                    }
                }
            }
        });
    }

    private void open(String url, String target) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        PnLog.d(TAG, "Open URL: " + url + " target: " + target);

        if (TextUtils.equals("301", target)) {
            JsUtils.executeMain(new Runnable() {
                @Override
                public void run() {
                    // A URL that checkAntiAddiction accepts sets disableAntiAddiction on the
                    // fragment before loading, and the close button state is then updated for the
                    // new URL.
                    if (PnApplication.checkAntiAddiction(url)) {
                        PnLog.d(TAG, "暂停防沉迷检查，301");
                        mBaseFragment.disableAntiAddiction = true;
                    }

                    //检测关闭按钮状态
                    PnUtils.checkCloseBtnStatus(mBaseFragment, url);

                    mWebView.loadUrl(url);
                }
            });
        } else if (TextUtils.equals("302", target)) {
            JsUtils.executeMain(new OpenUrlThread(url));
        } else if (TextUtils.equals("303", target)) {
            // 303 needs an activity to start the viewer; without one, as with the WebView-only
            // constructor, it returns with nothing shown.
            if (mActivity == null) {
                return;
            }
            Uri content_url = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, content_url);
            mActivity.startActivity(intent);
        }
    }

    /**
     * 解析预置的商品项信息集合数组
     * @param localStr
     * @param jsonArray
     * @return 商品项信息集合，若 jsonArray 为 null，则返回的 List 为空
     */
    @Deprecated
    public List<SkuDetails> parseSkuDetails(String localStr, JSONArray jsonArray) {
        PnLog.v(TAG, String.format(Locale.CHINA, "parseSkuDetails(%s , %s)", localStr, String.valueOf(jsonArray)));
        // Marked @Deprecated but still called for every products request. A missing productid or
        // amount stays empty, and an entry whose SkuDetails cannot be built is skipped. A
        // non-object element throws out of the loop, keeping only the entries before it.
        List<SkuDetails> skuDetailsList = new ArrayList<>();
        if (jsonArray != null) {
            try {
                int jsonArrayLength = jsonArray.length();
                PnLog.d(TAG, "parseSkuDetails(), jsonArray.length(): " + jsonArrayLength);
                for (int i = 0; i < jsonArrayLength; i++) {
                    JSONObject jsonStrObj = jsonArray.getJSONObject(i);
                    if (jsonStrObj != null) {
                        String productId = "";
                        String amount = "";
                        if (jsonStrObj.has("productid")) {
                            productId = jsonStrObj.getString("productid");
                        }

                        if (jsonStrObj.has("amount")) {
                            amount = jsonStrObj.getString("amount");
                        }
                        SkuDetails skuDetails = crateSkuDetails(productId, amount, localStr);
                        if (skuDetails != null) {
                            skuDetailsList.add(skuDetails);
                            PnLog.d(TAG, "parseSkuDetails(), skuDetailsList: " + skuDetailsList);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return skuDetailsList;
    }

    /**
     * 创建预置的商品项信息
     * @param productId 商品ID
     * @param amount 预置商品的价格金额，如： 24.99
     * @param localStr 本地化语言，如：en_US 、zh_CN 等
     * @return SkuDetails
     */
    @Deprecated
    private SkuDetails crateSkuDetails(String productId, String amount, String localStr) {
        PnLog.d(TAG, String.format(Locale.CHINA, "crateSkuDetails(%s , %s , %s)", productId, amount, localStr));
        JSONObject jsonStr = new JSONObject();
        try {
            jsonStr.put("type", "inapp");
            jsonStr.put("title", productId);
            jsonStr.put("description", productId);
            // localStr "en_US" splits into language en and country US, and Currency.getInstance
            // gives USD with symbol "$", so amount "24.99" gives price "$24.99". Only the first
            // two parts of the split are used.
            Locale locale = new Locale(localStr);
            if (!localStr.isEmpty() && localStr.contains("_")) {
                String[] localStrArr = localStr.split("_");
                String language = localStrArr[0];
                String country = localStrArr[1];
                locale = new Locale(language, country);
            }
            String symbol = Currency.getInstance(locale).getSymbol(locale);
            PnLog.v(TAG, "crateSkuDetails(), symbol: " + symbol);
            jsonStr.put("price", symbol + amount);
            jsonStr.put("price_currency_code", Currency.getInstance(locale).getCurrencyCode());
            // price_amount_micros is computed in float here and not rounded to a long, unlike in
            // cratePnProductDetails.
            jsonStr.put("price_amount_micros", Float.parseFloat(amount) * 1000000);
            jsonStr.put("skuDetailsToken", "");
            jsonStr.put("productId", productId);
            jsonStr.put("subscriptionPeriod", "");
            String jsonStrStr = jsonStr.toString();
            PnLog.v(TAG, "crateSkuDetails(), jsonSkuDetails: " + jsonStrStr);
            return new SkuDetails(jsonStrStr);
        } catch (JSONException | IllegalArgumentException e) {
            // also a locale without a country (no currency) or an amount that is no number: left out
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 解析预置的商品项信息集合数组
     * @param localStr
     * @param jsonArray
     * @return 商品项信息集合，若 jsonArray 为 null，则返回的 List 为空
     */
    public List<ProductDetails> parsePnProductDetails(String localStr, JSONArray jsonArray) {
        PnLog.v(TAG, String.format(Locale.CHINA, "parsePnProductDetails(%s , %s)", localStr, String.valueOf(jsonArray)));
        List<ProductDetails> pnProductDetailsList = new ArrayList<>();
        if (jsonArray != null) {
            try {
                int jsonArrayLength = jsonArray.length();
                PnLog.d(TAG, "parsePnProductDetails(), jsonArray.length(): " + jsonArrayLength);
                for (int i = 0; i < jsonArrayLength; i++) {
                    JSONObject jsonStrObj = jsonArray.getJSONObject(i);
                    if (jsonStrObj != null) {
                        String productId = "";
                        String amount = "";
                        if (jsonStrObj.has("productid")) {
                            productId = jsonStrObj.getString("productid");
                        }

                        if (jsonStrObj.has("amount")) {
                            amount = jsonStrObj.getString("amount");
                        }
                        ProductDetails productDetails = cratePnProductDetails(productId, amount, localStr);
                        if (productDetails != null) {
                            pnProductDetailsList.add(productDetails);
                            PnLog.d(TAG, "parsePnProductDetails(), pnProductDetailsList add:" + productDetails.getProductId());
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return pnProductDetailsList;
    }

    /**
     * 创建预置的商品项信息
     * @param productId 商品ID
     * @param amount 预置商品的价格金额，如： 24.99
     * @param localStr 本地化语言，如：en_US 、zh_CN 等
     * @return PnProductDetails
     */
    private ProductDetails cratePnProductDetails(String productId, String amount, String localStr) {
        PnLog.d(TAG, String.format(Locale.CHINA, "cratePnProductDetails(%s , %s , %s)", productId, amount, localStr));
        JSONObject jsonStr = new JSONObject();
        try {
            jsonStr.put("type", "inapp");
            jsonStr.put("productId", productId);

            // Unlike crateSkuDetails, an empty amount counts as 0, so a product without a price is
            // still listed.
            if (TextUtils.isEmpty(amount)) {
                PnLog.d(TAG, "cratePnProductDetails(), amount is empty, set amount = 0");
                amount = "0";
            }

            // Math.round on a double keeps whole micros: "24.99" gives 24990000 and "0.99" gives
            // 990000. A non-number throws NumberFormatException, which is a kind of
            // IllegalArgumentException, so the catch returns null for it too.
            long priceAmountMicros = Math.round(Double.valueOf(amount) * 1000000);
            jsonStr.put("price_amount_micros", priceAmountMicros);

            Locale locale = new Locale(localStr);
            if (!localStr.isEmpty() && localStr.contains("_")) {
                String[] localStrArr = localStr.split("_");
                String language = localStrArr[0];
                String country = localStrArr[1];
                locale = new Locale(language, country);
            }

            // Currency code and symbol both come from the one locale, so every product in a
            // request shares one currency.
            String priceCurrencyCode = Currency.getInstance(locale).getCurrencyCode();
            jsonStr.put("price_currency_code", priceCurrencyCode);

            String symbol = Currency.getInstance(locale).getSymbol(locale);
            // price, price_symbol and displayPrice are derived from the micros value and currency
            // code through ProductDetailsHelper; title and description are left empty.
            jsonStr.put("price", ProductDetailsHelper.getPriceDouble(priceAmountMicros));
            jsonStr.put("price_symbol", symbol);
            jsonStr.put("displayPrice", ProductDetailsHelper.formatPrice(priceAmountMicros, priceCurrencyCode));

            jsonStr.put("title", "");
            jsonStr.put("description", "");

            ProductDetails productDetails = new ProductDetails(jsonStr.toString());
            PnLog.d(TAG, productDetails.toString());
            return productDetails;
        } catch (JSONException | IllegalArgumentException e) {
            // also a locale without a country, which has no currency: left out
            e.printStackTrace();
            return null;
        }
    }

    private JSONObject params() {
        // Every value is added as a string except fcmenabled, which is put in as a JSON boolean
        // after the map is converted.
        Parameter paramsMap = new Parameter();
        paramsMap.add("appid", PnUtils.getAppId());
        paramsMap.add("appkey", PnUtils.getAppKey());
        paramsMap.add("l", PnUtils.getLanguage());
        paramsMap.add("channel", PnUtils.getChannel());
        paramsMap.add("guid", PnUtils.getGuid());
        paramsMap.add("tapdbid", PnUtils.getTapdbid());
        paramsMap.add("machine", Build.MANUFACTURER + "-" + Build.MODEL);
        paramsMap.add("bundleid", PnUtils.getPackageName());
        paramsMap.add("displayname", PnUtils.getAppName());
        paramsMap.add("vname", PnUtils.getVersion());
        paramsMap.add("vcode",PnUtils.getVersionCode() + "");
        paramsMap.add("os", PnUtils.getOSVersion());
        paramsMap.add("dev", PnUtils.getDeviceInfo());
        paramsMap.add("deviceid", PnUtils.getDeviceId());
        paramsMap.add("oaid", PnUtils.getOAID());
        paramsMap.add("fbl", PnUtils.getFbl());
        paramsMap.add("syslang", PnUtils.getSyslang());
        paramsMap.add("privatekey", "YOUR_PRIVATE_KEY");
        paramsMap.add("fcmToken", PnUtils.getFirebaseToken());
        paramsMap.add("hashkey", PnUtils.getHashKey());
        paramsMap.add("sdkver",Api.SDK_VER);
        paramsMap.add("facebook_appid", FacebookHelper.getFacebookAppId());

        // supportATAuth is "yes" only when a SIM card is present; ms is HMS, GMS or empty, as
        // chosen by getMobileService.
        paramsMap.add("supportATAuth", PnUtils.hasSimCard() ? "yes" : "no");
        paramsMap.add("supportIAP", !PnUtils.supportIAP() ? "no" : "yes");
        paramsMap.add("ms", getMobileService());
        paramsMap.add("oneToken", PnUtils.getOneToken());
        //三方参数
        paramsMap.add("afid", DataHelper.getAppsFlyerUID());
        paramsMap.add("privateafver", DataHelper.getAppsflyerVer());
        paramsMap.add("privatefirver", DataHelper.getFirebaseCommonVer());
        paramsMap.add("privatefirmsgver", DataHelper.getFirebaseMessageVer());
        paramsMap.add("privatefbver", FacebookHelper.getInstance().getVersion());
        paramsMap.add("privatetapver", TapHelper.getTapVer());
        paramsMap.add("net", PnUtils.getNetworkType(PnApplication.mPnApplication));
        paramsMap.add("carrier", PnUtils.getOperatorName(PnApplication.mPnApplication));
        // new is read from PnSP with default 0, so it is "0" until something stores another value.
        String newValue = String.valueOf(PnSP.get("new", 0));
        paramsMap.add("new", newValue);
        paramsMap.add("core", "2");
        // 参数缓存
        if (PnApplication.tempCache != null && PnApplication.tempCache.size() > 0) {
            for (Map.Entry<String, String> entry : PnApplication.tempCache.entrySet()) {
                paramsMap.add(entry.getKey(), entry.getValue());
            }
        }

        JSONObject resultJson = new JSONObject(paramsMap);
        try {
            resultJson.put("fcmenabled", PnUtils.fcmEnabled());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return resultJson;
    }

    /**
     * 获得支持的服务，比如谷歌或者华为的支付能力等
     * @return GMS, HMS 或者""
     */
    private String getMobileService() {
        // HMS takes precedence over GMS: a Huawei device reports HMS even when supportIAP is true.
        if (HuaweiHelper.isHarmonyOS()) {
            return "HMS";
        }

        if (PnUtils.supportIAP()) {
            return "GMS";
        }

        return "";
    }

    /**
     * Carries msg and seconds to the wait page. Only run() is used: Method hands an instance to
     * JsUtils.executeMain and never calls start().
     */
    private class WaitThread extends Thread {

        String msg;
        int seconds;
        public WaitThread(String msg, int seconds) {
            this.msg = msg;
            this.seconds = seconds;
        }

        @Override
        public void run() {
            PnLog.d(TAG, "WaitThread,msg:" + msg + " seconds: " + seconds);

            String params = "";
            JSONObject paramsObj = new JSONObject();
            try {
                paramsObj.put("msg", msg);
                paramsObj.put("seconds", seconds);
                params = paramsObj.toString();
                PnLog.v(TAG, "params: " + params);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The bundle gives wait.html its url, the {"msg","seconds"} JSON as result, type wait
            // and openBilling false; without a fragment manager nothing is shown.
            Bundle bundle = new Bundle();
            bundle.putString("result", params);
            bundle.putString("url", HTML_BASE_PATH + "wait.html");
            bundle.putString("type", "wait");
            bundle.putBoolean("openBilling", false);

            if (singleFragmentManager != null) {
                singleFragmentManager.show(PnWaitFragment.class, bundle, true);
            }
        }

    }


    /**
     * Opens a URL as a new BaseFragment, with result as page data, which openPage sets and open
     * leaves null. Like WaitThread, it runs only through JsUtils.executeMain.
     */
    private class OpenUrlThread extends Thread {
        String url;
        String result;// 页面数据(pageData)
        public OpenUrlThread(String url) {
            this.url = url;
        }

        @Override
        public void run() {
            PnLog.d(TAG, "OpenUrlThread,url:" + url);
            Bundle bundle = new Bundle();
            bundle.putString("url", url);
            bundle.putString("result", result);
            if (singleFragmentManager != null) {
                PnLog.d(TAG, "OpenUrlThread, singleFragmentManager.show()");
                singleFragmentManager.show(BaseFragment.class, bundle, false);
            } else {
                // With no fragment manager, a PnMainActivity is started from the application
                // context, which requires FLAG_ACTIVITY_NEW_TASK; the bundle goes along under
                // "bundle" with type openUrl.
                PnLog.d(TAG, "OpenUrlThread, singleFragmentManager is null , start new Activity");
                Intent intent = new Intent(PnApplication.mPnApplication, PnMainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("type", "openUrl");
                intent.putExtra("bundle", bundle);
                PnApplication.mPnApplication.startActivity(intent);
            }
        }
    }

    /**
     * Builds {"promiseId","result","error"} and loads it as javascript:PnSDK.resolvePromise(...).
     * org.json's put with a null value removes the key, so a null result or error is simply
     * absent. The full script is logged only when private track logging is on.
     */
    private void callJs(String promiseId, JSONObject result, String error) {
        String params = "";
        JSONObject obj = new JSONObject();
        try {
            obj.put("promiseId", promiseId);
            obj.put("result", result);
            obj.put("error", error);

            params = obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String jsMethodName = "javascript:PnSDK.resolvePromise(" + params + ")";
        if (PnUtils.isPrivateTrackLog()) {
            PnLog.w(TAG, "callJs>> " + jsMethodName);
        } else {
            PnLog.w(TAG, "callJs>> " + promiseId +"，输出更多日志需要开启权限");
        }
        JsUtils.executeMain(new CallJsThread(mWebView, jsMethodName));
    }

    /**
     * Array form: error is always absent, and a null array drops result too, which is how empty
     * pending lookups reply. The script is always logged in full.
     */
    private void callJs(String promiseId, JSONArray result) {
        String params = "";
        JSONObject obj = new JSONObject();
        try {
            obj.put("promiseId", promiseId);
            obj.put("result", result);
            obj.put("error", null);

            params = obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsMethodName = "javascript:PnSDK.resolvePromise(" + params + ")";
        PnLog.w(TAG, "callJs>> " + jsMethodName);
        JsUtils.executeMain(new CallJsThread(mWebView, jsMethodName));
    }

    /**
     * Text forming a JSON object other than "{}" is parsed and sent as an object through callJs.
     * On a parse failure, or for other text, it is sent as a string, and empty or "null" text is
     * left out: "{\"a\":1}" arrives as {"a":1}, while "null" gives no result.
     */
    private void callJsForStr(String promiseId, String result, String error) {
        final String TAG_HEAD = "callJsForStr()>> ";
        if (PnUtils.isJSONObject(result) && !TextUtils.equals(result, "{}")) {
            //如果是JSON则转为JSONObject处理
            try {
                callJs(promiseId, new JSONObject(result), error);
                return;
            } catch (JSONException e) {
                PnLog.v(TAG, TAG_HEAD + "发生异常：");
                e.printStackTrace();
            }
        }

        String params = "";
        JSONObject paramsObj = new JSONObject();
        try {
            paramsObj.put("promiseId", promiseId);
            if (!TextUtils.isEmpty(result) && !TextUtils.equals(result, "null")) {
                paramsObj.put("result", result);
            }
            paramsObj.put("error", error);
            params = paramsObj.toString();
        } catch (JSONException e) {
            PnLog.v(TAG, TAG_HEAD + "发生异常1：");
            e.printStackTrace();
        }

        String jsMethodName = "javascript:PnSDK.resolvePromise(" + params + ")";
        PnLog.w(TAG, TAG_HEAD + jsMethodName);
        JsUtils.executeMain(new CallJsThread(mWebView, jsMethodName));
    }

    private void homePgae() {
        JsUtils.executeMain(new Runnable() {
            @Override
            public void run() {
                // Loads main.html in this WebView and hides the close button, then removes a
                // "type" extra from the activity's intent if one is present.
                mWebView.loadUrl(HTML_BASE_PATH + "main.html");
                mBaseFragment.setHiddenClose(true);
                if (mActivity != null && mActivity.getIntent() != null) {
                    String type = mActivity.getIntent().getStringExtra("type");
                    if (type != null) {
                        PnLog.d(TAG, "homePgae,清除type: " + type);
                        mActivity.getIntent().removeExtra("type");
                        return;
                    }
                    PnLog.d(TAG, "homePgae,type is null");
                }
            }
        });
    }

    private void showFloatWindow(Activity activity, String extraService) {

        // A null activity returns at once; otherwise parsing and display run on that activity's UI
        // thread. extra is JSON with visible, autoCollect and allowStretch, defaulting to false,
        // false and true, so {"visible":true,"autoCollect":true} shows the window with
        // auto-collect on, and a missing visible hides it.
        PnLog.d(TAG, String.format(Locale.CHINA, "showFloatWindow(activity, %s)", extraService));
        if (activity == null) {
            PnLog.e(TAG, "showFloatWindow>> activity is null, return!");
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (TextUtils.isEmpty(extraService)) {
                    PnLog.e(TAG, "showFloatWindow>> extraService is empty, return!");
                    return;
                }

                boolean visible = false;
                boolean autoCollect = false;
                boolean allowStretch = true;
                try {
                    JSONObject extraJson = new JSONObject(extraService);
                    if (extraJson.has("visible")) {
                        visible = extraJson.getBoolean("visible");
                    }
                    if (extraJson.has("autoCollect")) {
                        autoCollect = extraJson.getBoolean("autoCollect");
                    }
                    if (extraJson.has("allowStretch")) {
                        allowStretch = extraJson.getBoolean("allowStretch");
                    }
                } catch (JSONException e) {
                    PnLog.e(TAG, "extraService json error: ");
                    e.printStackTrace();
                }

                //显示悬浮窗
                try {
                    if (visible) {
                        // Auto-collect needs both flags true; allowStretch false turns it off even
                        // when autoCollect is true.
                        if (allowStretch && autoCollect) {
                            PnLog.d(TAG, "showFloatWindow>> allowStretch is true, " +
                                    "autoCollect is true, 3秒后自动收起");
                            PnFloatWindow.instance().builder().setAutoCollect(true);
                        } else {
                            PnLog.d(TAG, "showFloatWindow>> allowStretch is false, " +
                                    "autoCollect is false, 不自动收起");
                            PnFloatWindow.instance().builder().setAutoCollect(false);
                        }
                        PnFloatWindow.instance().getInstance().show(activity);
                    } else {
                        PnFloatWindow.instance().getInstance().hide();
                    }
                } catch (Throwable throwable) {
                    // Throwable is caught, so any failure in the float window code, errors
                    // included, is only logged.
                    PnLog.e(TAG, "showFloatWindow>> 发生异常: ");
                    throwable.printStackTrace();
                }
            }
        });
    }

}
