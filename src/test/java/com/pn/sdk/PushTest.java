/*
 * Checks that the push tokens reach the pages through the bridge's params call, and that a
 * received message is shown only when it carries a notification. setUp fixes the token values
 * before PnHost.start, so the SDK's start reads them. It then opens a game page through
 * PageRecorder. Each params() call plays one bridge call on that page and returns its result
 * object.
 */
package com.pn.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.webkit.WebView;

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.pn.sdk.firebase.PnFirebaseMessagingService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoadedPages.class)
public class PushTest {
    private Application app;
    private WebView page;

    @Before
    public void setUp() throws Exception {
        PageRecorder.clear();
        // Set before PnHost.start, because pushTokensReachThePages expects exactly these values as
        // soon as the page first asks.
        FirebaseMessaging.deviceToken = "fcm-1";
        PushServiceFactory.assignedDeviceId = "ali-1";
        app = PnHost.start();
        page = PageRecorder.start(Robolectric.buildActivity(TestGame.class).setup().get());
    }

    /**
     * Numbers the promise ids p1, p2, p3 within a test, so each answer has its own id. JUnit
     * builds a new instance for each test, so the count starts again at zero.
     */
    private int calls;

    private JSONObject params() throws Exception {
        // PnHost.play returns null when no answer was evaluated, and then getJSONObject throws,
        // which fails the test.
        return PnHost.play(page, "{\"method\":\"params\",\"promiseId\":\"p" + ++calls + "\"}").getJSONObject("result");
    }

    @Test
    public void pushTokensReachThePages() throws Exception {
        // Api.init fetched the newest FCM token; the app's start registered with Aliyun push
        assertEquals("fcm-1", params().getString("fcmToken"));
        assertEquals("ali-1", params().getString("oneToken"));

        // A fresh service receives a new token. The next params call must report it, so the pages
        // read the current token rather than the one seen at start.
        Robolectric.setupService(PnFirebaseMessagingService.class).onNewToken("fcm-2");
        assertEquals("fcm-2", params().getString("fcmToken"));
    }

    @Test
    public void aNotificationMessageIsShownButADataOnlyOneIsNot() {
        PnFirebaseMessagingService service = Robolectric.setupService(PnFirebaseMessagingService.class);
        // A null notification makes this a data-only message. The size check below shows it added
        // nothing to the tray.
        service.onMessageReceived(new RemoteMessage("sender", 1, null));
        service.onMessageReceived(new RemoteMessage("sender", 1, new RemoteMessage.Notification("Raid", "Starts now", null)));

        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Raid", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Starts now", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        // The notification must be posted on the "pnPush" channel.
        assertEquals("pnPush", shown.get(0).getChannelId());
        // Tapping it opens TestGame, the activity that PnHost.start registered as the launcher.
        assertEquals(TestGame.class.getName(),
                shadowOf(shown.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
