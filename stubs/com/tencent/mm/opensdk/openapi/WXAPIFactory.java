package com.tencent.mm.opensdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

/**
 * Stand-in for the WeChat open SDK (sign-in and pay). The WeChat app is played by the host: it
 * sets whether WeChat is installed and what the user answers. sendReq answers as WeChat does: it
 * starts {@code <package>.wxapi.WXEntryActivity} with the answer in the intent's extras, and
 * handleIntent turns those extras back into a response for onResp.
 */
public class WXAPIFactory {
    /** Whether the WeChat app is on this device. */
    public static volatile boolean wxAppInstalled;
    /** The auth code of the WeChat user who signs in; with none, the user cancels. */
    public static volatile String authCode;
    /** When not ERR_OK, sign-in answers this error code instead. */
    public static volatile int authErrCode = BaseResp.ErrCode.ERR_OK;
    /** What a payment answers: unpaid (the user cancels) unless told otherwise. */
    public static volatile int payErrCode = BaseResp.ErrCode.ERR_USER_CANCEL;

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WXApi(context, appId);
    }

    private static class WXApi implements IWXAPI {
        private static final String EXTRA_TYPE = "wxapi_resp_type";
        private static final String EXTRA_ERR = "wxapi_resp_err";
        private static final String EXTRA_CODE = "wxapi_resp_code";
        private static final String EXTRA_STATE = "wxapi_resp_state";
        private static final String EXTRA_EXT = "wxapi_resp_ext";

        private final Context context;
        private final String appId;

        WXApi(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            return !TextUtils.isEmpty(appId);
        }

        @Override
        public boolean isWXAppInstalled() {
            return wxAppInstalled;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (!wxAppInstalled || TextUtils.isEmpty(appId)) {
                return false;
            }
            String pkg = context.getPackageName();
            Intent intent = new Intent()
                    .setComponent(new ComponentName(pkg, pkg + ".wxapi.WXEntryActivity"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (req instanceof SendAuth.Req) {
                int err = authErrCode;
                if (err == BaseResp.ErrCode.ERR_OK && authCode == null) {
                    err = BaseResp.ErrCode.ERR_USER_CANCEL;
                }
                intent.putExtra(EXTRA_TYPE, SendAuth.TYPE).putExtra(EXTRA_ERR, err)
                        .putExtra(EXTRA_STATE, ((SendAuth.Req) req).state);
                if (err == BaseResp.ErrCode.ERR_OK) {
                    intent.putExtra(EXTRA_CODE, authCode);
                }
            } else if (req instanceof PayReq) {
                intent.putExtra(EXTRA_TYPE, PayResp.TYPE).putExtra(EXTRA_ERR, payErrCode)
                        .putExtra(EXTRA_EXT, ((PayReq) req).extData);
            } else {
                return false;
            }
            context.startActivity(intent);
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || !intent.hasExtra(EXTRA_TYPE)) {
                return false;
            }
            BaseResp resp;
            int type = intent.getIntExtra(EXTRA_TYPE, 0);
            if (type == SendAuth.TYPE) {
                SendAuth.Resp auth = new SendAuth.Resp();
                auth.code = intent.getStringExtra(EXTRA_CODE);
                auth.state = intent.getStringExtra(EXTRA_STATE);
                resp = auth;
            } else if (type == PayResp.TYPE) {
                PayResp pay = new PayResp();
                pay.extData = intent.getStringExtra(EXTRA_EXT);
                resp = pay;
            } else {
                return false;
            }
            resp.errCode = intent.getIntExtra(EXTRA_ERR, BaseResp.ErrCode.ERR_COMM);
            handler.onResp(resp);
            return true;
        }
    }
}
