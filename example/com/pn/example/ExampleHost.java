package com.pn.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.pn.sdk.application.PnApplication;
import com.pn.sdk.provider.PnInitProvider;
import com.pn.sdk.wrappWebview.JsApi;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.server.GameServer;

/**
 * The host's part of the example: Android starts the app (the example game is the launcher and
 * PnInitProvider is installed with the Application as its context), the game server stand-in runs
 * and the `server` setting points at it. Robolectric's WebView runs no JavaScript, so {@link #play}
 * does a page's part: it calls the bridge with the JSON that the page's script sends.
 */
public final class ExampleHost {
    public static GameServer server;

    private ExampleHost() {
    }

    public static ExampleGame start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName launcher = new ComponentName(app, ExampleGame.class);
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, main);
        ProviderInfo info = new ProviderInfo();
        info.authority = app.getPackageName() + ".pninitprovider";
        new PnInitProvider().attachInfo(app, info);

        server = new GameServer();
        PnApplication.configJSONObject.put("server", server.url());
        PnApplication.tempCache.put("config", PnApplication.configJSONObject.toString());
        ExampleGame game = Robolectric.buildActivity(ExampleGame.class).setup().get();
        idle();
        return game;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls the page's bridge with the JSON its script sends; returns what native code evaluated back. */
    public static String play(WebView page, String json) {
        ((JsApi) shadowOf(page).getJavascriptInterface("PnSDKNative")).Method(json);
        idle();
        return shadowOf(page).getLastEvaluatedJavascript();
    }

    /** A page's POST to the game server: the JSON answer, or null when it refuses. */
    public static JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(ExampleHost.server.url() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() != 200) return null;
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    public static void say(String line) {
        System.out.println("[example] " + line);
    }
}
