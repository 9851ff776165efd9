package com.pn.sdk;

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

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.server.GameServer;

/**
 * Plays Android's part for the tests: the game's launcher activity is registered and
 * PnInitProvider is installed with the Application as its context, as Android does at process
 * start. The SDK's statics outlive a Robolectric test, so the ones a start sets up are cleared.
 */
public final class PnHost {
    private PnHost() {
    }

    public static Application start() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName game = new ComponentName(app, TestGame.class);
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(game, launcher);

        PnApplication.tempCache.clear();
        try {
            Pages.set(PnApplication.class, "disableFcmDialogNum", 0); // no page pauses the checks yet
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        ProviderInfo info = new ProviderInfo();
        info.authority = app.getPackageName() + ".pninitprovider";
        new PnInitProvider().attachInfo(app, info);
        idle();
        return app;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Points the pages' `server` setting at the game server stand-in. */
    public static void pointAt(GameServer server) throws Exception {
        PnApplication.configJSONObject.put("server", server.url());
        PnApplication.tempCache.put("config", PnApplication.configJSONObject.toString());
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

    /**
     * Robolectric's WebView runs no JavaScript: this does the page's part, calling the bridge with
     * the JSON that the page's script sends, and returns the answer native code evaluated back
     * ({promiseId, result, error} of PnSDK.resolvePromise), or null when there was none.
     */
    public static JSONObject play(WebView page, String json) throws Exception {
        String before = shadowOf(page).getLastEvaluatedJavascript();
        ((JsApi) shadowOf(page).getJavascriptInterface("PnSDKNative")).Method(json);
        idle();
        String after = shadowOf(page).getLastEvaluatedJavascript();
        if (after == null || after.equals(before)) return null;
        return new JSONObject(after.substring(after.indexOf('(') + 1, after.lastIndexOf(')')));
    }
}
