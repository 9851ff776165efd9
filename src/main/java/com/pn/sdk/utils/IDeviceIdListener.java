package com.pn.sdk.utils;

/**
 * PnUtils.initDeviceId 的结果，只回调一次，线程不定；id 可能为空
 */
public interface IDeviceIdListener {
    void onDeviceId(String deviceId);
}
