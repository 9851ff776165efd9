/*
 * Drives the JavaScript bridge of the SDK's web screen through PnHost.play. Each method call is
 * fed as JSON to the PnWebView of a PnMainActivity opened over a test game, and the test checks
 * the effect. The calls cover opening pages in place, on top or in another app; close, exit and
 * the back key with a hidden close; and clipboard, file, notification permission, storage and
 * toasts. Another test checks the error page shown after a failed main-frame load. LoadedPages is
 * installed as a shadow, and Screens and PnHost supply the game, screen, page and idle helpers.
 * Calls that carry a promiseId get back JSON with the value under result.
 */
package com.pn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.wrappWebview.PnWebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoadedPages.class)
public class BridgeCallsTest {

    /**
     * Opens the user center from the given activity and returns the PnMainActivity that it
     * started.
     */
    private static PnMainActivity userCenter(android.app.Activity game) {
        PnSDK.userCenter(game, "s1", "Hero", "1.2", null);
        return Screens.open();
    }

    /**
     * Returns the fragment currently in the frameLayout container, which is the page on top.
     */
    private static BaseFragment top(PnMainActivity screen) {
        return (BaseFragment) screen.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
    }

    private static JSONObject call(PnWebView page, String json) throws Exception {
        return PnHost.play(page, json);
    }

    /** The back key, on a page that leaves it to native code. */
    private static void back(PnMainActivity screen) {
        screen.onBackPressed();
        // The press asks the page, through evaluated JavaScript, whether it handles back.
        // Answering "false" leaves it to native code, and PnHost.idle runs what follows.
        shadowOf(Screens.page(screen)).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        PnHost.idle();
    }

    @Test
    public void openLoadsHereOnTopOrOutside() throws Exception {
        PnMainActivity screen = userCenter(Screens.startGame().get());
        PnWebView page = Screens.page(screen);

        // Target 301 loads the url in the current page, 302 stacks a new page on top, and 303
        // hands it to another app through ACTION_VIEW.
        call(page, "{\"method\":\"open\",\"url\":\"https://a.example.com/1\",\"target\":\"301\"}");
        assertEquals("https://a.example.com/1", Screens.url(page));

        call(page, "{\"method\":\"open\",\"url\":\"https://a.example.com/2\",\"target\":\"302\"}");
        PnWebView onTop = Screens.page(screen);
        assertEquals("https://a.example.com/2", Screens.url(onTop));
        // closing the page on top leaves the one below
        call(onTop, "{\"method\":\"close\"}");
        assertFalse(screen.isFinishing());
        assertEquals(page, Screens.page(screen));

        call(page, "{\"method\":\"open\",\"url\":\"https://a.example.com/3\",\"target\":\"303\"}");
        Intent outside = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://a.example.com/3", outside.getDataString());

        // a link to an app that isn't installed, on a device with no app store: the page stays
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // An intent: url for a package nothing handles, with activity checks on. The client must
        // consume the url by returning true, and the page stays on a.example.com/1.
        String app = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end";
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, request(app, true)));
        assertEquals("https://a.example.com/1", Screens.url(page));
    }

    @Test
    public void openPageOpensTheSdksPagesWithTheirParams() throws Exception {
        PnMainActivity screen = userCenter(Screens.startGame().get());
        PnWebView page = Screens.page(screen);

        // params is a JSON string inside the call, escaped twice; its fields become the opened
        // page's page data.
        call(page, "{\"method\":\"openPage\",\"file\":\"bugreport\",\"target\":\"302\",\"params\":\"{\\\"srvid\\\":\\\"s2\\\"}\"}");
        PnWebView onTop = Screens.page(screen);
        // A file name maps to Screens.PAGES plus the name plus ".html".
        assertEquals(Screens.PAGES + "bugreport.html", Screens.url(onTop));
        assertEquals("s2", Screens.pageData(onTop).getString("srvid"));

        call(page, "{\"method\":\"openPage\",\"file\":\"openservice\",\"target\":\"301\",\"params\":\"{\\\"target\\\":\\\"survey\\\"}\"}");
        assertEquals(Screens.PAGES + "openservice.html", Screens.url(page));
        assertEquals("survey", Screens.pageData(page).getString("target"));
    }

    @Test
    public void hiddenCloseTurnsBackIntoTheExitPrompt() throws Exception {
        TestGame game = Screens.startGame().get();
        PnSDK.showWebContent(game, "https://news.example.com/");
        PnMainActivity screen = Screens.open();
        PnWebView page = Screens.page(screen);
        // With close hidden, back shows the exit prompt and the screen stays; once close is shown
        // again, back finishes the screen.
        call(page, "{\"method\":\"hideClose\",\"hidden\":true}");
        back(screen);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(screen.isFinishing());
        call(page, "{\"method\":\"hideClose\",\"hidden\":false}");
        back(screen);
        assertTrue(screen.isFinishing());

        // the home page can't be closed either
        screen = userCenter(game);
        page = Screens.page(screen);
        // homepage loads main.html in place and marks the top fragment as having its close hidden.
        call(page, "{\"method\":\"homepage\"}");
        assertEquals(Screens.PAGES + "main.html", Screens.url(page));
        assertTrue(top(screen).isHiddenClose());
        assertNull(screen.getIntent().getStringExtra("type"));
    }

    @Test
    public void closeInTheBackgroundWaitsForTheGameToComeBack() throws Exception {
        // Both controllers are kept so the game and the screen can be sent to the background
        // before close is called.
        ActivityController<TestGame> game = Screens.startGame();
        PnSDK.userCenter(game.get(), "s1", "Hero", "1.2", null);
        ActivityController<PnMainActivity> screen = Robolectric.buildActivity(PnMainActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        game.pause().stop();
        screen.pause().stop();

        // A close made while stopped is held: the screen finishes only after it is started and
        // resumed and its queued work has run.
        call(Screens.page(screen.get()), "{\"method\":\"close\"}");
        assertFalse(screen.get().isFinishing());
        screen.start().resume();
        PnHost.idle();
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void exitQuitsTheGame() throws Exception {
        TestGame game = Screens.startGame().get();
        PnMainActivity screen = userCenter(game);
        // exit is expected to make Screens.quits return true and to finish both the game and the
        // SDK screen.
        assertTrue(Screens.quits(() -> call(Screens.page(screen), "{\"method\":\"exit\"}")));
        assertTrue(game.isFinishing());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void clipboardFileAndNotificationCalls() throws Exception {
        PnMainActivity screen = userCenter(Screens.startGame().get());
        PnWebView page = Screens.page(screen);

        // A call with data writes the clipboard and returns no result; a call without data returns
        // the clipboard text under result. Each call uses its own promiseId.
        assertFalse(call(page, "{\"method\":\"clipboard\",\"promiseId\":\"1\",\"data\":\"CODE-42\"}").has("result"));
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("CODE-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("CODE-42", call(page, "{\"method\":\"clipboard\",\"promiseId\":\"2\"}").getString("result"));
        // the clipboard word that turns the private logs on
        call(page, "{\"method\":\"clipboard\",\"promiseId\":\"3\",\"data\":\"debug.pnlog.output\"}");
        // try/finally puts the static log flag back, so later tests don't inherit log output.
        try {
            call(page, "{\"method\":\"clipboard\",\"promiseId\":\"4\"}");
            assertTrue(PnLog.isOutLog);
        } finally {
            PnLog.isOutLog = false;
        }

        // The file named by path and ext comes back parsed under result; a file that isn't there
        // gives no result field.
        JSONObject config = call(page, "{\"method\":\"readFile\",\"promiseId\":\"5\",\"path\":\"pnsdk/config\",\"ext\":\"json\"}");
        assertEquals("portrait", config.getJSONObject("result").getString("custom_orientation"));
        assertFalse(call(page, "{\"method\":\"readFile\",\"promiseId\":\"6\",\"path\":\"pnsdk/none\",\"ext\":\"txt\"}").has("result"));

        // fcm with enable true must ask for POST_NOTIFICATIONS with request code 50001.
        call(page, "{\"method\":\"fcm\",\"enable\":true}");
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        assertEquals(50001, asked.requestCode);
        // once the player has forbidden it, it isn't asked again
        PnSP.put("request_notification_over", true);
        screen = userCenter(screen);
        call(Screens.page(screen), "{\"method\":\"fcm\",\"enable\":true}");
        assertNull(shadowOf(screen).getLastRequestedPermission());
    }

    @Test
    public void aSavedNumberReadsBackWithNoDefault() throws Exception {
        PnWebView page = Screens.page(userCenter(Screens.startGame().get()));
        // A number saved with persistence true must read back as 7 through get, without a default.
        call(page, "{\"method\":\"save\",\"key\":\"level\",\"value\":7,\"persistence\":true}");
        assertEquals(7, call(page, "{\"method\":\"get\",\"promiseId\":\"1\",\"key\":\"level\",\"persistence\":true}").getInt("result"));
    }

    @Test
    public void toastsShowTranslatedOrPlainText() throws Exception {
        PnMainActivity screen = userCenter(Screens.startGame().get());
        PnWebView page = Screens.page(screen);
        // toast opens toast.html with the message as its page data, as LoadedPages records;
        // androidToast instead shows a native dialog holding the text.
        call(page, "{\"method\":\"toast\",\"msg\":\"BYE\"}");
        assertEquals("{\"msg\":\"BYE\"}", LoadedPages.last("toast.html").getPageData());

        call(page, "{\"method\":\"androidToast\",\"msg\":\"Saved\"}");
        TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.tv_message_toast);
        assertEquals("Saved", text.getText().toString());
    }

    @Test
    public void aFailedLoadShowsTheErrorPage() throws Exception {
        TestGame game = Screens.startGame().get();
        PnSDK.showWebContent(game, "https://down.example.com/");
        PnMainActivity screen = Screens.open();
        PnWebView page = Screens.page(screen);
        // a sub-resource, and a cache miss, are no failure of the page
        shadowOf(page).getWebViewClient().onReceivedError(page, request("https://down.example.com/a.png", false), error("net::ERR_FAILED"));
        shadowOf(page).getWebViewClient().onReceivedError(page, request("https://down.example.com/", true), error("net::ERR_CACHE_MISS"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("https://down.example.com/", Screens.url(page));

        // A main-frame host lookup failure swaps in error.html, with the failed url as refer.
        shadowOf(page).getWebViewClient().onReceivedError(page, request("https://down.example.com/", true), error("net::ERR_NAME_NOT_RESOLVED"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Screens.PAGES + "error.html", Screens.url(page));
        assertEquals("https://down.example.com/", Screens.pageData(page).getString("refer"));
        // the game isn't reached back through a failed page
        back(screen);
        // Back on the error page shows the exit prompt rather than returning to the game.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // retry
        call(page, "{\"method\":\"open\",\"url\":\"https://down.example.com/\",\"target\":\"301\"}");
        // Opening the url again with target 301 replaces the error page with it.
        assertEquals("https://down.example.com/", Screens.url(page));
    }

    /**
     * Builds a minimal request: only the url and the main-frame flag vary, it is never a redirect
     * or a gesture, and its headers are null.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return mainFrame;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return null;
            }
        };
    }

    /**
     * The error code is always ERR_HOST_LOOKUP, so the different outcomes above rest only on the
     * description and the main-frame flag.
     */
    private static WebResourceError error(String description) {
        return new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            public CharSequence getDescription() {
                return description;
            }
        };
    }
}
