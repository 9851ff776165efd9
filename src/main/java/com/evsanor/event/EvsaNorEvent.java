package com.evsanor.event;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One stream of records (an index, a module and an identify type) and its identify. Each record is
 * one JSON POST of {index, module, identify_type, identify, name, properties, time} to
 * host + "/identify", "/event" or "/custom". A host without a scheme is taken as https. The identify
 * is kept in SharedPreferences, so it outlives the process. Sends run on the caller's thread.
 */
public class EvsaNorEvent {
    private static final String TAG = "EvsaNorEvent";
    private static volatile String host = null;
    // Custom events go here; without one they go to host.
    private static volatile String customEventHost = null;

    private final SharedPreferences prefs;
    private final String index;
    private final String module;
    private final String identifyType;
    private final String key;
    private String identify;

    public static void setHost(String host) {
        EvsaNorEvent.host = host;
    }

    public static void setCustomEventHost(String host) {
        customEventHost = host;
    }

    public EvsaNorEvent(Context context, String index, String module, String identifyType) {
        this.prefs = context.getSharedPreferences("com.evsanor.event", Context.MODE_PRIVATE);
        this.index = index;
        this.module = module;
        this.identifyType = identifyType;
        this.key = index + "/" + identifyType;
        this.identify = prefs.getString(key, null);
    }

    public boolean hasSavedIdentify() {
        return prefs.contains(key);
    }

    /**
     * Sends the properties again under the saved identify.
     */
    public void autoIdentify(JSONObject properties) {
        post(host, "/identify", null, properties);
    }

    public void identify(String identify, JSONObject properties) {
        this.identify = identify;
        prefs.edit().putString(key, identify).apply();
        post(host, "/identify", null, properties);
    }

    public String getIdentify() {
        return identify;
    }

    /**
     * Drops the identify, here and in the preferences, until the next identify.
     */
    public void clearIdentify() {
        identify = null;
        prefs.edit().remove(key).apply();
    }

    public void event(String name, JSONObject properties) {
        post(host, "/event", name, properties);
    }

    public void custom(String name, JSONObject properties) {
        post(null != customEventHost ? customEventHost : host, "/custom", name, properties);
    }

    private void post(String to, String path, String name, JSONObject properties) {
        if (null == to) { Log.w(TAG, "no host, record dropped: " + path); return;}
        HttpURLConnection connection = null;
        try {
            JSONObject record = new JSONObject();
            record.put("index", index);
            record.put("module", module);
            record.put("identify_type", identifyType);
            record.put("identify", identify);
            record.put("name", name);
            record.put("properties", properties);
            record.put("time", System.currentTimeMillis());
            byte[] body = record.toString().getBytes(StandardCharsets.UTF_8);

            connection = (HttpURLConnection) new URL((to.contains("://") ? to : "https://" + to) + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(body.length);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            int code = connection.getResponseCode();
            if (code / 100 != 2) { Log.w(TAG, path + " answered " + code);}
        } catch (Exception e) {
            // No retry: a record that fails to send is lost.
            Log.w(TAG, path + " failed: " + e);
        } finally {
            if (null != connection) { connection.disconnect();}
        }
    }
}
