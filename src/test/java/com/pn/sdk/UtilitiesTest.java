/*
 * Checks two on-screen behaviours of the SDK under Robolectric: the debug log panels that PnLog
 * puts over the game's activity, and the language of the SDK's own screens. A panel is found by
 * scanning the activity's content view for a ScrollView whose first text starts with a given
 * heading, so these tests depend on that view nesting.
 */
package com.pn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pn.sdk.utils.PnLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    /** The log panel with this heading over the activity, or null. */
    private static ScrollView panel(Activity activity, String heading) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            // Matching is by prefix, so "Logs:" and "Error Logs:" find different panels, because
            // "Error Logs:" does not start with "Logs:".
            if (child instanceof ScrollView && text(child).startsWith(heading)) return (ScrollView) child;
        }
        return null;
    }

    private static String text(View panel) {
        // Assumes the panel's first child is a ViewGroup whose first child is the TextView; any
        // other layout throws ClassCastException here.
        return ((TextView) ((ViewGroup) ((ViewGroup) panel).getChildAt(0)).getChildAt(0)).getText().toString();
    }

    @Test
    public void debugLogPanelsShowPnLogWhileDebugIsOn() throws Exception {
        ActivityController<TestGame> game = Screens.startGame();
        assertNull(panel(game.get(), "Logs:"));
        // PnLog.DEBUG is static and outlives this test, so the finally block turns it off again
        // even when an assertion fails.
        PnLog.DEBUG = true;
        try {
            // The pause and resume come after DEBUG is turned on and before any line is logged;
            // the panel lookups below rely on the panels existing after this cycle.
            game.pause().resume();
            PnLog.d("PnSDK Test", "hello panel");
            PnLog.e("PnSDK Test", "broken");
            // Log lines are only checked after PnHost.idle() has run the pending work.
            PnHost.idle();
            ScrollView logs = panel(game.get(), "Logs:");
            assertTrue(text(logs).endsWith("PnSDK Test: hello panel"));
            assertTrue(text(panel(game.get(), "Error Logs:")).endsWith("PnSDK Test: broken"));
            assertEquals(View.VISIBLE, logs.getVisibility());
            // a long press, then a drag: the panel moves by the drag's distance
            long t = SystemClock.uptimeMillis();
            logs.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
            // Idling the main looper for a second lets the press pass the long-press timeout
            // before the move arrives.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            logs.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 110, 120, 0));
            // The finger moves from (100, 100) to (110, 120), so starting from zero margins the
            // panel ends with a left margin of 10 and a top margin of 20.
            assertEquals(10, ((FrameLayout.LayoutParams) logs.getLayoutParams()).leftMargin);
            assertEquals(20, ((FrameLayout.LayoutParams) logs.getLayoutParams()).topMargin);
            // hidden while the activity is paused; the error panel stays
            game.pause();
            assertEquals(View.GONE, logs.getVisibility());
            assertEquals(View.VISIBLE, panel(game.get(), "Error Logs:").getVisibility());
        } finally {
            PnLog.DEBUG = false;
        }
    }

    @Test
    public void screensSpeakTheLanguageThatIsSet() throws Exception {
        TestGame game = Screens.startGame().get();
        PnSDK.setLanguage("jp");
        PnSDK.userCenter(game, "s1", "Hero", "1.2", null);
        // "jp" set through setLanguage gives the SDK screen opened by userCenter a Japanese
        // locale, while the game's activity is left alone.
        assertEquals(Locale.JAPAN, Screens.open().getResources().getConfiguration().getLocales().get(0));
        // the game keeps its own
        assertEquals(Locale.US, game.getResources().getConfiguration().getLocales().get(0));

        // none set: the device's language
        PnSDK.setLanguage(null);
        PnSDK.userCenter(game, "s1", "Hero", "1.2", null);
        // With no language set, the screen takes the device's locale, which is US in this test
        // setup.
        assertEquals(Locale.US, Screens.open().getResources().getConfiguration().getLocales().get(0));
    }
}
