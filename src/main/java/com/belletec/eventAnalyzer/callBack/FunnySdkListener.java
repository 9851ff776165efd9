package com.belletec.eventAnalyzer.callBack;

/**
 * Implemented by the game (Unity's AndroidJavaProxy) and set with FunnyBridge.registerNotification.
 */
public interface FunnySdkListener {
    void Post(String event, String message);
}
