/*
 * Follows showAdWithExtra through AppLovin to the ACTION_AD_REWARDS broadcasts, and to the charge
 * event sent to EvsaNor. setUp clears the ad helper's and EvsaNor's statics by reflection and sets
 * the reward that a shown ad gives. It points EvsaNor at a local collector and registers a
 * receiver that records each broadcast in `heard`, in order; statuses() reads their "status"
 * extras. The second test checks that a debug extra opens AppLovin's mediation debugger instead of
 * the ad whenever it is anything other than false.
 */
package com.pn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;

import com.applovin.mediation.MaxReward;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.evsanor.sdk.EvsaNor;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.thirdHelper.AppLovinHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.server.EvsaNorCollector;

/** showAdWithExtra → AppLovin (stand-in) → PnSDKAdRewardsNotification, and the reward charged to EvsaNor. */
@RunWith(RobolectricTestRunner.class)
public class RewardedAdTest {
    private TestGame game;
    private EvsaNorCollector collector;
    /**
     * The broadcasts in the order they arrived; tests address them by position.
     */
    private final List<Intent> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Application app = PnHost.start();
        // the ad and EvsaNor keep their state in statics, which outlive a test
        Field ad = AppLovinHelper.class.getDeclaredField("rewardedAd");
        ad.setAccessible(true);
        // No ad is loaded at the start, which is why the first show in the first test is
        // cancelled.
        ad.set(null, null);
        // Loads succeed, and the next ad rewards 10 "coins", which the reward broadcast must
        // carry.
        MaxRewardedAd.loadError = null;
        MaxRewardedAd.reward = new MaxReward("coins", 10);
        Field appId = EvsaNor.class.getDeclaredField("appId");
        appId.setAccessible(true);
        // EvsaNor's app id is cleared, so the init below starts from none.
        appId.set(null, null);
        // what DataHelper does at start from config.json, pointed at the collector stand-in
        collector = new EvsaNorCollector();
        // The host is set before init, so EvsaNor's events go to the local collector.
        EvsaNor.setHost(collector.host());
        EvsaNor.init(app, "pnsdk-evsanor-appid", "ch", null);
        // The charge event must carry this user as its "identify".
        EvsaNor.setUser("u1");

        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter(PnSDK.ACTION_AD_REWARDS), Context.RECEIVER_NOT_EXPORTED);
        game = Robolectric.buildActivity(TestGame.class).setup().get();
    }

    @After
    public void tearDown() {
        // Stops the collector, so it does not outlive the test.
        collector.stop();
    }

    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : heard) statuses.add(intent.getStringExtra("status"));
        return statuses;
    }

    @Test
    public void anAdNotYetLoadedIsCancelledThenItPlaysAndRewards() throws Exception {
        // Nothing is loaded yet, so this show yields a single "cancel", and the load runs during
        // the idle.
        PnSDK.showAdWithExtra(game, null);
        PnHost.idle(); // the SDK starts and the ad loads
        assertEquals(List.of("cancel"), statuses());

        MaxRewardedAd.reward = null; // the network has no ad after this one
        PnSDK.showAdWithExtra(game, null);
        PnHost.idle();
        // The loaded ad plays, and its three broadcasts follow the earlier cancel: start,
        // complete, then reward.
        assertEquals(List.of("cancel", "start", "complete", "reward"), statuses());
        Intent reward = heard.get(3);
        assertEquals("coins", reward.getStringExtra("label"));
        assertEquals(10, reward.getIntExtra("amount", 0));
        // Only the reward broadcast carries a label; the start broadcast, at index 1, has none.
        assertNull(heard.get(1).getStringExtra("label"));

        // no ad followed it (no fill): cancelled, with no reward in it
        PnSDK.showAdWithExtra(game, null);
        PnHost.idle();
        // The fifth broadcast, at index 4, comes from the third show.
        assertEquals("cancel", heard.get(4).getStringExtra("status"));
        assertFalse(heard.get(4).hasExtra("amount"));

        JSONObject charge = null;
        // Polls the collector for at most 100 rounds until a charge event shows up. If none comes,
        // charge stays null and the next line throws.
        for (int i = 0; i < 100 && charge == null; i++) {
            for (JSONObject r : collector.await(4, 100)) if ("charge".equals(r.optString("name"))) charge = r;
        }
        JSONObject p = charge.getJSONObject("properties");
        assertEquals("u1", charge.getString("identify"));
        assertEquals("iap_applovin_reward", p.getString("product"));
        assertEquals(2, p.getLong("amount"));
        assertEquals("USD", p.getString("currency_type"));
        assertEquals("applovin", p.getString("payment"));
        assertEquals(23, p.getString("order_id").length());
    }

    @Test
    public void debugOtherThanFalseOpensTheDebuggerFromTheGameOrAPage() throws Exception {
        AppLovinSdk sdk = AppLovinSdk.getInstance(game);
        // The AppLovinSdk instance's counter may already hold earlier openings, so the checks
        // compare against this starting value.
        int shown = sdk.mediationDebuggerShown;
        PnSDK.showAdWithExtra(game, Map.of("debug", true));
        PnHost.idle(); // the ad loads meanwhile
        assertEquals(shown + 1, sdk.mediationDebuggerShown);

        PnSDK.userCenter(game, "s1", "Ann", "1.0", null);
        WebView page = PermissionsTest.top(PermissionsTest.screen(game).get(), BaseFragment.class).getPnWebview();
        // The extra is a JSON string nested in the bridge's JSON. Its debug value is the string
        // "0", not false, so the debugger opens again and no ad is shown, which leaves heard
        // empty.
        PnHost.play(page, "{\"method\":\"showAd\",\"extra\":\"{\\\"debug\\\":\\\"0\\\"}\"}");
        assertEquals(shown + 2, sdk.mediationDebuggerShown);
        assertTrue(heard.isEmpty());

        // Only debug false lets the ad play. Since heard was empty before, the statuses are
        // exactly this one ad's.
        PnHost.play(page, "{\"method\":\"showAd\",\"extra\":\"{\\\"debug\\\":false}\"}");
        assertEquals(shown + 2, sdk.mediationDebuggerShown);
        assertEquals(List.of("start", "complete", "reward"), statuses());
    }
}
