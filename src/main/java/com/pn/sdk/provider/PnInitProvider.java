/*
 * Runs SDK start-up work when the host process starts, since Android creates content providers
 * before the Application's onCreate. onCreate first decides whether debug logging is on. It then
 * initialises preferences and the application helper with the provider's context. Last, it
 * registers a receiver for the in-app sign-in broadcast, which records the sign-in and hands any
 * deeplink stashed before login to the main activity.
 */
package com.pn.sdk.provider;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.pn.sdk.PnSDK;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.thirdHelper.DataHelper;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnUtils;

import java.util.Map;

/**
 * PnInitProvider is a ContentProvider whose sole purpose is to do some initial work when the host
 * application's process is launched.
 */
public class PnInitProvider extends ContentProvider {
    private final String TAG = "PnSDK PnInitProvider";

    @Override
    public boolean onCreate() {
        Log.d(TAG, "PnInitProvider initialization...");
        /**
         * Start debug mode according to debug.pnlog.output.
         */
        try {
            // Only the exact value "1" turns debug logging on; a missing or other value leaves
            // PnLog.DEBUG as it is, and a read failure is logged so start-up goes on.
            final String PnLogProp = PnUtils.readProp("debug.pnlog.output");
            if (TextUtils.equals("1", PnLogProp)) {
                PnLog.DEBUG = true;
                PnLog.w(TAG, "PnSDK调试，显示log...");
            } else {
                Log.w(TAG, "PnLog:false");
            }
        } catch (Exception readPropEx) {
            Log.d(TAG, "PnLog error:");
            readPropEx.printStackTrace();
        }

        PnSP.init(getContext());
        PnApplication.initPnProvider(getContext());
        final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (TextUtils.equals(intent.getAction(), "PnSDKPassportNotification")) {
                    PnLog.d(TAG, "PnInitProvider接收到登录广播");
                    Map<String, Object> map = PnSDK.getAccountInfo();
                    // A null account map means nobody is signed in, so the sign-in is not recorded
                    // and any cached deeplink stays for a later broadcast.
                    if (map != null) {
                        DataHelper.didSignIn(getContext(), "");
                        String uriStr = PnApplication.tempCache.get("authorizeIntent");
                        if (!TextUtils.isEmpty(uriStr)) {
                            // The entry is removed before parsing so the same deeplink is acted on
                            // only once if the sign-in broadcast arrives again.
                            PnApplication.tempCache.remove("authorizeIntent");
                            PnLog.d(TAG, "登录完成，移除并解析deeplink: " + uriStr);
                            PnMainActivity.parseAction(uriStr);
                        }
                    }
                }
            }
        };
        registBroadcast(broadcastReceiver);
        return true;
    }

    private void registBroadcast(BroadcastReceiver broadcastReceiver) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("PnSDKPassportNotification");
        PnLog.d(TAG, "注册登录广播");
        // With no context the receiver is never registered and sign-in broadcasts go unhandled;
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering this action.
        if (getContext() != null) {
            getContext().registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * Returns null, as getType and insert do, while delete and update report zero rows: the
     * provider is used only for its onCreate hook.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return 0;
    }
}
