/*
 * Checks the SDK's timed page loads by counting the URLs the LoadedPages shadow records while the
 * main looper is moved ahead two minutes at a time. The alive page loads when the game comes to
 * the foreground and after each two minutes it stays there. In the cn region a signed-in player
 * also gets the anti-addiction page on each tick; check() plays that page, and a restricted status
 * opens a notice screen that stops further checks and quits the game when left. A page opened with
 * disable_fcm_dialog pauses the ticks until it is destroyed.
 */
package com.pn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
        // idleFor moves the main looper's clock ahead and runs the tasks that fall due, so a tick
        // happens without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
    }

    @Test
    public void alivePageLoadsOnReturnAndEveryTwoMinutesWhileInTheForeground() throws Exception {
        ActivityController<TestGame> game = Screens.startGame();
        // One load as the game starts, and one more after a two-minute tick.
        assertEquals(1, LoadedPages.count("alive.html"));
        twoMinutes();
        assertEquals(2, LoadedPages.count("alive.html"));
        // no anti-addiction outside CN
        assertEquals(0, LoadedPages.count("antiaddiction.html"));

        // While the game is stopped, four minutes pass with no load; coming back loads once at
        // once, then the ticks resume.
        game.pause().stop();
        twoMinutes();
        twoMinutes();
        assertEquals(2, LoadedPages.count("alive.html"));
        game.start().resume();
        assertEquals(3, LoadedPages.count("alive.html"));
        twoMinutes();
        assertEquals(4, LoadedPages.count("alive.html"));
    }

    /** The anti-addiction page's part: the status that the sign-in saved; a restricted player gets the notice. */
    private static String check() throws Exception {
        // Plays the anti-addiction page's part through its bridge, as the page's own script would.
        PnWebView check = LoadedPages.last("antiaddiction.html");
        // optString yields "" when the reply has no result, so an account with no saved status
        // reads as "".
        String status = PnHost.play(check, "{\"method\":\"get\",\"promiseId\":\"1\",\"key\":\"privateAntiAStatus\"}").optString("result");
        if (status.equals("restricted")) {
            PnHost.play(check, new JSONObject().put("method", "open").put("url", NOTICE).put("target", "302").toString());
        }
        return status;
    }

    /**
     * Both flags are on the notice: disable_close_btn hides the close button, as isHiddenClose
     * shows below, and while the notice shows, no further checks run.
     */
    private static final String NOTICE = Screens.PAGES + "antiaddiction.html?disable_close_btn&disable_fcm_dialog";

    @Test
    public void signedInCnPlayersAreCheckedAndARestrictedOneGetsANoticeThatQuits() throws Exception {
        TestGame game = Screens.startGame().get();
        // The region is switched after start-up; the first tick runs no check because no one has
        // signed in yet.
        PnApplication.configJSONObject.put("region", "cn");
        twoMinutes();
        assertEquals(0, LoadedPages.count("antiaddiction.html"));
        GameServer server = new GameServer();
        // The finally block stops the server even when a sign-in fails.
        try {
            Screens.signIn(game, server);
            twoMinutes();
            assertEquals(1, LoadedPages.count("antiaddiction.html"));
            // not restricted: no notice
            assertEquals("", check());
            assertEquals("", PnSDK.getAccountInfo().get("aa-status"));
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

            // the game server restricts the account: its next sign-in says so
            server.restricted.add("player-1");
            // The server now marks player-1 as restricted, so this second sign-in stores
            // "restricted" as the account's aa-status.
            Screens.signIn(game, server);
        } finally {
            server.stop();
        }
        assertEquals("restricted", PnSDK.getAccountInfo().get("aa-status"));
        twoMinutes();
        assertEquals(2, LoadedPages.count("antiaddiction.html"));
        assertEquals("restricted", check());
        // The activity started after the check is the notice screen.
        ActivityController<PnMainActivity> shown = Robolectric.buildActivity(PnMainActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        assertEquals(NOTICE, Screens.url(Screens.page(shown.get())));
        assertTrue(((BaseFragment) shown.get().getSupportFragmentManager().findFragmentById(R.id.frameLayout)).isHiddenClose());
        // no more checks while it shows
        twoMinutes();
        assertEquals(2, LoadedPages.count("antiaddiction.html"));
        // leaving it quits the game
        assertTrue(Screens.quits(() -> shown.pause().stop().destroy()));
    }

    @Test
    public void pagesThatDisableTheChecksPauseTheTimerUntilTheyClose() throws Exception {
        ActivityController<TestGame> game = Screens.startGame();
        // The page's URL carries disable_fcm_dialog=1, which pauses the timer while the page is
        // open.
        PnSDK.showWebContent(game.get(), "https://event.example.com/?disable_fcm_dialog=1");
        ActivityController<PnMainActivity> page = Robolectric.buildActivity(PnMainActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        // No alive load on this tick, because the open page paused the timer.
        twoMinutes();
        assertEquals(1, LoadedPages.count("alive.html"));
        // away and back with the page still open: alive on return, the timer still paused
        page.pause().stop();
        game.pause().stop();
        game.start();
        page.start().resume();
        assertEquals(2, LoadedPages.count("alive.html"));
        twoMinutes();
        assertEquals(2, LoadedPages.count("alive.html"));
        // Destroying the page resumes the ticks, so the next two minutes load alive again.
        page.pause().stop().destroy();
        twoMinutes();
        assertEquals(3, LoadedPages.count("alive.html"));
    }
}
