/*
 * Checks that starting the host application through the SDK's content provider sets up
 * PnApplication: it keeps the application, records TestGame as the main class name, reads
 * config.json into configJSONObject, and stores the same text in memory and in preferences.
 * Building the game activity afterwards shows the lifecycle callbacks record it as the current
 * activity and mark the app as in the foreground.
 */
package com.pn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;

import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnSP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void theProviderStartsTheSdk() throws Exception {
        Application app = PnHost.start();

        assertSame(app, PnApplication.mPnApplication);
        assertEquals(TestGame.class.getName(), PnSP.get("mainClassName", ""));
        // config.json is read into memory and kept
        assertEquals("portrait", PnApplication.configJSONObject.getString("custom_orientation"));
        // The cached config text and the persisted localConfigJson must hold the same JSON.
        assertEquals(PnApplication.tempCache.get("config"), PnSP.get("localConfigJson", ""));
        // the lifecycle callbacks follow the game's activities
        TestGame game = Robolectric.buildActivity(TestGame.class).setup().get();
        assertSame(game, PnApplication.currentActivity);
        assertEquals(true, PnApplication.isForground);
    }
}
