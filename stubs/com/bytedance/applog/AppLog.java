package com.bytedance.applog;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ByteDance AppLog SDK (analytics/attribution service). It keeps what the code
 * hands it for the host to read: the init config, the user unique id, the resumed activity, and
 * each event in {@link #events} as {"event", "params", "user_unique_id"}; nothing is sent. With
 * logging enabled in the config, each event also goes to the config's logger.
 */
public class AppLog {
    private static final AppLog INSTANCE = new AppLog();

    public static final List<JSONObject> events = new ArrayList<>();
    public static volatile InitConfig config;
    public static volatile boolean encryptAndCompress;
    public static volatile String userUniqueId;
    public static volatile Activity resumedActivity;

    private AppLog() {
    }

    public static AppLog getInstance() {
        return INSTANCE;
    }

    public static void init(Context context, InitConfig initConfig, Activity activity) {
        config = initConfig;
    }

    public static void setEncryptAndCompress(boolean enable) {
        encryptAndCompress = enable;
    }

    public static void setUserUniqueID(String id) {
        userUniqueId = id;
    }

    public static void onResume(Activity activity) {
        resumedActivity = activity;
    }

    public static void onPause(Activity activity) {
        if (resumedActivity == activity) {
            resumedActivity = null;
        }
    }

    public static void onEventV3(String event, JSONObject params) {
        JSONObject record = new JSONObject();
        try {
            record.put("event", event);
            record.put("params", params == null ? new JSONObject() : new JSONObject(params.toString()));
            record.put("user_unique_id", userUniqueId);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        synchronized (events) {
            events.add(record);
        }
        InitConfig c = config;
        if (c != null && c.logEnable && c.logger != null) {
            c.logger.log("onEventV3 " + record, null);
        }
    }
}
