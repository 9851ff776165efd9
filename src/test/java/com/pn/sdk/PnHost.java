package com.pn.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import com.pn.sdk.application.PnApplication;
import com.pn.sdk.provider.PnInitProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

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
        ProviderInfo info = new ProviderInfo();
        info.authority = app.getPackageName() + ".pninitprovider";
        new PnInitProvider().attachInfo(app, info);
        idle();
        return app;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
