/*
 * Checks the SDK's screens. Each call starts a PnMainActivity, and the tests check its page URL,
 * the page data the page's script gets back, and what page bridge calls such as close and
 * backNavigation do. Each test begins with Screens.startGame, which resets the SDK's statics and
 * puts the game in the foreground. Screens.open then builds the screen that the last call started.
 * The tests cover the user center, the bug report's orientation, openService, the reviews both
 * outside and in region cn, and the back key.
 */
package com.pn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;

import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.wrappWebview.PnWebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoadedPages.class)
public class ScreensTest {

    @Test
    public void userCenterShowsItsPageWithTheRoleAndCloseEndsIt() throws Exception {
        TestGame game = Screens.startGame().get();
        // Extra entries reach the page data next to the role fields, as "level" shows below.
        Map<String, String> extra = new HashMap<>();
        extra.put("level", "7");
        PnSDK.userCenter(game, "s1", "Hero", "1.2", extra);

        // Built here rather than through Screens.open, so the controller is kept for the pause and
        // resume cycles further down.
        ActivityController<PnMainActivity> shown = Robolectric.buildActivity(PnMainActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        PnMainActivity screen = shown.get();
        PnWebView page = Screens.page(screen);
        assertEquals(Screens.PAGES + "usercenter.html", Screens.url(page));
        JSONObject data = Screens.pageData(page);
        assertEquals("userCenter", data.getString("target"));
        assertEquals("s1", data.getString("srvid"));
        assertEquals("Hero", data.getString("nickname"));
        assertEquals("1.2", data.getString("version"));
        assertEquals("7", data.getString("level"));

        // a screen that comes back keeps one sign-in receiver, not one per resume
        int receivers = passportReceivers();
        // Two pause and resume cycles must leave the count of sign-in receivers where it was
        // before them.
        shown.pause().resume().pause().resume();
        assertEquals(receivers, passportReceivers());

        // The page's close call finishes the screen.
        PnHost.play(page, "{\"method\":\"close\"}");
        assertTrue(screen.isFinishing());
    }

    /**
     * Counts the receivers registered on the application whose filter has the
     * "PnSDKPassportNotification" action.
     */
    private static int passportReceivers() {
        int n = 0;
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (w.getIntentFilter().hasAction("PnSDKPassportNotification")) n++;
        }
        return n;
    }

    @Test
    public void bugReportTurnsPortraitWhenTheConfigSaysSo() throws Exception {
        TestGame game = Screens.startGame().get();
        PnSDK.bugReport(game, "s1", "Hero", "1.2", null);
        PnMainActivity screen = Screens.open();
        assertEquals(Screens.PAGES + "bugreport.html", Screens.url(Screens.page(screen)));
        assertEquals("bugReport", Screens.pageData(Screens.page(screen)).getString("target"));
        // With the default config, the bug report asks for portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
        // the bug report as a service: the same rule
        PnSDK.openService(game, "bugReport", null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, Screens.open().getRequestedOrientation());

        // Once the config sets custom_orientation to "landscape", the next bug report no longer
        // asks for portrait, and its orientation is left unspecified.
        PnApplication.configJSONObject.put("custom_orientation", "landscape");
        PnSDK.bugReport(game, "s1", "Hero", "1.2", null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, Screens.open().getRequestedOrientation());
    }

    @Test
    public void openServiceShowsTheServiceOrOpensItsUrl() throws Exception {
        TestGame game = Screens.startGame().get();
        Map<String, String> survey = new HashMap<>();
        survey.put("roleid", "r9");
        PnSDK.openService(game, "survey", survey);
        PnWebView page = Screens.page(Screens.open());
        assertEquals(Screens.PAGES + "openservice.html", Screens.url(page));
        JSONObject data = Screens.pageData(page);
        assertEquals("survey", data.getString("target"));
        assertEquals("r9", data.getString("roleid"));

        Map<String, String> url = new HashMap<>();
        url.put("url", "https://help.example.com/faq");
        // The "URL" service loads the given address as the page itself, instead of
        // openservice.html.
        PnSDK.openService(game, "URL", url);
        assertEquals("https://help.example.com/faq", Screens.url(Screens.page(Screens.open())));
        // no url: nothing opens
        PnSDK.openService(game, "URL", new HashMap<>());
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void reviewsGoToThePlayReviewOutsideCn() throws Exception {
        TestGame game = Screens.startGame().get();
        PnSDK.storeReview(game);
        PnMainActivity screen = Screens.open();
        PnWebView page = Screens.page(screen);
        assertEquals(Screens.PAGES + "storereview.html", Screens.url(page));
        // The storereview bridge call runs the review flow, and the flow ends by loading
        // toast.html with the STOREVIEW_ALERT message.
        PnHost.play(page, "{\"method\":\"storereview\"}");
        // the review flow ran to its end: its toast
        assertEquals("{\"msg\":\"STOREVIEW_ALERT\"}", LoadedPages.last("toast.html").getPageData());
        PnHost.play(page, "{\"method\":\"close\"}");
        assertTrue(screen.isFinishing());

        PnSDK.appReview(game, "s1", "Hero", "1.2", null);
        page = Screens.page(Screens.open());
        assertEquals(Screens.PAGES + "appreview.html", Screens.url(page));
        assertEquals("appreview", Screens.pageData(page).getString("target"));

        // CN: neither the review screen nor the Play review
        PnApplication.configJSONObject.put("region", "cn");
        PnSDK.appReview(game, "s1", "Hero", "1.2", null);
        assertNull(shadowOf(game).getNextStartedActivity());
        // Cleared so the toast from the earlier review cannot satisfy the null check below.
        LoadedPages.clear();
        PnHost.play(page, "{\"method\":\"storereview\"}");
        assertNull(LoadedPages.last("toast.html"));
    }

    @Test
    public void backKeyGoesToThePageFirstThenClosesWebContentOrAsksToExit() throws Exception {
        TestGame game = Screens.startGame().get();
        PnSDK.userCenter(game, "s1", "Hero", "1.2", null);
        PnMainActivity screen = Screens.open();
        PnWebView page = Screens.page(screen);
        // the page handles the back key
        screen.onBackPressed();
        // The back key first asks the page through a script with a callback. An answer of "true"
        // means the page takes it, so the SDK calls proceeBackNavigation on the page.
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals("javascript:PnSDK.proceeBackNavigation()", shadowOf(page).getLastEvaluatedJavascript());
        // and hands it back: on the SDK's own pages back asks to exit the game
        PnHost.play(page, "{\"method\":\"backNavigation\"}");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(screen.isFinishing());

        // a web page without a handler: back closes it
        PnSDK.showWebContent(game, "https://news.example.com/");
        screen = Screens.open();
        page = Screens.page(screen);
        assertEquals("https://news.example.com/", Screens.url(page));
        screen.onBackPressed();
        // An answer of "false" means the page has no handler, so after the idle the screen
        // finishes.
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        PnHost.idle();
        assertTrue(screen.isFinishing());

        // the close button
        PnSDK.showWebContent(game, "https://news.example.com/");
        screen = Screens.open();
        // The close button also finishes a web content screen.
        screen.findViewById(R.id.closeBtn).performClick();
        assertTrue(screen.isFinishing());
    }
}
