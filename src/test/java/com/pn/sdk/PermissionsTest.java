package com.pn.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import java.util.ArrayList;
import java.util.List;

/** requestPermissions → the permission page (PnPermissionFragment) → the runtime request → what the game hears. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    static final String CAMERA = Manifest.permission.CAMERA;
    private Application app;
    private TestGame game;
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
        for (Intent intent; (intent = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) return intent;
        }
        return null;
    }

    /** The SDK screen that `from` started, created as Android does. */
    static ActivityController<PnMainActivity> screen(Activity from) {
        Intent intent = started(from, PnMainActivity.class);
        ActivityController<PnMainActivity> screen = Robolectric.buildActivity(PnMainActivity.class, intent).setup();
        PnHost.idle();
        return screen;
    }

    static <T extends Fragment> T top(FragmentActivity activity, Class<T> type) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return type.cast(fragments.get(fragments.size() - 1));
    }

    /** The user answers the system's permission dialog; `rationale` false after a refusal is "never ask again". */
    static void answer(ActivityController<PnMainActivity> screen, String permission, boolean grant, boolean rationale) {
        Application app = screen.get().getApplication();
        if (grant) shadowOf(app).grantPermissions(permission);
        else shadowOf(app).denyPermissions(permission);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, rationale);
        screen.pause();
        screen.get().onRequestPermissionsResult(50001, new String[]{permission},
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        screen.resume();
        PnHost.idle();
    }

    @Test
    public void thePermissionPageAsksAndTheGameHearsTheGrant() throws Exception {
        PnSDK.requestPermissions(game, listener, true, CAMERA);
        ActivityController<PnMainActivity> screen = screen(game);

        PnPermissionFragment page = top(screen.get(), PnPermissionFragment.class);
        WebView web = page.getPnWebview();
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/pages/permission.html"));
        JSONObject data = new JSONObject(PnHost.play(web, "{\"method\":\"pageData\",\"promiseId\":\"p1\"}").getString("result"));
        assertEquals(CAMERA, data.getJSONArray("permissions").getString(0));
        assertTrue(data.getBoolean("isNecessary"));
        assertEquals(50001, shadowOf(screen.get()).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{CAMERA}, shadowOf(screen.get()).getLastRequestedPermission().requestedPermissions);
        assertTrue(heard.isEmpty());

        answer(screen, CAMERA, true, false);
        assertEquals(List.of("success"), heard);
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void grantedOrUndeclaredPermissionsOpenNoPage() {
        shadowOf(app).grantPermissions(CAMERA);
        PnSDK.requestPermission(game, listener, CAMERA);
        // not in the manifest: nothing to ask
        PnSDK.requestPermission(game, listener, true, Manifest.permission.ACCESS_FINE_LOCATION);
        PnHost.idle();
        assertEquals(List.of("success", "failed"), heard);
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void aRefusalAndANeverAskAgainAreReported() {
        PnSDK.requestPermission(game, listener, false, CAMERA);
        ActivityController<PnMainActivity> screen = screen(game);
        answer(screen, CAMERA, false, true);
        assertEquals(List.of("failed"), heard);
        assertTrue(screen.get().isFinishing());

        // asked again, the user ticks "don't ask again": the SDK remembers it as prohibited
        PnSDK.requestPermissions(game, listener, true, CAMERA);
        screen = screen(game);
        answer(screen, CAMERA, false, false);
        assertEquals(List.of("failed", "failed"), heard);
        assertTrue(String.valueOf(PnSP.get("prohibitPermissions", "")).contains(CAMERA));
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void thePagesPermissionCallQueriesAsksAndOpensTheSettings() throws Exception {
        PnSDK.requestPermissions(game, listener, false, CAMERA);
        ActivityController<PnMainActivity> screen = screen(game);
        WebView web = top(screen.get(), BaseFragment.class).getPnWebview();

        JSONObject query = PnHost.play(web, "{\"method\":\"permission\",\"promiseId\":\"q\",\"action\":\"QUERY\",\"permission\":\"" + CAMERA + "\"}");
        assertEquals("-1", query.getString("result"));

        PnHost.play(web, "{\"method\":\"permission\",\"promiseId\":\"s\",\"action\":\"SETTING\",\"permission\":\"" + CAMERA + "\"}");
        Intent settings = shadowOf(screen.get()).getNextStartedActivity();
        while (!Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(settings.getAction())) {
            settings = shadowOf(screen.get()).getNextStartedActivity();
        }
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        assertNull(PnHost.play(web, "{\"method\":\"permission\",\"promiseId\":\"a\",\"action\":\"PERMIT\",\"permission\":\"" + CAMERA + "\"}"));
        shadowOf(app).grantPermissions(CAMERA);
        screen.get().onRequestPermissionsResult(50001, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        PnHost.idle();
        String js = shadowOf(web).getLastEvaluatedJavascript();
        JSONObject permit = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        assertEquals("a", permit.getString("promiseId"));
        assertEquals("0", permit.getString("result"));
        assertEquals(List.of("success"), heard);
        assertFalse(screen.get().isFinishing());
    }
}
