/*
 * Receives the OAID requested through getUniqueIdentify(4) and logs it, only when debug logging is
 * enabled.
 */
package com.belletec.eventAnalyzer;

import com.belletec.eventAnalyzer.upload.DeviceInfo;
import com.belletec.eventAnalyzer.upload.FunnyLog;

class OaidCallback implements DeviceInfo.DeviceIdCallback {

    final FunnyBridge bridge;

    OaidCallback(FunnyBridge bridge){
        this.bridge = bridge;
    }

    @Override
    public void onResult(String oaid) {
        if (FunnyLog.isDebugEnabled()) FunnyLog.info("oaid: " + oaid);
    }
}
