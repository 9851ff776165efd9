/*
 * Runs the SDK's tracking and push paths inside Robolectric and prints what each produced through
 * ExampleHost.say. Three tracked events are read back from the event lists of the Facebook,
 * AppsFlyer and Firebase Analytics classes. Two notifications are then scheduled as WorkManager
 * work, one is deleted, and the clock is advanced until the other's work succeeds. Finally a push
 * message goes to the SDK's messaging service, and every posted notification is listed with its
 * channel, title, text and tap target.
 */
package com.pn.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.util.Pair;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.RemoteMessage;
import com.pn.sdk.PnSDK;
import com.pn.sdk.firebase.PnFirebaseMessagingService;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The example game's tracking and push part: events to the analytics stand-ins, two local
 * notifications (one cancelled) shown when the clock reaches them, and a push message.
 */
public class TrackingPushPart {

    public static void run(ExampleGame game) throws Exception {
        Application app = game.getApplication();
        PnSDK.evtTrack(game, "tutorial_done");
        PnSDK.evtTrack(game, "tutorial_done"); // tracked once
        PnSDK.evtTrack(game, "stdlevel");      // a standard event
        synchronized (AppEventsLogger.events) {
            for (JSONObject e : AppEventsLogger.events) ExampleHost.say("Facebook app event " + e.getString("name"));
        }
        synchronized (AppsFlyerLib.events) {
            for (JSONObject e : AppsFlyerLib.events) ExampleHost.say("AppsFlyer event " + e.getString("name"));
        }
        // This loop walks a copy rather than the live list, unlike the two loops above, which hold
        // each list's lock while they iterate.
        for (Pair<String, ?> e : new ArrayList<>(FirebaseAnalytics.getInstance(app).events)) {
            ExampleHost.say("Firebase event " + e.first);
        }

        // WorkManager starts as the app's merged manifest starts it: androidx.startup's provider
        ProviderInfo info = new ProviderInfo();
        info.authority = app.getPackageName() + ".androidx-startup";
        // ContentProvider.attachInfo calls the provider's onCreate, which runs the app's startup
        // initializers, WorkManager's among them, so WorkManager.getInstance on the next line
        // finds it ready.
        new InitializationProvider().attachInfo(app, info);
        WorkManager work = WorkManager.getInstance(app);
        PnSDK.setNotification("energy", 60, "Energy", "Your energy is full", null);
        // The chest is due 120 000 ms from now, which falls inside the 130 s the looper is
        // advanced below.
        PnSDK.setNotification("chest", new Date(System.currentTimeMillis() + 120_000), "Chest", "Open your chest", null);
        PnSDK.deleteNotifications(List.of("chest"));
        // get(0) assumes each tag already has a work entry; an empty list would throw
        // IndexOutOfBoundsException here.
        ExampleHost.say("scheduled energy: " + work.getWorkInfosByTag("energy").get().get(0).getState()
                + ", chest: " + work.getWorkInfosByTag("chest").get().get(0).getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(130));
        // The worker finishes off the main thread, so this polls up to 100 times with 50 ms
        // sleeps, about 5 s, and stops early on SUCCEEDED.
        for (int i = 0; i < 100 && work.getWorkInfosByTag("energy").get().get(0).getState() != WorkInfo.State.SUCCEEDED; i++) {
            Thread.sleep(50);
            ExampleHost.idle();
        }
        ExampleHost.say("130 s later, energy: " + work.getWorkInfosByTag("energy").get().get(0).getState());

        Robolectric.setupService(PnFirebaseMessagingService.class).onMessageReceived(new RemoteMessage("example-sender", 1,
                new RemoteMessage.Notification("Raid", "The raid starts now", null)));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            ExampleHost.say("notification on " + n.getChannelId() + ": " + n.extras.getString(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getString(Notification.EXTRA_TEXT) + "; a tap opens "
                    + shadowOf(n.contentIntent).getSavedIntent().getComponent().getShortClassName());
        }
    }
}
