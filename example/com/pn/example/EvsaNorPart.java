package com.pn.example;

import android.app.Activity;
import android.app.Application;

import com.evsanor.sdk.EvsaNor;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import standin.server.EvsaNorCollector;

/**
 * The example game's EvsaNor part: the calls a game makes, sent to the collector stand-in, and what it
 * received.
 */
public class EvsaNorPart {

    public static void run(Application app) {
        EvsaNorCollector collector = null;
        try {
            collector = new EvsaNorCollector();
            EvsaNor.setHost(collector.host());
            EvsaNor.setCustomEventHost(collector.host());
            EvsaNor.init(app, "example-app", "example-channel", null);
            Activity activity = Robolectric.buildActivity(Activity.class).get();
            EvsaNor.onResume(activity);
            EvsaNor.setUser("player-1");
            EvsaNor.setName("Ann");
            EvsaNor.setLevel(3);
            EvsaNor.setServer("s1");
            EvsaNor.onCharge("order-1", "gems_100", 100L, "USD", "google");
            EvsaNor.onEvent("open_shop", new JSONObject().put("shop", "main"));
            // EvsaNor times sessions on the wall clock and waits a real 30 s for the player's return.
            Thread.sleep(6000);
            EvsaNor.onStop(activity);
            ExampleHost.say("EvsaNor: played 6 s, now away for over 30 s...");
            collector.await(9, 45000);
            EvsaNor.clearUser();
            EvsaNor.setLevel(4); // not sent: no user after clearUser
            EvsaNor.onEvent("signed_out", null);
            for (JSONObject r : collector.await(10, 10000)) {
                ExampleHost.say("EvsaNor collector got " + r.getString("path") + " " + r.optString("name")
                        + " [" + r.getString("identify_type") + " " + r.optString("identify") + "] " + r.getJSONObject("properties"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != collector) collector.stop();
        }
    }
}
