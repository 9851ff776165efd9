/*
 * Checks where game events go: PnSDK tracking calls and the page bridge's event method reach
 * AppEventsLogger, AppsFlyerLib and FirebaseAnalytics, and in the cn region AppLog, each of which
 * keeps what it got in a list the tests read. setUp starts the host, points the SDK at a local
 * GameServer and an EvsaNorCollector, and clears static state so each test starts like a fresh
 * install; tearDown stops both servers. Pages opened by trackAccount and trackTransaction are
 * found through PageRecorder, and play() reads their data and posts it to the server.
 */
package com.pn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.util.Pair;
import android.webkit.WebView;

import com.appsflyer.AppsFlyerLib;
import com.bytedance.applog.AppLog;
import com.evsanor.sdk.EvsaNor;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.thirdHelper.PnEventHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.server.EvsaNorCollector;
import standin.server.GameServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoadedPages.class)
public class TrackingTest {
    private Application app;
    private TestGame game;
    private GameServer server;
    /**
     * Receives the records EvsaNor sends; its host goes into the config before the game activity
     * starts.
     */
    private EvsaNorCollector collector;

    @Before
    public void setUp() throws Exception {
        PageRecorder.clear();
        app = PnHost.start();
        server = new GameServer();
        PnHost.pointAt(server);
        collector = new EvsaNorCollector();
        PnApplication.configJSONObject.put("evsanor_host", collector.host());
        // a fresh install: no event tracked yet, EvsaNor not started, the stand-ins empty
        clearStatic(PnEventHelper.class, "instance");
        clearStatic(EvsaNor.class, "appId");
        AppEventsLogger.events.clear();
        AppsFlyerLib.events.clear();
        AppLog.events.clear();
        FirebaseAnalytics.getInstance(app).events.clear();
        game = Robolectric.buildActivity(TestGame.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        collector.stop();
    }

    /**
     * Static fields take a null target in Field.set; setAccessible is needed because the fields
     * are not public.
     */
    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Collects each event's key field in order; optString yields "" for an event without it.
     */
    private static List<String> names(List<JSONObject> events, String key) {
        List<String> names = new ArrayList<>();
        synchronized (events) {
            for (JSONObject e : events) names.add(e.optString(key));
        }
        return names;
    }

    private List<String> firebase() {
        List<String> names = new ArrayList<>();
        // Reads a copy of the recorded (name, Bundle) pairs and keeps only the event names.
        for (Pair<String, android.os.Bundle> e : new ArrayList<>(FirebaseAnalytics.getInstance(app).events)) names.add(e.first);
        return names;
    }

    /**
     * Returns the first event whose key equals name, or null; callers chain calls on the result,
     * so a missing event fails the test.
     */
    private static JSONObject find(List<JSONObject> events, String key, String name) {
        for (JSONObject e : new ArrayList<>(events)) if (name.equals(e.optString(key))) return e;
        return null;
    }

    @Test
    public void gameEventsSignInAndLevelReachTheStandInsAndEvsaNor() throws Exception {
        WebView init = PageRecorder.start(game);
        PnSDK.evtTrack(game, "tutorial_done");
        // The first call with a new name also sends fb_mobile_achievement_unlocked to Facebook,
        // ahead of the name itself.
        assertEquals(List.of("fb_mobile_achievement_unlocked", "tutorial_done"), names(AppEventsLogger.events, "name"));
        assertEquals(List.of("tutorial_done"), names(AppsFlyerLib.events, "name"));
        assertEquals(List.of("tutorial_done"), firebase());

        // the page's own event call goes the same way
        PnHost.play(init, "{\"method\":\"event\",\"event\":\"shop_open\"}");
        assertTrue(names(AppsFlyerLib.events, "name").contains("shop_open"));

        String jwt = PageRecorder.signIn(init, server, "google", "g-1");
        assertEquals(jwt, PnSDK.getAccountInfo().get("jwt"));
        assertEquals(1, Collections.frequency(names(AppEventsLogger.events, "name"), "fb_mobile_complete_registration"));
        // once from the page's trackSignIn, once from the sign-in notice
        assertEquals(2, Collections.frequency(names(AppsFlyerLib.events, "name"), "af_complete_registration"));
        // The customer user ID is the provider's token, g-1, not the issued uid.
        assertEquals("g-1", AppsFlyerLib.getInstance().customerUserId);
        assertTrue(firebase().contains("login"));

        Map<String, Object> extra = new HashMap<>();
        extra.put("level", 7);
        // The level in extra is turned into each tracker's level event: an int on AppsFlyer, a
        // double value on Facebook and level_up on Firebase.
        PnSDK.userCenter(game, "s1", "Ann", "1.0", extra);
        assertEquals(7, find(AppsFlyerLib.events, "name", "af_level_achieved").getJSONObject("values").getInt("af_level"));
        assertEquals(7.0, find(AppEventsLogger.events, "name", "fb_mobile_level_achieved").getDouble("value"), 0);
        assertTrue(firebase().contains("level_up"));

        // EvsaNor: the account (its identifier) with its uid as name, then its level and server
        String uid = PnSDK.getAccountInfo().get("uid").toString();
        // EvsaNor records arrive asynchronously, so the test waits for the collector to receive
        // them before searching.
        List<JSONObject> records = collector.await(9, 10000);
        assertEquals("g-1", find(records, "name", "name").getString("identify"));
        assertEquals(uid, find(records, "name", "name").getJSONObject("properties").getString("name"));
        assertEquals(7, find(records, "name", "level").getJSONObject("properties").getInt("level"));
        assertEquals("s1", find(records, "name", "server").getJSONObject("properties").getString("server"));
    }

    /** A tracking page's part: its data from native code, posted to the game server. */
    private JSONObject play(WebView page, String path) throws Exception {
        // Reads the data the native side gave the page, under promise id p1.
        JSONObject data = PnHost.play(page, "{\"method\":\"pageData\",\"promiseId\":\"p1\"}").getJSONObject("result");
        PnHost.post(server, path, data);
        return data;
    }

    @Test
    public void trackAccountAndTrackTransactionOpenTheirPagesWithTheirData() throws Exception {
        WebView init = PageRecorder.start(game);
        PageRecorder.signIn(init, server, "google", "g-1");

        Map<String, Object> data = new HashMap<>();
        data.put("server", "s1");
        // trackAccount takes no activity; its page is found through PageRecorder like the others.
        PnSDK.trackAccount("acc-1", data);
        // each page hands its data to the game server
        JSONObject account = play(PageRecorder.last("track_account.html"), "/track_account");
        assertEquals("acc-1", account.getString("openid"));
        assertEquals("s1", account.getString("server"));

        PnSDK.trackTransaction(game, "gems_100", "t-1", 4.99f, "USD");
        JSONObject paid = play(PageRecorder.last("track_transaction.html"), "/track_transaction");
        assertEquals("t-1", paid.getString("orderid"));
        assertEquals("gems_100", paid.getString("product"));
        assertEquals("USD", paid.getString("currency"));
        assertEquals(4.99, paid.getDouble("price"), 0.001);
        // The server received both pages' posts in the order the calls were made.
        assertEquals(List.of("/track_account", "/track_transaction"), names(server.tracked, "path"));
        JSONObject purchase = find(AppsFlyerLib.events, "name", "af_purchase").getJSONObject("values");
        assertEquals("gems_100", purchase.getString("af_content_id"));
        assertEquals("google", purchase.getString("af_content_type"));
        JSONObject fbPurchase = find(AppEventsLogger.events, "name", "fb_mobile_purchase");
        assertEquals("USD", fbPurchase.getJSONObject("params").getString("fb_currency"));
    }

    @Test
    public void signedOutTrackTransactionDoesNothing() {
        PageRecorder.start(game);
        PnSDK.trackTransaction(game, "gems_100", "t-1", 4.99f, "USD");
        // Idling runs any posted work first, so the absence checks below are not passed just by
        // timing.
        PnHost.idle();
        assertNull(PageRecorder.last("track_transaction.html"));
        assertFalse(names(AppsFlyerLib.events, "name").contains("af_purchase"));
        assertFalse(names(AppEventsLogger.events, "name").contains("fb_mobile_purchase"));
    }

    @Test
    public void aNameIsTrackedOnceEvenAfterARestartButDupNamesEveryTime() throws Exception {
        PageRecorder.start(game);
        PnSDK.evtTrack(game, "tutorial_done");
        PnSDK.evtTrack(game, "tutorial_done");
        PnSDK.evtTrack(game, "dup_shop_open");
        PnSDK.evtTrack(game, "dup_shop_open");
        clearStatic(PnEventHelper.class, "instance"); // the next run reads what was kept
        PnSDK.evtTrack(game, "tutorial_done");
        assertEquals(List.of("tutorial_done", "dup_shop_open", "dup_shop_open"), names(AppsFlyerLib.events, "name"));
    }

    @Test
    public void stdNamesGoOutAsTheStandardEvents() throws Exception {
        // the CN start, where ByteDance runs: it takes the std name as it is
        PnApplication.configJSONObject.put("region", "cn");
        // The phone-state permission and termAgreed let initWithAppID finish the cn start, which
        // brings in ByteDance's AppLog.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Map<String, Object> options = new HashMap<>();
        options.put("termAgreed", true);
        PnSDK.initWithAppID(game, "app1", "key1", "google", "zh", options);
        PnHost.idle();
        PnSDK.evtTrack(game, "stdlevel");
        // The std name maps to add-to-cart events on Facebook and AppsFlyer, while AppLog gets
        // stdlevel unchanged.
        assertEquals(List.of("fb_mobile_add_to_cart"), names(AppEventsLogger.events, "name"));
        assertEquals(List.of("af_add_to_cart"), names(AppsFlyerLib.events, "name"));
        assertEquals(List.of("stdlevel"), names(AppLog.events, "event"));
    }
}
