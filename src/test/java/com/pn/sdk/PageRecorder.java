package com.pn.sdk;

import android.app.Activity;
import android.webkit.WebView;

import com.pn.sdk.utils.PnSP;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import standin.server.GameServer;

/**
 * Test helper for the tracking and push tests (with the LoadedPages shadow, which keeps the
 * headless pages): the game's start and a sign-in as the pages do it.
 */
public class PageRecorder {

    /** A fresh install: no page loaded yet, and the SDK's preferences those of this test's app. */
    public static void clear() throws Exception {
        LoadedPages.clear();
        Field prefs = PnSP.class.getDeclaredField("sharedPreferences");
        prefs.setAccessible(true);
        prefs.set(null, null);
    }

    /** The last WebView that loaded the page (file name), or null. */
    public static WebView last(String page) {
        return LoadedPages.last(page);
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
        String jwt = PnHost.post(server, "/login", new JSONObject().put("provider", provider).put("token", token)).getString("jwt");
        PnHost.play(page, new JSONObject().put("method", "save").put("key", "jwt").put("value", jwt).put("persistence", true).toString());
        PnHost.play(page, "{\"method\":\"save\",\"key\":\"privateSigned\",\"value\":\"true\",\"persistence\":false}");
        PnHost.play(page, new JSONObject().put("method", "trackSignIn").put("jwt", jwt).toString());
        PnHost.play(page, "{\"method\":\"notify\",\"notice\":\"PnSDKPassportNotification\"}");
        return jwt;
    }
}
