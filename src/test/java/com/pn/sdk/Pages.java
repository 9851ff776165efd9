package com.pn.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnUtils;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import standin.server.GameServer;

/**
 * The host's part in the init and sign-in tests: starts the SDK as a game does, opens the screens
 * it started, and plays what their pages do (the bridge calls and the game-server exchange).
 */
final class Pages {
    static GameServer server;
    /** The promiseId of the last bridge call played. */
    static String lastId;
    private static int calls;

    private Pages() {
    }

    /** The SDK started by the game with the terms agreed; init has run. */
    static TestGame start(String channel) throws Exception {
        PnHost.start();
        if (server == null) server = new GameServer();
        PnHost.pointAt(server);
        PnSP.remove("jwt");
        PnSP.remove("loginType");
        PnUtils.lastClick = 0;
        set(PnSDK.class, "signInlastClick", 0L);
        TestGame game = Robolectric.buildActivity(TestGame.class).setup().get();
        Map<String, Object> map = new HashMap<>();
        map.put("termAgreed", true);
        PnSDK.startWithAppID(game, "1001", "app-key", channel, "en-US", map);
        PnHost.idle();
        return game;
    }

    /** The next activity of that class that was started, built and shown as Android does. */
    static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen, next(screen)).setup().get();
    }

    static Intent next(Class<? extends Activity> screen) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** The page on top of an SDK screen. */
    static WebView page(PnMainActivity activity) {
        Fragment top = activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        return ((BaseFragment) top).getPnWebview();
    }

    /** A provider's screen answers the caller's request: the host puts its answer in the request first. */
    static void answer(Activity caller, Class<? extends Activity> screen, Intent answer) {
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        request.intent.putExtras(answer);
        Activity shown = Robolectric.buildActivity(screen, request.intent).setup().get();
        shadowOf(caller).receiveResult(request.intent, shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
        PnHost.idle();
    }

    static JSONObject play(WebView page, String method, Object... keysAndValues) throws Exception {
        lastId = "p" + (++calls);
        JSONObject json = new JSONObject().put("method", method).put("promiseId", lastId);
        for (int i = 0; i < keysAndValues.length; i += 2) json.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return PnHost.play(page, json.toString());
    }

    static String signedIn(WebView page, String provider, String token) throws Exception {
        return signedIn(page, server, provider, token);
    }

    /**
     * What a sign-in page does with the provider's answer (pnsdk.js signedIn): the game server's
     * JWT and the account's anti-addiction status saved, the game told, the page closed.
     */
    static String signedIn(WebView page, GameServer server, String provider, String token) throws Exception {
        JSONObject login = PnHost.post(server, "/login", new JSONObject().put("provider", provider).put("token", token));
        String jwt = login.getString("jwt");
        play(page, "save", "key", "jwt", "value", jwt, "persistence", true);
        play(page, "save", "key", "privateSigned", "value", "true", "persistence", false);
        play(page, "save", "key", "privateAntiAStatus", "value", login.opt("aa-status"), "persistence", false);
        play(page, "notify", "notice", "PnSDKPassportNotification");
        play(page, "close");
        return jwt;
    }

    static JSONObject post(String path, JSONObject body) throws Exception {
        return PnHost.post(server, path, body);
    }

    /** The uid that the JWT carries. */
    static String uid(String jwt) throws Exception {
        return new JSONObject(new String(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]),
                StandardCharsets.UTF_8)).getString("uid");
    }

    static Object get(Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(Class<?> owner, String name, Object value) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
