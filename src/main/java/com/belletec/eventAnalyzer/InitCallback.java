/*
 * Device-id callback that finishes SDK setup. It always stores the id. On the first result it
 * opens the event database, prunes expired rows, fills base info, builds the senders and lifecycle
 * tracking, and marks the bridge initialized. It then reports device login, the device mutation,
 * install/start and queued calls, in that order.
 */
package com.belletec.eventAnalyzer;

import com.belletec.eventAnalyzer.database.EventDataManager;
import com.belletec.eventAnalyzer.report.BatchSendRunnable;
import com.belletec.eventAnalyzer.report.EventReporter;
import com.belletec.eventAnalyzer.timing.NetworkMonitor;
import com.belletec.eventAnalyzer.upload.ChannelType;
import com.belletec.eventAnalyzer.upload.DeviceInfo;
import com.belletec.eventAnalyzer.upload.FunnyLog;

class InitCallback implements DeviceInfo.DeviceIdCallback {

    final FunnyBridge bridge;
    final long startTime;
    final int channelType;

    InitCallback(FunnyBridge bridge, long startTime, int channelType) {
        this.bridge = bridge;
        this.startTime = startTime;
        this.channelType = channelType;
    }

    @Override
    public void onResult(String deviceId) {
        // Stored before the isInit check, so a later result still updates mDeviceId, but base info
        // is not rebuilt.
        bridge.mDeviceId = deviceId;

        if (bridge.isInit) return;

        EventDataManager.getInstance().init(bridge.mContext);
        bridge.updateDBDataWithSQL();

        bridge.baseInfoInit();

        bridge.mSendRunnable = new BatchSendRunnable(bridge.getCalibratedTime(), bridge.signatures);
        bridge.mSendMessageWorker = new EventReporter(bridge.getCalibratedTime(), bridge.mSendRunnable, bridge.signatures);
        bridge.mReceiverMsg = new NetworkMonitor(bridge.mContext);
        bridge.registerLifecycle();

        FunnyLog.info("doInitBase success");
        // Set only after the reporter and monitor exist, because the reports below and the
        // replayed queue use them directly instead of queuing.
        bridge.isInit = true;

        // 1. 上报设备登录事件
        bridge.reportDeviceLogin();

        // 2. 初始化成功，需要上报设备 ID 的设备 Mutation 信息（即使属性没有变化也需要发送）
        bridge.reportCustom(2, 3, null);

        // 3. 上报安装或者启动事件信息
        com.belletec.eventAnalyzer.reporter.EventReporter.getInstance().reportInstallAndStart(bridge.mContext, startTime);

        // 4. 完成初始化之后，报告之前缓存的事件及 Mutation
        bridge.reportCacheEvents();

        // Only the project channel notifies the listener of success.
        if (channelType == ChannelType.CHANNEL_TYPE_PRJ.channelCode) {
            FunnyBridge.postMsgToUnity(0, "success");
        }
    }
}
