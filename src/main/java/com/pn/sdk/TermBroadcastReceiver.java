/*
 * Resumes SDK setup that waited for the terms to be agreed. getInstance hands out one shared
 * receiver and records the calling activity, and registBroadcast registers it with the application
 * for PnSDKTermNotification. On an agreed notice it unregisters and drops the shared instance. It
 * then runs third-party init, the CN variant when PnUtils.isCN(), and Api.init once that
 * completes. The registered flag, instance and mActivity are read and changed under the class
 * lock.
 */
package com.pn.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.pn.sdk.api.Api;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.thirdHelper.DataHelper;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnUtils;

/**
 * 条款同意后继续初始化
 * SDK 打开条款页时跳过了三方初始化和 Api.init；收到 PnSDKTermNotification 且已同意条款后补做一次，然后注销。
 */
public class TermBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "PnSDK TermBroadcastReceiver";
    private static final String ACTION_TERM = "PnSDKTermNotification";

    private static TermBroadcastReceiver instance;

    /** 调用 initWithAppID/startWithAppID 的游戏页面 */
    private Activity mActivity;
    /**
     * Set on registration and cleared on unregistering; it stops double registration and makes a
     * late, repeated notice do nothing.
     */
    private boolean registered = false;

    public static synchronized TermBroadcastReceiver getInstance(Activity activity) {
        if (instance == null) {
            instance = new TermBroadcastReceiver();
        }
        // The latest start call's activity resumes the init.
        instance.mActivity = activity;
        return instance;
    }

    /**
     * Registers once; later calls while it waits do nothing.
     */
    public void registBroadcast() {
        synchronized (TermBroadcastReceiver.class) {
            if (registered) {
                PnLog.d(TAG, "条款广播已注册");
                return;
            }
            PnLog.d(TAG, "注册条款广播");
            // RECEIVER_NOT_EXPORTED keeps other apps from sending this action to the receiver.
            PnApplication.mPnApplication.registerReceiver(this, new IntentFilter(ACTION_TERM), Context.RECEIVER_NOT_EXPORTED);
            registered = true;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!TextUtils.equals(intent.getAction(), ACTION_TERM)) {
            return;
        }
        final Activity activity;
        synchronized (TermBroadcastReceiver.class) {
            // Not agreed: keep waiting for the next notice.
            if (!registered || !PnUtils.termAgreed()) {
                PnLog.d(TAG, "条款未同意，继续等待");
                return;
            }
            // Unregistering and clearing the shared instance before any init runs means a second
            // notice cannot start init again, and a later getInstance builds a fresh receiver.
            PnApplication.mPnApplication.unregisterReceiver(this);
            registered = false;
            instance = null;
            // The activity is copied while the lock is held, because getInstance rewrites
            // mActivity.
            activity = mActivity;
        }
        PnLog.d(TAG, "条款已同意，继续初始化");

        DataHelper.IThirdInitListener listener = new DataHelper.IThirdInitListener() {
            @Override
            public void onComplete() {
                PnLog.d(TAG, "三方初始化完成，执行Api.init()");
                // Api.init is posted to the activity's UI thread, whatever thread calls
                // onComplete.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Api.getInstance().init(activity);
                    }
                });
            }
        };
        if (PnUtils.isCN()) {
            DataHelper.initThirdForCN(activity, listener);
        } else {
            DataHelper.initThird(activity, listener);
        }
    }
}
