package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;

import java.util.UUID;

/**
 * Stand-in for Aliyun push. register answers onSuccess with the device id that the push server
 * assigns: the one the host sets, else one made once per install and kept in the app's
 * preferences. It fails before init or without an app key and secret.
 */
public class PushServiceFactory {
    /** The device id the push server assigns; with none, one is made per install. */
    public static volatile String assignedDeviceId;

    private static volatile PushInitConfig config;
    private static final PushService SERVICE = new PushService();

    public static void init(PushInitConfig pushInitConfig) {
        config = pushInitConfig;
    }

    public static CloudPushService getCloudPushService() {
        return SERVICE;
    }

    private static class PushService implements CloudPushService {
        private volatile String deviceId;
        private volatile int smallIcon;

        @Override
        public void register(Context context, CommonCallback callback) {
            PushInitConfig c = config;
            if (c == null) {
                callback.onFailed("NOT_INIT", "PushServiceFactory.init not called");
                return;
            }
            if (TextUtils.isEmpty(c.appKey) || TextUtils.isEmpty(c.appSecret)) {
                callback.onFailed("BAD_APP_KEY", "appKey or appSecret is empty");
                return;
            }
            String id = assignedDeviceId;
            if (id == null) {
                SharedPreferences sp = context.getSharedPreferences("alipush_device", Context.MODE_PRIVATE);
                id = sp.getString("deviceId", null);
                if (id == null) {
                    id = UUID.randomUUID().toString().replace("-", "");
                    sp.edit().putString("deviceId", id).apply();
                }
            }
            deviceId = id;
            callback.onSuccess(id);
        }

        @Override
        public String getDeviceId() {
            return deviceId;
        }

        @Override
        public void setNotificationSmallIcon(int iconId) {
            smallIcon = iconId;
        }
    }
}
