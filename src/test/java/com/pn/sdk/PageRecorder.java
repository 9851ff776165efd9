package com.pn.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.pn.sdk.utils.PnSP;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.server.GameServer;

/**
 * Test helper (a WebView shadow): keeps each WebView that loads a page, as the headless pages
 * that the SDK makes (init.html, track_*.html) are held nowhere a test could reach them; and the
 * game's start and a sign-in as the pages do it.
 */
@Implements(WebView.class)
public class PageRecorder extends ShadowWebView {
    private static final List<WebView> loaded = new ArrayList<>();

    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        loaded.add((WebView) realView);
    }

    /** A fresh install: no page loaded yet, and the SDK's preferences those of this test's app. */
    public static void clear() throws Exception {
        loaded.clear();
        Field prefs = PnSP.class.getDeclaredField("sharedPreferences");
        prefs.setAccessible(true);
        prefs.set(null, null);
    }

    /** The last WebView that loaded the page (file name), or null. */
    public static WebView last(String page) {
        for (int i = loaded.size() - 1; i >= 0; i--) {
            String url = shadowOf(loaded.get(i)).getLastLoadedUrl();
            if (url != null && url.endsWith("/" + page)) return loaded.get(i);
        }
        return null;
    }

    /** The game starts the SDK with the terms agreed; returns the headless init.html page. */
    public static WebView start(Activity game) {
        Map<String, Object> options = new HashMap<>();
        options.put("termAgreed", true);
        PnSDK.startWithAppID(game, "app1", "key1", "google", "en", options);
        PnHost.idle();
        return last("init.html");
    }

    /**
     * Signs in on a page as the sign-in pages do: the game server's JWT for the account is saved,
     * the signed-in flag set, trackSignIn sent and the sign-in notified. Returns the JWT.
     */
    public static String signIn(WebView page, GameServer server, String provider, String token) throws Exception {
        String jwt = post(server, "/login", new JSONObject().put("provider", provider).put("token", token)).getString("jwt");
        PnHost.play(page, new JSONObject().put("method", "save").put("key", "jwt").put("value", jwt).put("persistence", true).toString());
        PnHost.play(page, "{\"method\":\"save\",\"key\":\"privateSigned\",\"value\":\"true\",\"persistence\":false}");
        PnHost.play(page, new JSONObject().put("method", "trackSignIn").put("jwt", jwt).toString());
        PnHost.play(page, "{\"method\":\"notify\",\"notice\":\"PnSDKPassportNotification\"}");
        return jwt;
    }

    /** A page's call to the game server: POST JSON, the JSON answer. */
    public static JSONObject post(GameServer server, String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
