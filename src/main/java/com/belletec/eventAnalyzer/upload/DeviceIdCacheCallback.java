/*
 * Wraps a device-id callback so each id it receives is hashed, saved under the "device_id"
 * preference and then passed on. An empty result is first replaced by a random UUID.
 * DeviceInfo.fetchDeviceId reads that same preference, so later calls skip the lookup.
 */
package com.belletec.eventAnalyzer.upload;

import android.text.TextUtils;

class DeviceIdCacheCallback implements DeviceInfo.DeviceIdCallback {
    final PreferenceStore preferenceStore;
    final DeviceInfo.DeviceIdCallback wrappedCallback;

    DeviceIdCacheCallback(PreferenceStore preferenceStore, DeviceInfo.DeviceIdCallback wrappedCallback) {
        this.preferenceStore = preferenceStore;
        this.wrappedCallback = wrappedCallback;
    }

    @Override
    public void onResult(String result) {
        String uniqueID = result;
        if (TextUtils.isEmpty(result)) {
            uniqueID = DeviceInfo.generateUuid();
            if (FunnyLog.isDebugEnabled()) {
                FunnyLog.info("get uniqueID internal failed, generate guid: " + uniqueID);
            }
        }
        String hashedUniqueID = DeviceIdHasher.hash(uniqueID);
        preferenceStore.putString("device_id", hashedUniqueID);
        wrappedCallback.onResult(hashedUniqueID);
    }
}
