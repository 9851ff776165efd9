package com.pn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.wrappWebview.PnWebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

import standin.server.GameServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoadedPages.class)
public class TimersTest {

    private static void twoMinutes() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
    }

    @Test
    public void alivePageLoadsOnReturnAndEveryTwoMinutesWhileInTheForeground() throws Exception {
        ActivityController<TestGame> game = Screens.startGame();
        assertEquals(1, LoadedPages.count("alive.html"));
        twoMinutes();
        assertEquals(2, LoadedPages.count("alive.html"));
        // no anti-addiction outside CN
        assertEquals(0, LoadedPages.count("antiaddiction.html"));

        game.pause().stop();
        twoMinutes();
        twoMinutes();
        assertEquals(2, LoadedPages.count("alive.html"));
        game.start().resume();
        assertEquals(3, LoadedPages.count("alive.html"));
        twoMinutes();
        assertEquals(4, LoadedPages.count("alive.html"));
    }

    @Test
    public void signedInCnPlayersAreCheckedAndARestrictedOneGetsANoticeThatQuits() throws Exception {
        TestGame game = Screens.startGame().get();
        PnApplication.configJSONObject.put("region", "cn");
        twoMinutes();
        assertEquals(0, LoadedPages.count("antiaddiction.html"));
        GameServer server = new GameServer();
        try {
            Screens.signIn(game, server);
        } finally {
            server.stop();
        }
        twoMinutes();
        assertEquals(1, LoadedPages.count("antiaddiction.html"));

        // the page's part: the sign-in gave a restricted status, so it opens its notice
        PnWebView check = LoadedPages.last("antiaddiction.html");
        PnHost.play(check, "{\"method\":\"save\",\"key\":\"privateAntiAStatus\",\"value\":\"restricted\",\"persistence\":false}");
        JSONObject status = PnHost.play(check, "{\"method\":\"get\",\"promiseId\":\"1\",\"key\":\"privateAntiAStatus\"}");
        assertEquals("restricted", status.getString("result"));
        String notice = Screens.PAGES + "antiaddiction.html?disable_close_btn&disable_fcm_dialog";
        PnHost.play(check, new JSONObject().put("method", "open").put("url", notice).put("target", "302").toString());
        ActivityController<PnMainActivity> shown = Robolectric.buildActivity(PnMainActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        assertEquals(notice, Screens.url(Screens.page(shown.get())));
        assertTrue(((BaseFragment) shown.get().getSupportFragmentManager().findFragmentById(R.id.frameLayout)).isHiddenClose());
        // no more checks while it shows
        twoMinutes();
        assertEquals(1, LoadedPages.count("antiaddiction.html"));
        // leaving it quits the game
        assertTrue(Screens.quits(() -> shown.pause().stop().destroy()));
    }

    @Test
    public void pagesThatDisableTheChecksPauseTheTimerUntilTheyClose() throws Exception {
        TestGame game = Screens.startGame().get();
        PnSDK.showWebContent(game, "https://event.example.com/?disable_fcm_dialog=1");
        ActivityController<PnMainActivity> page = Robolectric.buildActivity(PnMainActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        twoMinutes();
        assertEquals(1, LoadedPages.count("alive.html"));
        page.pause().stop().destroy();
        twoMinutes();
        assertEquals(2, LoadedPages.count("alive.html"));
    }
}
