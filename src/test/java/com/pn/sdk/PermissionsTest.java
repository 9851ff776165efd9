/*
 * Each test lets the game call requestPermission(s), then builds the SDK screen it started and
 * plays permission.html's bridge calls on the top fragment's WebView. ask answers the system
 * dialog by setting Robolectric's grant or deny and rationale state. It then delivers
 * onRequestPermissionsResult with request code 50001 between pause and resume, and reads the
 * page's answer from the last evaluated script. The listener appends to heard, so one list
 * assertion checks which callback fired, in what order and how often. Refusals are kept in PnSP
 * under deniedPermissions and prohibitPermissions.
 */
package com.pn.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.fragment.PnPermissionFragment;
import com.pn.sdk.permissions.IRequestPermissionsListener;
import com.pn.sdk.utils.PnSP;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** requestPermissions → the permission page (PnPermissionFragment) → the runtime request → what the game hears. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    static final String CAMERA = Manifest.permission.CAMERA;
    static final String PHONE = Manifest.permission.READ_PHONE_STATE;
    private Application app;
    private TestGame game;
    /**
     * Filled by the listener in call order; an empty list means the game has heard nothing yet.
     */
    final List<String> heard = new ArrayList<>();
    final IRequestPermissionsListener listener = new IRequestPermissionsListener() {
        @Override
        public void onSuccess() {
            heard.add("success");
        }

        @Override
        public void onFailed() {
            heard.add("failed");
        }
    };

    @Before
    public void setUp() {
        app = PnHost.start();
        // the refusals the SDK remembers live in the SDK's prefs, which outlive a test
        PnSP.remove("deniedPermissions");
        PnSP.remove("prohibitPermissions");
        game = Robolectric.buildActivity(TestGame.class).setup().get();
    }

    /** The next activity of class `type` that was started, passing over others (the system's permission dialog); null if none. */
    static Intent started(Activity from, Class<?> type) {
        // Drains the queue, so the intents passed over are gone for later reads.
        for (Intent intent; (intent = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) return intent;
        }
        return null;
    }

    /** The SDK screen that `from` started, created as Android does. */
    static ActivityController<PnMainActivity> screen(Activity from) {
        Intent intent = started(from, PnMainActivity.class);
        // setup() runs the screen up to resumed, and the idle lets its fragment load the page.
        ActivityController<PnMainActivity> screen = Robolectric.buildActivity(PnMainActivity.class, intent).setup();
        PnHost.idle();
        return screen;
    }

    static <T extends Fragment> T top(FragmentActivity activity, Class<T> type) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // The last fragment in the manager's list is taken as the top one; cast fails if it is
        // another type.
        return type.cast(fragments.get(fragments.size() - 1));
    }

    /**
     * permission.html asks for one permission (PERMIT) and the user answers the system's dialog;
     * `rationale` false after a refusal is "never ask again". Returns the page's answer: 0 allowed,
     * -1 refused, 100 refused for good.
     */
    static String ask(ActivityController<PnMainActivity> screen, String permission, boolean grant, boolean rationale) throws Exception {
        WebView web = top(screen.get(), BaseFragment.class).getPnWebview();
        // The permission call returns nothing at once; the page's answer arrives later as
        // evaluated script.
        assertNull(PnHost.play(web, new JSONObject().put("method", "permission").put("promiseId", "a")
                .put("action", "PERMIT").put("permission", permission).toString()));
        ShadowActivity.PermissionsRequest asked = shadowOf(screen.get()).getLastRequestedPermission();
        // The page's call makes the screen ask for exactly this one permission with request code
        // 50001.
        assertEquals(50001, asked.requestCode);
        assertArrayEquals(new String[]{permission}, asked.requestedPermissions);
        Application app = screen.get().getApplication();
        if (grant) shadowOf(app).grantPermissions(permission);
        else shadowOf(app).denyPermissions(permission);
        // With a refusal, rationale true means the user may be asked again; false means "never ask
        // again".
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, rationale);
        // The result is delivered while the screen is paused and it resumes afterwards, in the
        // same order Android uses.
        screen.pause();
        screen.get().onRequestPermissionsResult(50001, new String[]{permission},
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        screen.resume();
        PnHost.idle();
        String js = shadowOf(web).getLastEvaluatedJavascript();
        // The JSON argument of the last script call holds result "0", "-1" or "100".
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'))).getString("result");
    }

    /** The page closes (itself when all are allowed, else the player's Close). */
    static void close(ActivityController<PnMainActivity> screen) throws Exception {
        PnHost.play(top(screen.get(), BaseFragment.class).getPnWebview(), "{\"method\":\"close\"}");
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void thePermissionPageAsksAndTheGameHearsTheGrant() throws Exception {
        // true marks the permission as necessary, which the page data reports as isNecessary.
        PnSDK.requestPermissions(game, listener, true, CAMERA);
        ActivityController<PnMainActivity> screen = screen(game);

        PnPermissionFragment page = top(screen.get(), PnPermissionFragment.class);
        WebView web = page.getPnWebview();
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/pages/permission.html"));
        // The result of pageData is itself a JSON string, so it is parsed a second time.
        JSONObject data = new JSONObject(PnHost.play(web, "{\"method\":\"pageData\",\"promiseId\":\"p1\"}").getString("result"));
        assertEquals(CAMERA, data.getJSONArray("permissions").getString(0));
        assertTrue(data.getBoolean("isNecessary"));
        assertNull("the page asks, not the screen", shadowOf(screen.get()).getLastRequestedPermission());

        // Granted: "0", and the game hears success at once.
        assertEquals("0", ask(screen, CAMERA, true, false));
        assertEquals(List.of("success"), heard);
        close(screen);
        // Closing after a success adds no second callback.
        assertEquals(List.of("success"), heard);
    }

    @Test
    public void grantedOrUndeclaredPermissionsOpenNoPage() {
        // An already granted permission succeeds without a page.
        shadowOf(app).grantPermissions(CAMERA);
        PnSDK.requestPermission(game, listener, CAMERA);
        // not in the manifest: nothing to ask
        PnSDK.requestPermission(game, listener, true, Manifest.permission.ACCESS_FINE_LOCATION);
        PnHost.idle();
        // One success and then one failure, in call order, and no screen started.
        assertEquals(List.of("success", "failed"), heard);
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void eachRefusalIsKeptAndAPageEndedWithOneMissingFails() throws Exception {
        PnSDK.requestPermissions(game, listener, false, CAMERA, PHONE);
        ActivityController<PnMainActivity> screen = screen(game);
        assertEquals("0", ask(screen, CAMERA, true, false));
        // A refusal with rationale answers "-1" and is stored under deniedPermissions.
        assertEquals("-1", ask(screen, PHONE, false, true));
        assertTrue(String.valueOf(PnSP.get("deniedPermissions", "")).contains(PHONE));
        // Nothing is heard until the page closes.
        assertTrue(heard.isEmpty());
        close(screen);
        // Closed with PHONE still refused, the game hears failed.
        assertEquals(List.of("failed"), heard);

        // asked again (CAMERA is allowed now), the user ticks "don't ask again": the SDK remembers it as prohibited
        PnSDK.requestPermissions(game, listener, true, CAMERA, PHONE);
        screen = screen(game);
        JSONObject data = new JSONObject(PnHost.play(top(screen.get(), BaseFragment.class).getPnWebview(),
                "{\"method\":\"pageData\",\"promiseId\":\"p1\"}").getString("result"));
        // CAMERA is granted now, so the page lists only PHONE.
        assertEquals("[\"" + PHONE + "\"]", data.getJSONArray("permissions").toString());
        // A refusal without rationale answers "100" and is stored under prohibitPermissions.
        assertEquals("100", ask(screen, PHONE, false, false));
        assertTrue(String.valueOf(PnSP.get("prohibitPermissions", "")).contains(PHONE));
        close(screen);
        assertEquals(List.of("failed", "failed"), heard);
    }

    @Test
    public void thePagesPermissionCallQueriesAndOpensTheSettings() throws Exception {
        PnSDK.requestPermissions(game, listener, false, CAMERA);
        ActivityController<PnMainActivity> screen = screen(game);
        WebView web = top(screen.get(), BaseFragment.class).getPnWebview();

        JSONObject query = PnHost.play(web, "{\"method\":\"permission\",\"promiseId\":\"q\",\"action\":\"QUERY\",\"permission\":\"" + CAMERA + "\"}");
        // QUERY for a permission not granted answers "-1".
        assertEquals("-1", query.getString("result"));

        PnHost.play(web, "{\"method\":\"permission\",\"promiseId\":\"s\",\"action\":\"SETTING\",\"permission\":\"" + CAMERA + "\"}");
        Intent settings = shadowOf(screen.get()).getNextStartedActivity();
        // Skips other started activities until the app-details settings intent is found.
        while (!Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(settings.getAction())) {
            settings = shadowOf(screen.get()).getNextStartedActivity();
        }
        // The settings page opens for this app's own package.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // Querying and opening the settings fire no callback to the game.
        assertTrue(heard.isEmpty());
    }
}
