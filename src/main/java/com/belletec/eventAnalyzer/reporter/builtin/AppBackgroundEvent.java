/*
 * Builds and sends the #app_background event. Its #duration is the number of whole seconds since
 * AppForegroundEvent's last recorded start time.
 */
package com.belletec.eventAnalyzer.reporter.builtin;

import android.content.Context;
import android.os.SystemClock;

import com.belletec.eventAnalyzer.FunnyBridge;
import com.belletec.eventAnalyzer.reporter.event.Event;
import com.belletec.eventAnalyzer.upload.FunnyLog;

import org.json.JSONException;
import org.json.JSONObject;

public class AppBackgroundEvent implements Event
{
    private int backgroundDuration;

    public static void reportBackground() {
        AppBackgroundEvent appBackgroundEvent = new AppBackgroundEvent();

        FunnyBridge mAnalyzerBridge = FunnyBridge.mFunnyBridge;
        long now = SystemClock.elapsedRealtime();
        // Seconds are truncated: now 95_400 ms and a last start of 90_000 ms give 5. With no start
        // recorded (0), the value is the time since boot.
        appBackgroundEvent.backgroundDuration = (int)((now - AppForegroundEvent.getLastStartTime()) / 1000);
        JSONObject jsonObject = appBackgroundEvent.toJson(mAnalyzerBridge.getContext());
        mAnalyzerBridge.reportEvent(appBackgroundEvent.getEventName(), jsonObject.toString());
    }

    public String getEventName() {
        return "#app_background";
    }

    public JSONObject toJson(Context context) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("#duration", backgroundDuration);
        } catch (JSONException e) {
            if(FunnyLog.isDebugEnabled()) {
                FunnyLog.info(e.toString());
            }
        }

        return jsonObject;
    }
}
