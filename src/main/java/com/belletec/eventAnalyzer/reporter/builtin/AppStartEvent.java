/*
 * Sends the #app_start event, with the launch activity's intent as the start reason and a
 * wall-clock start time derived from an elapsed-realtime mark. It also records that mark as
 * AppForegroundEvent's last start time.
 */
package com.belletec.eventAnalyzer.reporter.builtin;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import com.belletec.eventAnalyzer.FunnyBridge;
import com.belletec.eventAnalyzer.reporter.event.Event;
import com.belletec.eventAnalyzer.upload.FunnyLog;
import com.belletec.eventAnalyzer.upload.JsonUtils;

import org.json.JSONObject;

public class AppStartEvent implements Event
{
    private String startReason;
    private long startTime;

    static public void reportStart(Activity activity, long elapsedRealtime) {
        // Record the foreground entry time, later used for the #app_background duration
        AppForegroundEvent.setLastStartTime(elapsedRealtime);

        AppStartEvent appStartEvent = new AppStartEvent();
        // A null activity leaves startReason null, so toJson omits #start_reason.
        if(activity != null) {
            appStartEvent.setStartReason(JsonUtils.intentToJson(activity));
        }
        // Convert elapsedRealtime into a wall-clock start time
        FunnyBridge analyzerBridge = FunnyBridge.getInstance();
        long current = analyzerBridge.getCurTimeInMills();
        long now = SystemClock.elapsedRealtime();
        // Example: a mark of 10_000 and now of 12_500 give a delta of 2_500, so a current time of
        // 1_000_000 ms yields a startTime of 997_500.
        long delta =  now - elapsedRealtime;
        appStartEvent.startTime = current - delta;
        JSONObject jsonObject = appStartEvent.toJson(activity);
        analyzerBridge.reportEvent(appStartEvent.getEventName(), jsonObject.toString());
    }

    public String getEventName() {
        return "#app_start";
    }

    public JSONObject toJson(Context context) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("#start_reason", startReason);
            jsonObject.put("#time", startTime);
        } catch (Throwable e) {
            if(FunnyLog.isDebugEnabled()) {
                FunnyLog.info(e.toString());
            }
        }

        return jsonObject;
    }

    public void setStartReason(String reason) {
        this.startReason = reason;
    }
}
