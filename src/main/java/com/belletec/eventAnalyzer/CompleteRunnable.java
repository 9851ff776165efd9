/*
 * Runnable that the main-thread handler runs to forward an init-result JSON message to the static
 * listener under the name "funnydb.init.complete".
 */
package com.belletec.eventAnalyzer;

import org.json.JSONObject;

class CompleteRunnable implements Runnable {

    final JSONObject message;

    CompleteRunnable(JSONObject message) {
        this.message = message;
    }

    @Override
    public void run() {
        FunnyBridge.sFunnySdkListener.Post("funnydb.init.complete",message.toString());
    }
}
