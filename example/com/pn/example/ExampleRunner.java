package com.pn.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belletec.AndroidIME;
import com.belletec.eventAnalyzer.FunnyBridge;
import com.belletec.eventAnalyzer.FunnyBridgeService;
import com.pn.sdk.LoadedPages;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;

import standin.server.IngestServer;

/**
 * Plays the host's part under Robolectric (Android and the Unity engine), starts the stand-in
 * servers, and drives the example game through the SDK's jobs, printing what each step returned.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoadedPages.class) // reaches the headless pages that the SDK loads
public class ExampleRunner {

    static void say(String line) {
        ExampleHost.say(line);
    }

    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void run() throws Exception {
        // Unity's handler hands on to this one, so a crash report doesn't end the runner.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
        ExampleGame game = ExampleHost.start();
        say("SDK started; launcher: " + com.pn.sdk.utils.PnSP.get("mainClassName", ""));
        // the ad network has a rewarded ad to fill when the SDK first loads one
        MaxRewardedAd.reward = new MaxReward("coins", 10);
        SignInPart.run(game);
        PaymentPart.run(game);
        ScreensPart.run(game);
        PermissionsAdsPart.run(game);
        TrackingPushPart.run(game);
        funnyDb(game);
        ime(game);
        EvsaNorPart.run(game.getApplication());
    }

    /** Unity's calls into FunnyDB, against the ingest stand-in. */
    private void funnyDb(ExampleGame game) throws Exception {
        IngestServer ingest = new IngestServer("example-key", "example-secret");
        FunnyBridge.registerNotification((event, message) -> say("FunnySdkListener.Post " + event + " " + message));
        HashMap<String, String> info = new HashMap<>();
        info.put("accessKeyId", "example-key");
        info.put("accessKeySecret", "example-secret");
        info.put("endPoint", ingest.endPoint());
        FunnyBridgeService service = new FunnyBridgeService();
        service.reportEvent("tutorial_done", "{\"step\":4}", 0);
        service.initFunnyDB(game, info, 0, false);
        FunnyBridge bridge = FunnyBridge.getInstance();
        bridge.setUserId("player-1");
        bridge.reportCustom(1, 2, "{\"coins\":50}");
        bridge.setSDKSendType(2);
        bridge.reportEvent("shop_open", "{}");
        bridge.flush();
        waitFor(() -> ingest.messages.size() >= 8);
        for (JSONObject m : new ArrayList<>(ingest.messages)) {
            JSONObject data = m.getJSONObject("data");
            say("ingest got " + m.getString("type") + " " + data.optString("#event", data.optString("#operate"))
                    + (data.has("properties") ? " " + data.getJSONObject("properties").toString() : ""));
        }
        bridge.setSDKSendType(1);
        ingest.stop();
    }

    /** Unity's keyboard bridge on the game's activity. */
    private void ime(ExampleGame game) {
        AndroidIME.init("ChatInput", 1080, 1920, "chat");
        shadowOf(Looper.getMainLooper()).idle();
        AndroidIME.open("hello");
        AndroidIME.cleanText();
        AndroidIME.close();
        shadowOf(Looper.getMainLooper()).idle();
        for (String m : UnityPlayer.messages) {
            say("UnitySendMessage " + m);
        }
    }
}
