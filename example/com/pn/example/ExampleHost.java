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

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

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

    public static void say(String line) {
        System.out.println("[example] " + line);
    }
}
