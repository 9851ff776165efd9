/*
 * Keeps two static elapsed-realtime marks and sends the #app_foreground event. lastStartTime is
 * set here and by AppStartEvent, and read by AppBackgroundEvent. backgroundStartTime comes from
 * its setter and is the base for the background duration. shouldReportForeground lets callers skip
 * a foreground event after a start is recorded until a background time is set.
 */
package com.belletec.eventAnalyzer.reporter.builtin;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import com.belletec.eventAnalyzer.FunnyBridge;
import com.belletec.eventAnalyzer.reporter.event.Event;
import com.belletec.eventAnalyzer.upload.FunnyLog;
import com.belletec.eventAnalyzer.upload.JsonUtils;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class AppForegroundEvent implements Event
{
    private String startReason;
    private int backgroundDuration;

    /**
     * A value of 0 means no start has been recorded yet. The value is shared by every instance.
     */
    private static long lastStartTime;
    private static long backgroundStartTime;
	
    static public long getLastStartTime() {
        return lastStartTime;
    }

    static public void setLastStartTime(long startTime) {
        lastStartTime = startTime;
    }

    static public void reportForeground(Activity activity, WeakReference<Activity> lastCompletedActivity) {
        // Set before the event is built, so a later background duration counts from this
        // foreground entry.
        AppForegroundEvent.setLastStartTime(SystemClock.elapsedRealtime());

        AppForegroundEvent appForegroundEvent = new AppForegroundEvent();
        // The reason is taken from the last completed activity. A null reference leaves
        // startReason null, and org.json then drops #start_reason.
        if(lastCompletedActivity != null) {
            appForegroundEvent.setStartReason(JsonUtils.intentToJson(lastCompletedActivity.get()));
        }
        JSONObject jsonObject = appForegroundEvent.toJson(activity);
        FunnyBridge.getInstance().reportEvent(appForegroundEvent.getEventName(), jsonObject.toString());
    }

    static public void setBackgroundStartTime(long startTime) {
        backgroundStartTime = startTime;
    }

    static public boolean shouldReportForeground() {
        // Skip when a start time is already recorded but no background time has been set
        if(lastStartTime != 0 && backgroundStartTime == 0) {
            return false;
        }

        return true;
    }

    public JSONObject toJson(Context context) {
        JSONObject jsonObject = new JSONObject();
        long now = SystemClock.elapsedRealtime();
        // Whole seconds, truncated: 7_250 ms gives 7. If backgroundStartTime is unset (0), this is
        // the time since boot.
        backgroundDuration = (int)((now - backgroundStartTime) / 1000);
        try {
            jsonObject.put("#start_reason", startReason);
            jsonObject.put("#background_duration", backgroundDuration);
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

    public String getEventName() {
        return "#app_foreground";
    }
}
