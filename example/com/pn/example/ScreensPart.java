package com.pn.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.pn.sdk.PnSDK;
import com.pn.sdk.R;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.utils.PnMessage;
import com.pn.sdk.wrappWebview.PnWebView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * The example game's screens: each SDK screen opened and closed, a deep link, and a few of the
 * pages' bridge calls, with what each returned. Android's part (creating the screen that a call
 * started) and the pages' part (their bridge calls) are played here.
 */
public class ScreensPart {

    private static PnMainActivity screen;

    /** The screen that the last call started, as Android creates it; its page, shown by name. */
    private static PnWebView open(String what) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        screen = Robolectric.buildActivity(PnMainActivity.class, intent).setup().get();
        PnWebView page = ((BaseFragment) screen.getSupportFragmentManager().findFragmentById(R.id.frameLayout)).getPnWebview();
        ExampleHost.say(what + " → " + name(page) + ", its data: " + call(page, "{\"method\":\"pageData\",\"promiseId\":\"d\"}"));
        return page;
    }

    private static String name(PnWebView page) {
        return shadowOf(page).getLastLoadedUrl().replace("file:///android_asset/pnsdk/ui/assets/html/pages/", "");
    }

    /** A bridge call; the answer that native code gave the page ({promiseId, result, error}). */
    private static String call(PnWebView page, String json) {
        String js = ExampleHost.play(page, json);
        return js == null ? null : js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'));
    }

    private static void close(PnWebView page) {
        call(page, "{\"method\":\"close\"}");
        ExampleHost.say("  close → screen ended: " + screen.isFinishing());
    }

    public static void run(ExampleGame game) throws Exception {
        Map<String, String> level = new HashMap<>();
        level.put("level", "12");
        PnSDK.userCenter(game, "s1", "Ann", "1.0.3", level);
        close(open("userCenter"));

        PnSDK.bugReport(game, "s1", "Ann", "1.0.3", null);
        PnWebView page = open("bugReport");
        ExampleHost.say("  portrait: " + (screen.getRequestedOrientation() == 1));
        // the page sends the player's report to the game server
        ExampleHost.post("/report", new JSONObject().put("srvid", "s1").put("nickname", "Ann").put("text", "The shop button does nothing"));
        ExampleHost.say("  game server's reports: " + ExampleHost.server.tracked);
        close(page);

        Map<String, String> survey = new HashMap<>();
        survey.put("roleid", "r-7");
        PnSDK.openService(game, "survey", survey);
        close(open("openService survey"));
        Map<String, String> url = new HashMap<>();
        url.put("url", "https://help.example.com/faq");
        PnSDK.openService(game, "URL", url);
        close(open("openService URL"));

        PnSDK.appReview(game, "s1", "Ann", "1.0.3", null);
        page = open("appReview");
        call(page, "{\"method\":\"storereview\"}");
        ExampleHost.say("  rate it → Play review done, then the toast " + toast());
        close(page);

        PnSDK.storeReview(game);
        close(open("storeReview"));

        PnSDK.showWebContent(game, "https://news.example.com/");
        page = open("showWebContent");
        // a few of the pages' bridge calls
        ExampleHost.say("  clipboard write → " + call(page, "{\"method\":\"clipboard\",\"promiseId\":\"c1\",\"data\":\"GIFT-2024\"}"));
        ExampleHost.say("  clipboard read → " + call(page, "{\"method\":\"clipboard\",\"promiseId\":\"c2\"}"));
        ExampleHost.say("  readFile pnsdk/config.json → " + call(page, "{\"method\":\"readFile\",\"promiseId\":\"r\",\"path\":\"pnsdk/config\",\"ext\":\"json\"}").length() + " chars");
        call(page, "{\"method\":\"openPage\",\"file\":\"openservice\",\"target\":\"302\",\"params\":\"{\\\"target\\\":\\\"events\\\"}\"}");
        PnWebView onTop = ((BaseFragment) screen.getSupportFragmentManager().findFragmentById(R.id.frameLayout)).getPnWebview();
        ExampleHost.say("  openPage 302 → " + name(onTop) + " on top, its data: " + call(onTop, "{\"method\":\"pageData\",\"promiseId\":\"d\"}"));
        call(onTop, "{\"method\":\"close\"}");
        ExampleHost.say("  close on top → back to " + name(((BaseFragment) screen.getSupportFragmentManager().findFragmentById(R.id.frameLayout)).getPnWebview()));
        close(page);

        // a deep link while signed out: the game is asked to buy
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("pnsdk://open?action=purchaseIntent&productIdentifier=gems_100"))
                .setClass(game, PnMainActivity.class);
        PnMainActivity linked = Robolectric.buildActivity(PnMainActivity.class, link).setup().get();
        ExampleHost.idle();
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("PnSDKRequestPaymentNotification".equals(sent.getAction())) {
                ExampleHost.say("deep link purchaseIntent → broadcast " + sent.getAction() + " productid " + sent.getStringExtra("productid")
                        + "; link screen ended: " + linked.isFinishing());
            }
        }
    }

    /** The toast page that PnMessage holds (nothing else reaches it): its url and data. */
    private static String toast() throws Exception {
        Field held = PnMessage.class.getDeclaredField("mPnWebView");
        held.setAccessible(true);
        PnWebView toast = (PnWebView) held.get(null);
        return shadowOf(toast).getLastLoadedUrl().replaceAll(".*/", "") + " " + toast.getPageData();
    }
}
