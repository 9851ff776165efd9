/*
 * Follows scanQRCode through the camera permission to the scanner screen, and back to either the
 * callback or the bridge's answer. setUp clears the stored permission refusals, so one test's
 * refusal does not change how the camera is asked for in the next. scan() builds CaptureActivity
 * from the intent that the calling activity started, adding the text the scanner is to read. The
 * tests cover three paths: the camera already granted, the camera asked for on a PnMainActivity
 * screen, and a page that scans through the bridge.
 */
package com.pn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.google.zxing.client.android.CaptureActivity;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.utils.PnSP;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** scanQRCode → camera permission → the scanner (stand-in: the camera reads what the host gives it) → onScanComplete. */
@RunWith(RobolectricTestRunner.class)
public class QrScanTest {
    private Application app;
    private TestGame game;
    /**
     * Every text passed to the callback, in order of arrival.
     */
    private final List<String> scanned = new ArrayList<>();

    @Before
    public void setUp() {
        app = PnHost.start();
        // These entries are kept by PnSP between tests, so a refusal left over from an earlier
        // test would change whether the camera is asked for here.
        PnSP.remove("deniedPermissions");
        PnSP.remove("prohibitPermissions");
        game = Robolectric.buildActivity(TestGame.class).setup().get();
    }

    /** The scanner screen that `from` started, pointed at a code that reads `text`. */
    static void scan(Activity from, String text) {
        // The intent that `from` started for CaptureActivity; it is null when no scanner was
        // started, as checked further down.
        Intent intent = PermissionsTest.started(from, CaptureActivity.class);
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // setup() takes the scanner through its lifecycle with the text extra, and that run is
        // what finishes the scan and hands the text back.
        Robolectric.buildActivity(CaptureActivity.class, intent.putExtra(CaptureActivity.EXTRA_SCAN_TEXT, text)).setup();
    }

    @Test
    public void aScanHandsTheGameTheText() {
        // Granted up front, so no permission screen comes between the call and the scanner.
        shadowOf(app).grantPermissions(PermissionsTest.CAMERA);
        PnSDK.scanQRCode(game, scanned::add, null);
        scan(game, "https://pn.example/login?code=42");
        assertEquals(List.of("https://pn.example/login?code=42"), scanned);
    }

    @Test
    public void theCameraIsAskedForFirst() throws Exception {
        PnSDK.scanQRCode(game, scanned::add, null);
        ActivityController<PnMainActivity> screen = PermissionsTest.screen(game);
        PermissionsTest.ask(screen, PermissionsTest.CAMERA, false, true);
        PermissionsTest.close(screen);
        // refused: no scanner
        assertNull(PermissionsTest.started(game, CaptureActivity.class));

        // A second try, this time granted: the scanner starts and its text reaches the callback,
        // and only this text, since the refusal added none.
        PnSDK.scanQRCode(game, scanned::add, null);
        screen = PermissionsTest.screen(game);
        PermissionsTest.ask(screen, PermissionsTest.CAMERA, true, false);
        scan(game, "code-7");
        assertEquals(List.of("code-7"), scanned);
    }

    @Test
    public void aPageScansThroughTheBridge() throws Exception {
        shadowOf(app).grantPermissions(PermissionsTest.CAMERA);
        PnSDK.userCenter(game, "s1", "Ann", "1.0", null);
        ActivityController<PnMainActivity> screen = PermissionsTest.screen(game);
        WebView web = PermissionsTest.top(screen.get(), BaseFragment.class).getPnWebview();

        // The answer to q1 comes only after the scan, so play's return value is not used; the
        // answer is read from the last evaluated script below.
        PnHost.play(web, "{\"method\":\"scanQRCode\",\"promiseId\":\"q1\"}");
        // Here the PnMainActivity screen started the scanner, not the game, so the intent is
        // looked up on the screen.
        scan(screen.get(), "code-9");
        String js = shadowOf(web).getLastEvaluatedJavascript();
        // Takes the argument of the resolvePromise call, between its first '(' and its last ')',
        // as PnHost.play does.
        JSONObject answer = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        assertEquals("q1", answer.getString("promiseId"));
        assertEquals("code-9", answer.getString("result"));
    }
}
