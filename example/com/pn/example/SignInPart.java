/*
 * Drives sign-in from terms agreement through Google, WeChat and a restricted cn player, signing
 * out after each. open() runs queued work, builds the PnMainActivity most recently queued on the
 * application, and runs the work again; page() takes the WebView of that screen's top fragment.
 * signedIn() plays the page's side after a provider answers: the /login exchange, then saves of
 * jwt, privateSigned and privateAntiAStatus, a passport notice and a close. The sleeps keep
 * sign-ins apart because the SDK rate-limits them. The cn region is set only for the last case and
 * removed at the end.
 */
package com.pn.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignInActivity;
import com.pn.sdk.LoadedPages;
import com.pn.sdk.PnSDK;
import com.pn.sdk.R;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Map;

/**
 * The example game's sign-in part: start with the terms, sign in with Google and with WeChat, the
 * account, sign out; a restricted player in the cn region gets the anti-addiction notice. The host plays the pages (their bridge calls and their game-server exchange)
 * and the providers' screens.
 */
public class SignInPart {

    public static void run(ExampleGame game) throws Exception {
        ExampleHost.say("startWithAppID: terms not agreed yet");
        // With termsAgree removed, startWithAppID opens the terms page before it continues init.
        PnSP.remove("termsAgree");
        PnSDK.startWithAppID(game, "1001", "example-key", "google", "en-US", null);
        PnMainActivity terms = open();
        WebView page = page(terms);
        ExampleHost.say("terms page: " + shadowOf(page).getLastLoadedUrl());
        // The notice's data is a JSON string nested, escaped, inside the call's JSON.
        ExampleHost.play(page, "{\"method\":\"notify\",\"notice\":\"PnSDKTermNotification\",\"data\":\"{\\\"agree\\\":true}\"}");
        ExampleHost.say("agreed; terms page closed: " + terms.isFinishing() + "; init resumed, device id "
                + PnSP.get("evsanorDeviceId", ""));

        // Google answers the main page, which exchanges its ID token at the game server
        PnSDK.signIn(game);
        PnMainActivity main = open();
        page = page(main);
        ExampleHost.say("signIn: " + shadowOf(page).getLastLoadedUrl());
        ExampleHost.play(page, "{\"method\":\"login\",\"promiseId\":\"p1\",\"provider\":\"google\",\"extra\":\"idtoken\"}");
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The extras go on the request intent before the Google activity is built, so it can
        // answer with this id and token.
        request.intent.putExtra(GoogleSignInActivity.EXTRA_ID, "g-42").putExtra(GoogleSignInActivity.EXTRA_ID_TOKEN, "google-id-token-42");
        GoogleSignInActivity google = Robolectric.buildActivity(GoogleSignInActivity.class, request.intent).setup().get();
        // Hands the Google screen's result code and intent back to the main screen, as Android
        // would.
        shadowOf(main).receiveResult(request.intent, shadowOf(google).getResultCode(), shadowOf(google).getResultIntent());
        ExampleHost.idle();
        String answer = shadowOf(page).getLastEvaluatedJavascript();
        ExampleHost.say("Google answered the page: " + answer);
        // The idtoken in this answer becomes the token for the game server's /login.
        JSONObject result = new JSONObject(answer.substring(answer.indexOf('(') + 1, answer.lastIndexOf(')'))).getJSONObject("result");
        signedIn(page, "google", result.getString("idtoken"));
        ExampleHost.say("getAccountInfo: " + account() + "; getDistinctID: " + PnSDK.getDistinctID());
        PnSDK.signOut(game);
        ExampleHost.idle();
        ExampleHost.say("signOut: getAccountInfo " + PnSDK.getAccountInfo());

        // WeChat answers the game's WXEntryActivity; the request-login page exchanges its code
        WXAPIFactory.wxAppInstalled = true;
        WXAPIFactory.authErrCode = BaseResp.ErrCode.ERR_OK;
        WXAPIFactory.authCode = "wechat-code-7";
        Thread.sleep(3000); // the pages' login: one every 3 s
        PnSDK.signIn(game);
        main = open();
        ExampleHost.play(page(main), "{\"method\":\"login\",\"promiseId\":\"p2\",\"provider\":\"wechat\",\"extra\":\"\"}");
        Intent wx = next(WXEntryActivity.class);
        Robolectric.buildActivity(WXEntryActivity.class, wx).setup();
        ExampleHost.idle();
        // After WXEntryActivity handles the code, the SDK starts a further screen, the
        // request-login page.
        PnMainActivity requestLogin = open();
        page = page(requestLogin);
        // Strips the resolvePromise( prefix and the trailing ) with regexes, leaving the answer
        // object.
        JSONObject data = new JSONObject(ExampleHost.play(page, "{\"method\":\"pageData\",\"promiseId\":\"p3\"}")
                .replaceFirst("^javascript:PnSDK.resolvePromise\\(", "").replaceFirst("\\)$", "")).getJSONObject("result");
        ExampleHost.say("WeChat answered; " + shadowOf(page).getLastLoadedUrl() + " got " + data);
        signedIn(page, data.getString("provider"), data.getString("openid"));
        ExampleHost.say("getAccountInfo: " + account());
        PnSDK.signOut(game);
        ExampleHost.idle();
        ExampleHost.say("signOut: getAccountInfo " + PnSDK.getAccountInfo() + "; getDistinctID: " + PnSDK.getDistinctID());

        // in the cn region the game server restricts this player: the sign-in keeps that, and the
        // anti-addiction check (every two minutes, headless) opens its notice, which has no close button
        PnApplication.configJSONObject.put("region", "cn");
        ExampleHost.server.restricted.add("cn-player-9");
        Thread.sleep(1000); // signIn: one a second
        PnSDK.signIn(game);
        signedIn(page(open()), "google", "cn-player-9");
        ExampleHost.say("getAccountInfo: " + account());
        // Advancing the looper clock two minutes lets the periodic check run once without a real
        // wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        WebView check = LoadedPages.last("antiaddiction.html");
        // Reads back the status that signedIn saved from the server's aa-status.
        String status = ExampleHost.play(check, "{\"method\":\"get\",\"promiseId\":\"a1\",\"key\":\"privateAntiAStatus\"}");
        ExampleHost.say("anti-addiction check " + shadowOf(check).getLastLoadedUrl() + " read " + status);
        // The query flags and target 302 ask the notice page to open with its close button
        // disabled, which the isHiddenClose check below reports.
        ExampleHost.play(check, "{\"method\":\"open\",\"url\":\"" + shadowOf(check).getLastLoadedUrl()
                + "?disable_close_btn&disable_fcm_dialog\",\"target\":\"302\"}");
        PnMainActivity notice = open();
        ExampleHost.say("notice shown: " + shadowOf(page(notice)).getLastLoadedUrl() + "; close button hidden: "
                + ((BaseFragment) notice.getSupportFragmentManager().findFragmentById(R.id.frameLayout)).isHiddenClose());
        PnSDK.signOut(game);
        ExampleHost.idle();
        PnApplication.configJSONObject.remove("region");
    }

    private static String account() {
        Map<String, Object> account = PnSDK.getAccountInfo();
        // The JWT is cut to its first 20 characters before printing; a null account prints as
        // "null".
        if (account != null) account.put("jwt", account.get("jwt").toString().substring(0, 20) + "...");
        return String.valueOf(account);
    }

    /** The page's exchange at the game server, then what it tells native code. */
    private static void signedIn(WebView page, String provider, String token) throws Exception {
        JSONObject login = ExampleHost.post("/login", new JSONObject().put("provider", provider).put("token", token));
        String jwt = login.getString("jwt");
        ExampleHost.say("game server /login " + provider + ": JWT " + jwt.substring(0, 20) + "..."
                + (login.has("aa-status") ? ", aa-status " + login.get("aa-status") : ""));
        ExampleHost.play(page, new JSONObject().put("method", "save").put("key", "jwt").put("value", jwt).put("persistence", true).toString());
        ExampleHost.play(page, "{\"method\":\"save\",\"key\":\"privateSigned\",\"value\":\"true\",\"persistence\":false}");
        // opt gives null when the server sent no aa-status, and put with null leaves the value key
        // out of the save call.
        ExampleHost.play(page, new JSONObject().put("method", "save").put("key", "privateAntiAStatus")
                .put("value", login.opt("aa-status")).put("persistence", false).toString());
        ExampleHost.play(page, "{\"method\":\"notify\",\"notice\":\"PnSDKPassportNotification\"}");
        ExampleHost.play(page, "{\"method\":\"close\"}");
    }

    /** The SDK screen the game (or the SDK) started last. */
    private static PnMainActivity open() {
        // Running queued work first makes pending startActivity calls reach the application's
        // queue.
        ExampleHost.idle();
        PnMainActivity screen = Robolectric.buildActivity(PnMainActivity.class, next(PnMainActivity.class)).setup().get();
        ExampleHost.idle();
        return screen;
    }

    private static Intent next(Class<?> screen) {
        Intent intent;
        // Non-matching intents are popped and lost; if the queue runs out, this throws instead of
        // returning null.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) return intent;
        }
        throw new IllegalStateException("no " + screen.getSimpleName() + " started");
    }

    private static WebView page(PnMainActivity screen) {
        Fragment top = screen.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        return ((BaseFragment) top).getPnWebview();
    }
}
