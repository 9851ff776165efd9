/*
 * Walks each sign-in provider through the SDK's web pages: PnSDK.signIn queues PnMainActivity, the
 * Pages helper opens it, plays the page's bridge calls and answers the provider's activity, and
 * the page's reply is read from the last JavaScript the WebView evaluated. start() counts
 * ACTION_SDK_PASSPORT broadcasts, and assertSignedIn expects exactly one, along with the stored
 * account, distinct ID and tracker user ID. The failure test checks that the page got a reply
 * without a result and that no screen, account or broadcast followed. Sign-out is checked to undo
 * each of these.
 */
package com.pn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.facebook.AccessToken;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInActivity;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.api.Api;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.thirdHelper.GoogleHelper;
import com.pn.sdk.utils.PnMessage;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Base URL of the bundled HTML pages; tests append a page name and compare it with the URL a
     * WebView last loaded.
     */
    private static final String PAGES = "file:///android_asset/pnsdk/ui/assets/html/pages/";
    private TestGame game;
    /**
     * Incremented by the receiver registered in start(); the sign-out test sets it back to zero so
     * only the sign-out broadcast is counted.
     */
    private int passports;

    @Before
    public void start() throws Exception {
        game = Pages.start("google");
        Application app = RuntimeEnvironment.getApplication();
        // Registered on the application, so it hears the broadcast whichever activity is on
        // screen.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                passports++;
            }
        }, new IntentFilter(PnSDK.ACTION_SDK_PASSPORT), Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * jwt is the token the login returned; identifier is the provider-side value the test expects
     * as the AppsFlyer customer user ID (an ID token, a WeChat code or a phone number).
     */
    private void assertSignedIn(String jwt, String identifier) throws Exception {
        // Exactly one broadcast: a second one would mean the sign-in was announced twice.
        assertEquals(1, passports);
        Map<String, Object> account = PnSDK.getAccountInfo();
        assertEquals(Pages.uid(jwt), account.get("uid"));
        assertEquals(jwt, account.get("jwt"));
        // The distinct ID switches to the signed-in uid; after sign-out it goes back to the device
        // GUID.
        assertEquals(Pages.uid(jwt), PnSDK.getDistinctID());
        // PnInitProvider's receiver told the trackers (DataHelper.didSignIn)
        assertEquals(identifier, AppsFlyerLib.getInstance().customerUserId);
    }

    @Test
    public void googleAnswersTheMainPage() throws Exception {
        PnSDK.signIn(game);
        PnMainActivity main = Pages.open(PnMainActivity.class);
        WebView page = Pages.page(main);
        assertEquals(PAGES + "main.html", shadowOf(page).getLastLoadedUrl());

        // play returns null because the login call gets its reply only after the Google activity
        // returns.
        assertNull(Pages.play(page, "login", "provider", "google", "extra", "idtoken"));
        Pages.answer(main, GoogleSignInActivity.class, new Intent().putExtra(GoogleSignInActivity.EXTRA_ID, "g-1")
                .putExtra(GoogleSignInActivity.EXTRA_EMAIL, "g1@example.com").putExtra(GoogleSignInActivity.EXTRA_ID_TOKEN, "g-token-1"));
        // The reply arrives as a JavaScript call; lastAnswer extracts its JSON argument, whose
        // result holds the provider's openid and id token.
        JSONObject answer = new JSONObject(lastAnswer(page)).getJSONObject("result");
        assertEquals("g-1", answer.getString("openid"));
        assertEquals("g-token-1", answer.getString("idtoken"));
        // The provider is kept as loginType; the sign-out test shows signOut clears it again.
        assertEquals("google", PnSP.get("loginType", ""));

        // signedIn finishes the login on the page side and returns the issued jwt; the main screen
        // then finishes.
        String jwt = Pages.signedIn(page, "google", answer.getString("idtoken"));
        assertTrue(main.isFinishing());
        assertSignedIn(jwt, "g-token-1");
    }

    @Test
    public void wechatGoesOnInTheRequestLoginPage() throws Exception {
        // These static fields on WXAPIFactory decide what the WeChat auth reports: an installed
        // app, a success code and this auth code.
        WXAPIFactory.wxAppInstalled = true;
        WXAPIFactory.authErrCode = BaseResp.ErrCode.ERR_OK;
        WXAPIFactory.authCode = "wx-code-1";
        PnSDK.signIn(game);
        PnMainActivity main = Pages.open(PnMainActivity.class);

        assertNull(Pages.play(Pages.page(main), "login", "provider", "wechat", "extra", ""));
        // WeChat answers the game's WXEntryActivity, which hands the code to the SDK
        WXEntryActivity entry = Pages.open(WXEntryActivity.class);
        PnHost.idle();
        assertTrue(entry.isFinishing());
        assertTrue(main.isFinishing());

        PnMainActivity request = Pages.open(PnMainActivity.class);
        WebView page = Pages.page(request);
        assertEquals(PAGES + "requestlogin.html", shadowOf(page).getLastLoadedUrl());
        // The request-login page gets the provider and the WeChat code, passed as openid, through
        // pageData.
        JSONObject data = Pages.play(page, "pageData").getJSONObject("result");
        assertEquals("wechat", data.getString("provider"));
        assertEquals("wx-code-1", data.getString("openid"));

        String jwt = Pages.signedIn(page, data.getString("provider"), data.getString("openid"));
        assertTrue(request.isFinishing());
        assertSignedIn(jwt, "wx-code-1");
    }

    @Test
    public void cancelledAndFailedSignInsReachThePageAsFailures() throws Exception {
        // Loads a translation table so the error key used below maps to a readable message.
        setTexts("{\"en-US\":{\"ERROR_GOOGLE_12501\":\"Google sign-in was cancelled.\"}}");
        PnSDK.signIn(game);
        PnMainActivity main = Pages.open(PnMainActivity.class);
        WebView page = Pages.page(main);

        // Google: the user cancels; the page gets no answer and the translated reason shows
        Pages.play(page, "login", "provider", "google", "extra", "idtoken");
        // An empty result intent is a cancel: the page's reply has no result, and the dialog shows
        // the text registered for ERROR_GOOGLE_12501 above.
        Pages.answer(main, GoogleSignInActivity.class, new Intent());
        assertFailed(page);
        TextView shown = ShadowDialog.getLatestDialog().findViewById(R.id.tv_message_toast);
        assertEquals("Google sign-in was cancelled.", shown.getText().toString());

        // WeChat: an error other than a cancel or a denial is a failure too
        PnUtils.lastClick = 0;
        WXAPIFactory.wxAppInstalled = true;
        WXAPIFactory.authCode = null;
        // A communication error with no code, which is neither a cancel nor a denial.
        WXAPIFactory.authErrCode = BaseResp.ErrCode.ERR_COMM;
        Pages.play(page, "login", "provider", "wechat", "extra", "");
        Pages.open(WXEntryActivity.class);
        PnHost.idle();
        assertFailed(page);
        // After the failure the login screen stays open, no request page follows, no account is
        // stored and no broadcast was sent.
        assertFalse(main.isFinishing());
        assertNull(Pages.next(PnMainActivity.class));
        assertNull(PnSDK.getAccountInfo());
        assertEquals(0, passports);
    }

    /**
     * A failure is a reply to the last played call, with the same promiseId, that carries no
     * result key.
     */
    private static void assertFailed(WebView page) throws Exception {
        JSONObject answer = new JSONObject(lastAnswer(page));
        assertEquals(Pages.lastId, answer.getString("promiseId"));
        assertFalse(answer.has("result"));
    }

    @Test
    public void googleGivesItsIdTokenAfterAnEarlierRunsSignOut() throws Exception {
        // Clearing GoogleHelper's client and signing out with loginType google replays a sign-out
        // left by an earlier run, before this run made a client; the sign-in after it must still
        // return the id token.
        Pages.set(GoogleHelper.class, "mGoogleSignInClient", null);
        PnSP.put("loginType", "google");
        PnSDK.signOut(game);
        PnHost.idle();

        PnSDK.signIn(game);
        PnMainActivity main = Pages.open(PnMainActivity.class);
        Pages.play(Pages.page(main), "login", "provider", "google", "extra", "idtoken");
        Pages.answer(main, GoogleSignInActivity.class, new Intent().putExtra(GoogleSignInActivity.EXTRA_ID, "g-3")
                .putExtra(GoogleSignInActivity.EXTRA_ID_TOKEN, "g-token-3"));
        assertEquals("g-token-3", new JSONObject(lastAnswer(Pages.page(main))).getJSONObject("result").getString("idtoken"));
    }

    @Test
    public void smsOpensItsPageInTheSameScreen() throws Exception {
        PnSDK.signIn(game);
        // The screen is built from the intent signIn queued, so the later newIntent reaches this
        // same instance.
        ActivityController<PnMainActivity> screen =
                Robolectric.buildActivity(PnMainActivity.class, Pages.next(PnMainActivity.class)).setup();
        Pages.play(Pages.page(screen.get()), "login", "provider", "sms", "extra", "");
        // single top: Android hands the intent to the screen on top
        screen.pause().newIntent(Pages.next(PnMainActivity.class)).resume();
        // Idling lets the screen act on the new intent and load the SMS page in place.
        PnHost.idle();
        WebView page = Pages.page(screen.get());
        assertEquals(PAGES + "requestsmslogin.html", shadowOf(page).getLastLoadedUrl());
        String jwt = Pages.signedIn(page, "sms", "+8613800000000");
        assertSignedIn(jwt, "+8613800000000");
    }

    @Test
    public void muteSignInKeepsTheStoredAccountHeadless() throws Exception {
        // Logs in against the server directly and stores the jwt as an earlier run would have left
        // it.
        String jwt = Pages.post("/login", new JSONObject().put("provider", "google").put("token", "g-2")).getString("jwt");
        PnSP.put("jwt", jwt);
        PnSDK.muteSignIn(game);
        // muteSignIn starts no screen; the page runs in the WebView Api keeps, read here by
        // reflection.
        WebView page = (WebView) Pages.get(Api.class, "pnWebView");
        assertEquals(PAGES + "main.html", shadowOf(page).getLastLoadedUrl());
        // The page sees mute set, reads the stored jwt, saves privateSigned in memory only, then
        // sends the passport notice that leads to the one broadcast.
        assertTrue(Pages.play(page, "pageData").getJSONObject("result").getBoolean("mute"));
        assertEquals(jwt, Pages.play(page, "get", "key", "jwt", "persistence", true).getString("result"));
        Pages.play(page, "save", "key", "privateSigned", "value", "true", "persistence", false);
        Pages.play(page, "notify", "notice", "PnSDKPassportNotification");
        assertSignedIn(jwt, "g-2");
    }

    @Test
    public void signInOpensOneScreenASecond() throws Exception {
        while (System.currentTimeMillis() % 1000 > 700) Thread.sleep(10);
        PnSDK.signIn(game);
        PnSDK.signIn(game);
        assertNotNull(Pages.next(PnMainActivity.class));
        assertNull(Pages.next(PnMainActivity.class));
        // Sleeps to the next second boundary, after which a new call opens a screen again.
        Thread.sleep(1000 - System.currentTimeMillis() % 1000);
        PnSDK.signIn(game);
        assertNotNull(Pages.next(PnMainActivity.class));
    }

    @Test
    public void signOutClearsTheAccountAndEndsTheProviderSession() throws Exception {
        // Starts without a Facebook token, so the one checked below comes from this login.
        LoginManager.getInstance().logOut();
        PnSDK.signIn(game);
        PnMainActivity main = Pages.open(PnMainActivity.class);
        WebView page = Pages.page(main);
        Pages.play(page, "login", "provider", "facebook", "extra", "");
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        // The login result carries the user ID fb-1, which becomes the current access token's
        // user.
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtra(CallbackManagerImpl.EXTRA_USER_ID, "fb-1"));
        PnHost.idle();
        Pages.signedIn(page, "facebook", new JSONObject(lastAnswer(page)).getJSONObject("result").getString("openid"));
        assertEquals("fb-1", AccessToken.getCurrentAccessToken().getUserId());
        // Only the broadcast sent by the sign-out should be counted from here on.
        passports = 0;

        PnSDK.signOut(game);
        PnHost.idle();
        assertNull(PnSDK.getAccountInfo());
        // Sign-out empties the stored jwt, the in-memory privateSigned flag, the Facebook token
        // and loginType, and resets the distinct ID to the device GUID.
        assertEquals("", PnSP.get("jwt", ""));
        assertNull(PnApplication.tempCache.get("privateSigned"));
        assertEquals(PnUtils.getGuid(), PnSDK.getDistinctID());
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals("", PnSP.get("loginType", ""));
        assertEquals(1, passports);
        // The farewell page runs in PnMessage's WebView, and its pageData message is BYE.
        WebView bye = (WebView) Pages.get(PnMessage.class, "mPnWebView");
        assertEquals("BYE", Pages.play(bye, "pageData").getJSONObject("result").getString("msg"));
    }

    private void setTexts(String json) throws Exception {
        // The translate call goes through Api's WebView, where the error dialogs look up their
        // texts.
        Pages.play((WebView) Pages.get(Api.class, "pnWebView"), "translate", "json", json);
    }

    private static String lastAnswer(WebView page) {
        // The script is a call whose one argument is the reply JSON; cutting between the first '('
        // and the last ')' keeps any parentheses inside the JSON, e.g. cb({"m":"(x)"}) yields
        // {"m":"(x)"}.
        String js = shadowOf(page).getLastEvaluatedJavascript();
        return js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'));
    }
}
