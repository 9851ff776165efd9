package com.pn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.thirdHelper.TapHelper;
import com.taptap.services.update.TapUpdate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    /** A pnsdk link opened from outside, as Android starts the SDK's screen for it. */
    private static PnMainActivity link(String uri) {
        // setup() runs create, start and resume, so whatever the screen does with the link has
        // happened when link returns.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClass(RuntimeEnvironment.getApplication(), PnMainActivity.class);
        return Robolectric.buildActivity(PnMainActivity.class, intent).setup().get();
    }

    private static Intent started() {
        // Returns the oldest started intent not yet read and removes it from the queue, or null
        // once the queue is empty.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Walks from the end, so the most recent broadcast with that action is returned; null when
        // none matches.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) return sent.get(i);
        }
        return null;
    }

    @Test
    public void purchaseLinkOpensThePaymentOrAsksTheGameToPay() throws Exception {
        TestGame game = Screens.startGame().get();
        GameServer server = new GameServer();
        try {
            Screens.signIn(game, server);
            PnMainActivity link = link("pnsdk://open?action=purchaseIntent&productIdentifier=gem100&svrid=s1&nonce=n1");
            // The link screen finishes itself and leaves the purchase to the screen it starts.
            assertTrue(link.isFinishing());
            PnMainActivity payment = Screens.open();
            assertEquals("payment", payment.getIntent().getStringExtra("type"));
            JSONObject data = Screens.pageData(Screens.page(payment));
            assertEquals("gem100", data.getString("productid"));
            // The link's svrid parameter reaches the payment page under the key srvid, while
            // productIdentifier becomes productid.
            assertEquals("s1", data.getString("srvid"));
            assertEquals("n1", data.getString("nonce"));

            // without server and nonce the game is asked to start the purchase
            assertTrue(link("pnsdk://open?action=purchaseIntent&productIdentifier=gem200").isFinishing());
            // With no svrid and nonce, the purchase becomes a PnSDKRequestPaymentNotification
            // broadcast carrying the product id, and no screen is started.
            assertEquals("gem200", lastBroadcast("PnSDKRequestPaymentNotification").getStringExtra("productid"));
            assertNull(started());
        } finally {
            server.stop();
        }
    }

    @Test
    public void authorizeLinkOpensTheBrowserWithTheJwtOnceSignedIn() throws Exception {
        TestGame game = Screens.startGame().get();
        GameServer server = new GameServer();
        try {
            PnHost.pointAt(server);
            // The grant URL is on the host the SDK was pointed at, and it already has a query, so
            // the JWT is appended with "&".
            String grant = server.url() + "/grant?app=1";
            String uri = "pnsdk://open?action=authorizeIntent&url=" + Uri.encode(grant);
            // signed out: the game comes up and the link waits for the sign-in
            assertTrue(link(uri).isFinishing());
            // While signed out, the link only brings up the game, and the request waits until
            // sign-in.
            assertEquals(TestGame.class.getName(), started().getComponent().getClassName());
            assertNull(started());

            // Signing in releases the waiting link. For the grant ".../grant?app=1" the browser
            // gets ".../grant?app=1&jwt=" followed by the JWT.
            String jwt = Screens.signIn(game, server);
            Intent browser = started();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(grant + "&jwt=" + jwt, browser.getDataString());
            // The waiting entry is removed from tempCache once used, so a later sign-in opens no
            // second browser.
            assertNull(PnApplication.tempCache.get("authorizeIntent"));

            // signed in: at once
            assertTrue(link(uri).isFinishing());
            assertEquals(grant + "&jwt=" + jwt, started().getDataString());

            // the jwt goes to no other host
            assertTrue(link("pnsdk://open?action=authorizeIntent&url=" + Uri.encode("https://auth.example.com/grant")).isFinishing());
            assertNull(started());
        } finally {
            server.stop();
        }
    }

    @Test
    public void updateLinkOffersTheTapUpdateElseOpensTheDownloadPage() throws Exception {
        TestGame game = Screens.startGame().get();
        TapHelper.initTapUpdate(game);
        String uri = "pnsdk://open?action=updateIntent&placeholder=" + Uri.encode("https://dl.example.com/game");
        // userAccepts is static, so the finally below resets it and later tests see a refused
        // offer.
        TapUpdate.userAccepts = false;
        assertTrue(link(uri).isFinishing());
        try {
            TapUpdate.userAccepts = true;
            link(uri);
            // When the user accepts the TapTap offer, the started intent targets the com.taptap
            // package.
            assertEquals("com.taptap", started().getPackage());
        } finally {
            TapUpdate.userAccepts = false;
        }

        // Without tap_client_token in the config, the TapTap update is skipped and the placeholder
        // URL opens in an SDK page.
        PnApplication.configJSONObject.remove("tap_client_token");
        assertTrue(link(uri).isFinishing());
        assertEquals("https://dl.example.com/game", Screens.url(Screens.page(Screens.open())));
    }

    @Test
    public void plainLinkBringsUpTheGame() throws Exception {
        Screens.startGame();
        // A link with no action only starts the game's activity and finishes.
        PnMainActivity link = link("pnsdk://open");
        assertEquals(TestGame.class.getName(), started().getComponent().getClassName());
        assertTrue(link.isFinishing());
    }
}
