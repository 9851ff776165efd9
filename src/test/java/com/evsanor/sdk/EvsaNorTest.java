/*
 * Checks what EvsaNor sends to an EvsaNorCollector: the device identify made at init and its reuse
 * on a later run. It also checks that user events are gated by setUser and clearUser, that custom
 * events go to their own host, that bad hosts are refused, and that a play_game session is
 * reported. setUp points EvsaNor at a fresh collector, fixes the ids that the ad id and OAID
 * lookups return, and runs init. Tests read records in arrival order through collector.await and
 * compare "path name identify" summaries.
 */
package com.evsanor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.server.EvsaNorCollector;

@RunWith(RobolectricTestRunner.class)
public class EvsaNorTest {
    /**
     * Ten seconds, the default limit for each await on the collector.
     */
    private static final long WAIT = 10000;
    private EvsaNorCollector collector;

    @Before
    public void setUp() throws Exception {
        collector = new EvsaNorCollector();
        // Set before init, so the identify sent at init reaches this test's collector.
        EvsaNor.setHost(collector.host());
        // These static values are what the ad id and OAID lookups return; the first test finds
        // them as device_id2 and device_id4.
        AdvertisingIdClient.deviceAdId = "gaid-1";
        MdidSdkHelper.deviceOaid = "oaid-1";
        EvsaNor.setOAIDCert("cert");
        init();
    }

    @After
    public void tearDown() {
        collector.stop();
    }

    /** EvsaNor keeps its app id for the JVM's life and ignores a second init: clear it to start afresh. */
    private static void init() throws Exception {
        // appId is private and static, so reflection sets it to null to make the next init act as
        // a first one.
        Field appId = EvsaNor.class.getDeclaredField("appId");
        appId.setAccessible(true);
        appId.set(null, null);
        EvsaNor.init(RuntimeEnvironment.getApplication(), "app1", "ch1", null);
    }

    /** "path name identify" of each record. */
    private static List<String> summary(List<JSONObject> records) {
        List<String> lines = new ArrayList<>();
        // optString gives "" for a missing field, which is why identify records summarise with two
        // spaces: they carry no name.
        for (JSONObject r : records) lines.add(r.optString("path") + " " + r.optString("name") + " " + r.optString("identify"));
        return lines;
    }

    @Test
    public void initSendsDeviceIdentifyAndARestartReusesIt() throws Exception {
        // Record 0 is the identify sent by setUp's init.
        JSONObject identify = collector.await(1, WAIT).get(0);
        assertEquals("/identify", identify.getString("path"));
        assertEquals("game_analysis-app1", identify.getString("index"));
        assertEquals("GameAnalysis", identify.getString("module"));
        assertEquals("game_mobile", identify.getString("identify_type"));
        JSONObject p = identify.getJSONObject("properties");
        assertEquals("ch1", p.getString("channel"));
        assertEquals("gaid-1", p.getString("device_id2"));
        assertEquals("oaid-1", p.getString("device_id4"));
        assertTrue(p.getInt("width") >= p.getInt("height"));
        assertTrue(p.getString("system_version").startsWith("Android "));
        assertFalse(p.getString("install_uuid").isEmpty());
        // Kept so the test can compare it with what the second run sends.
        String mobileId = identify.getString("identify");

        // The next run, with another ad id, keeps the saved identify, and setUser links to it.
        AdvertisingIdClient.deviceAdId = "gaid-2";
        init();
        EvsaNor.setUser("u1");
        List<JSONObject> records = collector.await(4, WAIT);
        // The expected records are setUp's identify, then the second init's identify with the same
        // id despite the new ad id. After those come the identify for u1 and a user event that
        // still carries the device's id.
        assertEquals(List.of("/identify  " + mobileId, "/identify  " + mobileId, "/identify  u1", "/event user " + mobileId),
                summary(records));
        // The user identify links back to the device through mobile_identify.
        assertEquals(mobileId, records.get(2).getJSONObject("properties").getString("mobile_identify"));
    }

    @Test
    public void userEventsArriveAfterSetUser() throws Exception {
        EvsaNor.setUser("u1");
        EvsaNor.setName("Ann");
        EvsaNor.setLevel(7);
        EvsaNor.setServer("s1");
        EvsaNor.onCharge("o1", "gems", 2L, "USD", "applovin");
        // Seven records are expected. The device identify, the u1 identify and the user event take
        // indexes 0 to 2, so sublist 3 to 7 holds the four calls in order.
        List<JSONObject> records = collector.await(7, WAIT);
        assertEquals(List.of("/event name u1", "/event level u1", "/event server u1", "/event charge u1"),
                summary(records).subList(3, 7));
        // The charge goes out under game_user, not the device's game_mobile.
        assertEquals("game_user", records.get(6).getString("identify_type"));
        assertEquals("Ann", records.get(3).getJSONObject("properties").getString("name"));
        assertEquals(7, records.get(4).getJSONObject("properties").getInt("level"));
        assertEquals("s1", records.get(5).getJSONObject("properties").getString("server"));
        JSONObject charge = records.get(6).getJSONObject("properties");
        assertEquals("o1", charge.getString("order_id"));
        assertEquals(2L, charge.getLong("amount"));
        assertEquals("USD", charge.getString("currency_type"));
    }

    @Test
    public void userEventsWaitForSetUserAndStopAtClearUser() throws Exception {
        EvsaNor.setName("early");
        EvsaNor.setUser("u1");
        EvsaNor.setLevel(1);
        EvsaNor.clearUser();
        EvsaNor.setServer("late");
        EvsaNor.onCharge("o1", "gems", 2L, "USD", "applovin");
        EvsaNor.setUser("u2");
        EvsaNor.setLevel(2);
        // The name before setUser, and the server and charge between clearUser and the next
        // setUser, send nothing. Of the seven records, indexes 1, 3, 4 and 6 are checked, and 0, 2
        // and 5 are not.
        List<String> lines = summary(collector.await(7, WAIT));
        assertEquals(List.of("/identify  u1", "/event level u1", "/identify  u2", "/event level u2"),
                List.of(lines.get(1), lines.get(3), lines.get(4), lines.get(6)));
        // The exact count is what shows that the dropped calls sent no record.
        assertEquals(7, lines.size());
    }

    @Test
    public void onEventGoesToTheCustomHostAndSetHostRefusesBadHosts() throws Exception {
        EvsaNorCollector custom = new EvsaNorCollector();
        try {
            EvsaNor.setCustomEventHost(custom.host());
            // An empty host and a 257-character host, built by filling a char array with 'h', are
            // both refused, leaving the collector set in setUp.
            EvsaNor.setHost("");
            EvsaNor.setHost(new String(new char[257]).replace('\0', 'h'));
            EvsaNor.onEvent("bad", new JSONObject().put("flag", true));
            EvsaNor.onEvent("open_shop", new JSONObject().put("shop", "main"));
            EvsaNor.setUser("u1");
            // The refused hosts left the collector in place, and it got no custom event.
            assertEquals(3, collector.await(3, WAIT).size());
            for (JSONObject r : collector.records()) assertFalse("/custom".equals(r.getString("path")));
            // Exactly one custom event is expected, and it must be open_shop with its properties
            // nested under props.
            List<JSONObject> events = custom.await(1, WAIT);
            assertEquals(1, events.size());
            JSONObject p = events.get(0).getJSONObject("properties");
            assertEquals("open_shop", p.getString("code"));
            assertEquals("main", p.getJSONObject("props").getString("shop"));
        } finally {
            custom.stop();
        }
    }

    /** EvsaNor times sessions by the wall clock and waits a real 30 s, so this test takes about 40 s. */
    @Test
    public void shortAbsenceContinuesTheSessionLongOneSendsPlayGame() throws Exception {
        EvsaNor.setUser("u1");
        // Built but never set up; it serves only as the argument to the lifecycle hooks.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        EvsaNor.onResume(activity);
        Thread.sleep(5000);
        EvsaNor.onStop(activity);
        // A 3 s absence is well under the 30 s wait, so the next onResume continues the same
        // session.
        Thread.sleep(3000);
        EvsaNor.onResume(activity);
        EvsaNor.onStop(activity);
        // Allows 40 s, so the 30 s wait after the last onStop fits inside the limit.
        List<JSONObject> records = collector.await(4, 40000);
        assertEquals("/event play_game u1", summary(records).get(3));
        // The session ran from the first onResume to the last onStop: a session ended at the first
        // onStop would have lasted 5 or 6 s.
        assertTrue(records.get(3).getJSONObject("properties").getLong("play_time") >= 8);
        // Exactly four records: the three from init and setUser, and one play_game, so no second
        // session was reported.
        assertEquals(4, records.size());
    }
}
