/*
 * Exercises FunnyBridge against an IngestServer that holds the same key pair. It covers events
 * made before initialize, the start events that initialize sends, and the user id gate on user
 * mutations. It also covers batch mode with flush, lifecycle and crash reports, and the key check
 * in FunnyBridgeService.initFunnyDB. setUp gives each test a new bridge instance, a notification
 * hook that writes into posted, and reset ConfigSettings, and tearDown undoes each static the
 * tests change. Posts leave on other threads, so await polls the server while also running
 * main-looper work.
 */
package com.belletec.eventAnalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.belletec.eventAnalyzer.data.ConfigSettings;
import com.belletec.eventAnalyzer.data.IngestSignature;
import com.belletec.eventAnalyzer.reporter.EventReporter;
import com.belletec.eventAnalyzer.request.RequestListener;
import com.belletec.eventAnalyzer.request.RequestNotifier;
import com.belletec.eventAnalyzer.upload.FunnyLog;
import com.belletec.eventAnalyzer.upload.Utf8Truncator;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.server.IngestServer;

@RunWith(RobolectricTestRunner.class)
public class FunnyBridgeTest {
    private IngestServer ingest;
    private Activity activity;
    private final List<String> posted = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The crash handler that init installs ends the JVM when it has no handler to hand on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
        // The server gets the same pair that initialize receives below; the first test expects its
        // rejected count to stay 0.
        ingest = new IngestServer("key-id", "key-secret");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Replacing the static instance drops any state an earlier test left in the bridge.
        FunnyBridge.mFunnyBridge = new FunnyBridge();
        // Each notification is kept as "event message", the form the first test compares with
        // posted.get(0).
        FunnyBridge.registerNotification((event, message) -> posted.add(event + " " + message));
        ConfigSettings.reset();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(null);
        // Each static touched by a test is set back, so the next test starts from defaults.
        RequestNotifier.listener = null;
        FunnyLog.setLogLevel(1);
        ConfigSettings.reset();
        ingest.stop();
    }

    /**
     * Polls up to 200 times at 50 ms, about 10 s in all. Each round runs the due main-looper
     * tasks, so work posted to the main thread also moves on. If the condition never holds, it
     * fails with "timed out".
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void initializeSendsTheStartEventsAndTheCallsMadeBeforeInit() throws Exception {
        FunnyBridge bridge = FunnyBridge.getInstance();
        // with debug on, each post's outcome reaches the request listener
        bridge.enableDebug();
        List<String> outcomes = new CopyOnWriteArrayList<>();
        // Records one word per post outcome. A CopyOnWriteArrayList is used because the callbacks
        // arrive on other threads while await reads the list.
        RequestNotifier.listener = new RequestListener() {
            public void onRequestSuccess(long n, HttpURLConnection c, IngestSignature s) { outcomes.add("success"); }
            public void onRequestFailure(long n, HttpURLConnection c, IngestSignature s, Exception e) { outcomes.add("failure"); }
        };
        // This event is made before initialize, yet it is expected to go out once init runs,
        // stamped with the device id.
        bridge.reportEvent("level_up", "{\"level\":3}");
        bridge.reportCustom(1, 1, "{\"vip\":1}"); // a user mutation while the user id is unknown: dropped

        // initialize must return 1 here; the trailing 0 is passed as given.
        assertEquals(1, bridge.initialize(activity, "key-id", "key-secret", ingest.endPoint(), 0));
        // Five messages are expected: #device_login, #app_install, #app_start, the queued level_up
        // and one device mutation. The posted check also waits for the init notification.
        await(() -> ingest.messages.size() >= 5 && !posted.isEmpty());

        assertEquals(1, ingest.events("#device_login").size());
        assertEquals(1, ingest.events("#app_install").size());
        assertEquals(1, ingest.events("#app_start").size());
        JSONObject levelUp = ingest.events("level_up").get(0).getJSONObject("data");
        assertEquals(3, levelUp.getInt("level"));
        assertEquals(bridge.getDeviceId(activity), levelUp.getString("#device_id"));
        // Every message is scanned. None may be a user mutation, since the one made before init
        // was dropped, and exactly one device mutation, a setOnce, must appear.
        int deviceMutations = 0;
        // The loop runs over a copy, as the server may still be adding messages.
        for (JSONObject m : new ArrayList<>(ingest.messages)) {
            assertFalse("UserMutation".equals(m.getString("type")));
            if ("DeviceMutation".equals(m.getString("type"))) {
                deviceMutations++;
                assertEquals("setOnce", m.getJSONObject("data").getString("#operate"));
            }
        }
        assertEquals(1, deviceMutations);
        assertEquals(0, ingest.rejected);
        // Each of the five posts must report an outcome, and none may be a failure.
        await(() -> outcomes.size() >= 5);
        assertFalse(outcomes.contains("failure"));
        // The init-complete notification, with code 0, must be the first one posted.
        assertEquals("funnydb.init.complete {\"code\":0,\"message\":\"success\"}", posted.get(0));

        // once the user id is known, user mutations go out
        bridge.setUserId("player-7");
        await(() -> !typed("UserMutation").isEmpty());
        assertEquals("player-7", typed("UserMutation").get(0).getJSONObject("data").getString("#identify"));

        // in batch mode rows wait in the database until flush drains them
        bridge.setSDKSendType(2);
        bridge.reportEvent("stored", "{}");
        // Half a second with no "stored" row is taken to show that batch mode holds it; flush must
        // then send it.
        Thread.sleep(500);
        assertTrue(ingest.events("stored").isEmpty());
        bridge.flush();
        await(() -> !ingest.events("stored").isEmpty());
    }

    /**
     * Returns the messages whose type equals the given one, in arrival order. optString gives ""
     * for a message with no type, so such a message never matches.
     */
    private List<JSONObject> typed(String type) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject m : new ArrayList<>(ingest.messages)) {
            if (type.equals(m.optString("type"))) found.add(m);
        }
        return found;
    }

    @Test
    public void theGameGoingAwayComingBackAndCrashingIsReported() throws Exception {
        // The controller is kept so the test can move the activity through pause, stop, start and
        // resume.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        FunnyBridge.getInstance().initialize(screen.get(), "key-id", "key-secret", ingest.endPoint(), 0);
        await(() -> !ingest.events("#app_start").isEmpty());

        // Going to stopped must yield #app_background, and coming back must yield #app_foreground.
        screen.pause().stop();
        await(() -> !ingest.events("#app_background").isEmpty());
        screen.start().resume();
        await(() -> !ingest.events("#app_foreground").isEmpty());

        // the handler that init installs reports the crash, then hands it on to the one before it
        List<Throwable> handedOn = new ArrayList<>();
        // Records whatever is handed on; the CrashHandler installed next wraps this handler.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        new EventReporter.CrashHandler().install();
        // The new default handler is called directly, so no thread actually dies.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        await(() -> !ingest.events("#app_crash").isEmpty());
        // The crash reason must carry the exception's message.
        assertTrue(ingest.events("#app_crash").get(0).getJSONObject("data").getString("#app_crashed_reason").contains("boom"));
        assertEquals("boom", handedOn.get(0).getMessage());
        // a report that fails (no bridge yet) still hands the crash on
        FunnyBridge.mFunnyBridge = null;
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("early"));
        assertEquals("early", handedOn.get(1).getMessage());
        // a long trace is cut at the limit, keeping a whole character that ends there
        assertEquals("a\u00e9", new String(Utf8Truncator.truncateUtf8("a\u00e9\u00e9", 3), StandardCharsets.UTF_8));
    }

    @Test
    public void initFunnyDbNeedsAllThreeKeys() throws Exception {
        // With accessKeySecret missing, initFunnyDB must leave the bridge without a context.
        HashMap<String, String> info = new HashMap<>();
        info.put("accessKeyId", "key-id");
        info.put("endPoint", ingest.endPoint());
        new FunnyBridgeService().initFunnyDB(activity, info, 0, false);
        assertNull(FunnyBridge.getInstance().getContext());

        info.put("accessKeySecret", "key-secret");
        // With all three keys present, the same call initializes the bridge, and a reportEvent
        // made through the service reaches the server.
        new FunnyBridgeService().initFunnyDB(activity, info, 0, false);
        new FunnyBridgeService().reportEvent("from_unity", "{}", 0);
        await(() -> !ingest.events("from_unity").isEmpty());
    }
}
