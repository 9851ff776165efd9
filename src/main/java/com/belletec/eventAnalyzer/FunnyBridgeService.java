/*
 * Thin entry point over the FunnyBridge singleton: initFunnyDB enables debug logging on request
 * and initializes only when the info map has accessKeyId, accessKeySecret and endPoint, otherwise
 * doing nothing. reportEvent forwards with the given channel code.
 */
package com.belletec.eventAnalyzer;

import android.app.Activity;

import java.util.HashMap;

/// 接口说明
/// initFunnyDB(): 初始化 FunnyDB 环境
/// reportEvent(): 上报事件到 Ingest 服务
public class FunnyBridgeService {

    /// 环境初始化
    public void initFunnyDB(final Activity activity, final HashMap<String, String> info, final int eServerType, boolean enableDebug) {
        if (info.containsKey("accessKeyId") && info.containsKey("accessKeySecret") && info.containsKey("endPoint")) {
            if(enableDebug)
            {
                FunnyBridge.getInstance().enableDebug();
            }
            FunnyBridge.getInstance().initialize(activity, info, eServerType);
        }
    }

    /// 上报事件
    public void reportEvent(final String eventName, final String customProperty, final int eServerType) {
        FunnyBridge.getInstance().reportEvent(eventName, customProperty, eServerType);
    }

}
