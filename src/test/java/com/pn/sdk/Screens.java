package com.pn.sdk;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.wrappWebview.PnWebView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.security.Permission;

import standin.server.GameServer;

/**
 * Plays Android's part for the SDK's screens: the game runs in the foreground, the screen that a
 * call started is created as Android does, and the sign-in page's part is played.
 */
final class Screens {
    static final String PAGES = "file:///android_asset/pnsdk/ui/assets/html/pages/";

    private Screens() {
    }

    /** The SDK started and the game in the foreground, from a clean state. */
    static ActivityController<TestGame> startGame() throws Exception {
        PnApplication.isForground = false;
        setStatic(PnApplication.class, "actAccount", 0);
        PnUtils.lastClick = 0;
        LoadedPages.clear();
        PnHost.start();
        ActivityController<TestGame> game = Robolectric.buildActivity(TestGame.class).setup();
        PnHost.idle();
        return game;
    }

    /** The screen that the last call started, created and shown. */
    static PnMainActivity open() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("a screen was started", intent);
        return Robolectric.buildActivity(PnMainActivity.class, intent).setup().get();
    }

    /** The page on top of the screen. */
    static PnWebView page(PnMainActivity screen) {
        return ((BaseFragment) screen.getSupportFragmentManager().findFragmentById(R.id.frameLayout)).getPnWebview();
    }

    static String url(PnWebView page) {
        return shadowOf(page).getLastLoadedUrl();
    }

    /** The page's data, as the page's script asks for it. */
    static JSONObject pageData(PnWebView page) throws Exception {
        return PnHost.play(page, "{\"method\":\"pageData\",\"promiseId\":\"d\"}").optJSONObject("result");
    }

    /** Signs in as the sign-in page does (Pages.signedIn). Returns the JWT. */
    static String signIn(TestGame game, GameServer server) throws Exception {
        setStatic(PnSDK.class, "signInlastClick", 0L);
        PnSDK.signIn(game);
        return Pages.signedIn(page(open()), server, "google", "player-1");
    }

    interface Step {
        void run() throws Exception;
    }

    /** Runs a step that may quit the game; true when it called System.exit, which is stopped here. */
    static boolean quits(Step step) throws Exception {
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            step.run();
            return false;
        } catch (SecurityException e) {
            return e.getMessage().equals("exit 0");
        } finally {
            System.setSecurityManager(before);
        }
    }

    /** Resets a private static of the code that the tests rely on (state outlives a test). */
    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
