/*
 * Wraps a crash trace in the #app_crashed_reason field of an #app_crash event and sends it through
 * FunnyBridge.
 */
package com.belletec.eventAnalyzer.reporter.builtin;

import android.content.Context;

import com.belletec.eventAnalyzer.FunnyBridge;
import com.belletec.eventAnalyzer.reporter.event.Event;
import com.belletec.eventAnalyzer.upload.FunnyLog;

import org.json.JSONException;
import org.json.JSONObject;

public class AppCrashEvent implements Event
{
    private String crashReason;

    public static void reportCrash(String stacktrace) {
        AppCrashEvent crashEvent = new AppCrashEvent();
        crashEvent.crashReason = stacktrace;

        // Needs FunnyBridge.mFunnyBridge to be set, because its context is read here. toJson
        // receives that context but does not use it.
        JSONObject jsonObject = crashEvent.toJson(FunnyBridge.mFunnyBridge.getContext());
        FunnyBridge.getInstance().reportEvent(crashEvent.getEventName(), jsonObject.toString());
    }

    public String getEventName() {
        return "#app_crash";
    }

    public JSONObject toJson(Context context) {
        JSONObject jsonObject = new JSONObject();
        try {
            // With org.json, a null crashReason removes the key, which leaves an empty object.
            jsonObject.put("#app_crashed_reason", crashReason);
        } catch (JSONException e) {
            if(FunnyLog.isDebugEnabled()) {
                FunnyLog.info(e.toString());
            }
        }

        return jsonObject;
    }
}
