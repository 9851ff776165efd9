package com.alibaba.sdk.android.push;

import android.content.Context;

/** Stand-in for Aliyun push: the device's push channel (see PushServiceFactory). */
public interface CloudPushService {
    void register(Context context, CommonCallback callback);

    String getDeviceId();

    void setNotificationSmallIcon(int iconId);
}
