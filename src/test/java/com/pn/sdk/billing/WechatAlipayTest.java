package com.pn.sdk.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.appsflyer.AppsFlyerLib;
import com.pn.sdk.PnHost;
import com.pn.sdk.R;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.ali.AliPayHelper;
import com.pn.sdk.ali.IAliPaymentListener;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.bean.PnProduct;
import com.pn.sdk.thirdHelper.DataHelper;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.wechat.WechatHelper;
import com.pn.sdk.wrappWebview.PnWebView;
import com.pn.sdk.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/** The cn region's payment page: the player picks WeChat Pay or Alipay, whose apps answer. */
@RunWith(RobolectricTestRunner.class)
public class WechatAlipayTest {
    private final PayTask.PayFlow cancels = PayTask.payFlow;

    @Before
    public void setUp() throws Exception {
        Shop.open();
        PnApplication.configJSONObject.put("region", "cn");
        PnApplication.tempCache.put("config", PnApplication.configJSONObject.toString());
        WechatHelper.regToWx(PnApplication.mPnApplication); // as the SDK's init does with wx_appid set
        WXAPIFactory.wxAppInstalled = true;
        WXAPIFactory.payErrCode = BaseResp.ErrCode.ERR_USER_CANCEL;
    }

    @After
    public void tearDown() {
        PayTask.payFlow = cancels;
        WXAPIFactory.wxAppInstalled = false;
        WXAPIFactory.payErrCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        Shop.close();
    }

    @Test
    public void wechatPayAnswersTheOrdersListener() throws Exception {
        assertEquals("微信支付取消", payWithWechat());

        WXAPIFactory.payErrCode = BaseResp.ErrCode.ERR_OK; // test code alone makes WeChat pay
        PnUtils.lastClick = 0; // three seconds later
        assertEquals("微信支付成功", payWithWechat());
    }

    @Test
    public void anAlipayOrderEndsInItsNotification() throws Exception {
        Intent unpaid = payWithAlipay();
        assertEquals("order-1", unpaid.getStringExtra("orderid"));
        assertEquals("", unpaid.getStringExtra("productid"));

        Shop.server.prices.put("gem1", "6.00");
        PayTask.payFlow = orderInfo -> Map.of("resultStatus", "9000", "result", "{}", "memo", ""); // test code alone pays
        PnUtils.lastClick = 0; // three seconds later
        shadowOf(PnApplication.mPnApplication).clearBroadcastIntents();
        Field appsFlyer = DataHelper.class.getDeclaredField("hasAppflyer"); // as init does with an AppsFlyer key
        appsFlyer.setAccessible(true);
        appsFlyer.set(null, true);
        Intent paid = payWithAlipay();
        assertEquals("gem1", paid.getStringExtra("productid"));
        assertEquals("nonce-1", paid.getStringExtra("nonce"));
        assertEquals("order-2", paid.getStringExtra("orderid"));
        assertEquals("order-2", paid.getStringExtra("transactionid"));
        // the trackers hear the purchase in yuan
        JSONObject purchase = AppsFlyerLib.events.get(AppsFlyerLib.events.size() - 1).getJSONObject("values");
        assertEquals("CNY", purchase.getString("af_currency"));
        assertEquals(6.0, purchase.getDouble("af_revenue"), 0.001);
        // a subject holding "=", or no amount at all (reported to no tracker), still ends in the paid notification
        int reported = AppsFlyerLib.events.size();
        assertEquals(6.0, alipayPaid("biz_content={\"subject\":\"gems=60\",\"total_amount\":\"6.00\"}").getDouble("af_revenue"), 0.001);
        alipayPaid("out_trade_no=order-9");
        assertEquals(reported + 1, AppsFlyerLib.events.size());
        appsFlyer.set(null, false);
    }

    /** Alipay pays the order info as the helper gets it from the page; the purchase reported. */
    private static JSONObject alipayPaid(String orderInfo) throws Exception {
        shadowOf(PnApplication.mPnApplication).clearBroadcastIntents();
        AliPayHelper.aliPay(Robolectric.buildActivity(Activity.class).setup().get(), URLEncoder.encode(orderInfo, "UTF-8"),
                new PnProduct("gem1", "order-9", "nonce-9", new IAliPaymentListener() {
                    public void onPaymentSuccess() { }
                    public void onCancel() { }
                }));
        for (int i = 0; i < 100 && Shop.broadcasts("PnSDKPaymentNotification").isEmpty(); i++) {
            Thread.sleep(20);
            PnHost.idle();
        }
        assertEquals("order-9", Shop.broadcasts("PnSDKPaymentNotification").get(0).getStringExtra("orderid"));
        return AppsFlyerLib.events.get(AppsFlyerLib.events.size() - 1).getJSONObject("values");
    }

    /** Pays with Alipay on the payment page; the one PnSDKPaymentNotification that follows. */
    private static Intent payWithAlipay() throws Exception {
        PnMainActivity activity = Shop.pay("gem1");
        tap(Shop.page(activity), "alipay");
        assertTrue(activity.isFinishing());
        List<Intent> sent = Shop.broadcasts("PnSDKPaymentNotification");
        for (int i = 0; i < 100 && sent.isEmpty(); i++) { // Alipay answers from its own thread
            Thread.sleep(20);
            PnHost.idle();
            sent = Shop.broadcasts("PnSDKPaymentNotification");
        }
        assertEquals(1, sent.size());
        return sent.get(0);
    }

    @Test
    public void withoutWechatThePageEndsInTheFailedNotification() throws Exception {
        WXAPIFactory.wxAppInstalled = false;
        PnMainActivity activity = Shop.pay("gem1");
        assertEquals("REQUEST_NATIVE", tap(Shop.page(activity), "weixin").getString("error"));
        List<Intent> sent = Shop.broadcasts("PnSDKPaymentNotification");
        assertEquals(1, sent.size());
        assertEquals("", sent.get(0).getStringExtra("productid"));
        assertTrue(activity.isFinishing());
    }

    /** Pays with WeChat on the payment page; returns what the order's listener showed the player. */
    private static String payWithWechat() throws Exception {
        PnMainActivity activity = Shop.pay("gem1");
        tap(Shop.page(activity), "weixin");
        assertTrue(activity.isFinishing());
        // WeChat answers through the game's entry activity
        Intent answer = shadowOf(PnApplication.mPnApplication).getNextStartedActivity();
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
        assertTrue(entry.isFinishing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message_toast)).getText().toString();
    }

    /**
     * payment.html's part in the cn region: the player taps a provider, the order, then pay; the
     * app answers the game, or native code answers the page that it can't pay. Returns that answer.
     */
    private static JSONObject tap(PnWebView page, String provider) throws Exception {
        JSONObject data = (JSONObject) Shop.call(page, "pageData", new JSONObject());
        JSONObject params = (JSONObject) Shop.call(page, "params", new JSONObject());
        assertEquals("cn", new JSONObject(params.getString("config")).getString("region"));
        JSONObject order = Shop.post("/order", new JSONObject().put("productid", data.getString("productid"))
                .put("srvid", data.getString("srvid")).put("nonce", data.getString("nonce")).put("provider", provider));
        JSONObject answer = PnHost.play(page, new JSONObject().put("method", "pay").put("promiseId", "p-pay")
                .put("productid", data.getString("productid")).put("data", new JSONObject().put("provider", provider)
                        .put("orderid", order.getString("orderid")).put("info", order.getString("info"))
                        .put("nonce", data.getString("nonce")).toString()).toString());
        if (answer != null) Shop.fail(page); // native code could not pay: the page's failure path
        return answer;
    }
}
