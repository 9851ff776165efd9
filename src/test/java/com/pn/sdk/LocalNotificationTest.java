/*
 * Checks local notifications scheduled through PnSDK.setNotification, with either a delay in
 * seconds or a Date, and through the page's setNotification call with a local date-time string.
 * WorkManager runs on a direct executor, so enqueued work runs as the main looper's clock is
 * advanced by after(). Work is tagged with the notification id, which lets work(id) inspect it.
 * Deleting with an empty id list cancels all.
 */
package com.pn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoadedPages.class)
public class LocalNotificationTest {
    private Application app;
    private WebView page;

    @Before
    public void setUp() throws Exception {
        // Cleared before PnHost.start, so no earlier page or preference object carries into this
        // test.
        PageRecorder.clear();
        app = PnHost.start();
        // What WorkManager's test helper does in place of the manifest's startup provider: the
        // same WorkManager, run on this thread with an in-memory database.
        Executor direct = Runnable::run;
        Configuration config = new Configuration.Builder().setExecutor(direct).setTaskExecutor(direct).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config, new WorkManagerTaskExecutor(direct), true));
        // page is the headless init.html that PageRecorder.start returns after starting the SDK
        // with the terms agreed.
        page = PageRecorder.start(Robolectric.buildActivity(TestGame.class).setup().get());
    }

    @After
    public void tearDown() {
        // Clears the delegate, so the next test's WorkManager is not this one.
        WorkManagerImpl.setDelegate(null);
    }

    private static void after(int seconds) {
        // Advances Robolectric's main-looper clock by that many seconds and runs what falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private List<Notification> shown() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (Notification n : shown()) titles.add(n.extras.getString(Notification.EXTRA_TITLE));
        return titles;
    }

    private List<WorkInfo> work(String id) throws Exception {
        // Work is tagged with the notification id; an empty list means nothing was enqueued for
        // it.
        return WorkManager.getInstance(app).getWorkInfosByTag(id).get();
    }

    /** The page's form: a local date and time. */
    private void pageSets(String id, long at, String title) throws Exception {
        // SimpleDateFormat uses the default time zone here, matching the local time the page
        // sends.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(at));
        PnHost.play(page, "{\"method\":\"setNotification\",\"notification_id\":\"" + id + "\",\"datetime\":\"" + date
                + "\",\"title\":\"" + title + "\",\"body\":\"now\"}");
    }

    @Test
    public void notificationsArePostedWhenDueAndATapOpensTheGame() throws Exception {
        long now = System.currentTimeMillis();
        // Due in 60 s, the Date form in 120 s, and the page form in 180 s.
        PnSDK.setNotification("energy", 60, "Energy", "Your energy is full", null);
        PnSDK.setNotification("chest", new Date(now + 120_000), "Chest", "Open it", null);
        pageSets("raid", now + 180_000, "Raid");
        // At 30 s none is due yet.
        after(30);
        assertEquals(List.of(), titles());

        // At 230 s all three are due, and they are posted in due order.
        after(200);
        assertEquals(List.of("Energy", "Chest", "Raid"), titles());
        Notification energy = shown().get(0);
        assertEquals("pnPush", energy.getChannelId());
        assertEquals("Your energy is full", energy.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(TestGame.class.getName(),
                shadowOf(energy.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void pastTimesAreSkipped() throws Exception {
        long now = System.currentTimeMillis();
        PnSDK.setNotification("chest", new Date(now - 60_000), "Chest", "Open it", null);
        pageSets("raid", now - 60_000, "Raid");
        // An unparseable datetime enqueues nothing, as do the past times above.
        PnHost.play(page, "{\"method\":\"setNotification\",\"notification_id\":\"bad\",\"datetime\":\"tomorrow\",\"title\":\"Bad\"}");
        assertTrue(work("chest").isEmpty());
        assertTrue(work("raid").isEmpty());
        assertTrue(work("bad").isEmpty());
        after(60);
        assertEquals(List.of(), titles());
    }

    @Test
    public void deleteCancelsTheGivenIdsOrAllWhenNoneAreGiven() throws Exception {
        // a and b are due in 60 s, c in 600 s.
        PnSDK.setNotification("a", 60, "A", "a", null);
        PnSDK.setNotification("b", 60, "B", "b", null);
        PnSDK.setNotification("c", 600, "C", "c", null);
        PnSDK.deleteNotifications(List.of("a"));
        assertEquals(WorkInfo.State.CANCELLED, work("a").get(0).getState());
        assertEquals(WorkInfo.State.ENQUEUED, work("b").get(0).getState());
        // At 90 s only b is posted, since a was cancelled before it was due.
        after(90);
        assertEquals(List.of("B"), titles());

        // the page's form with no ids: all
        PnHost.play(page, "{\"method\":\"deleteNotifications\",\"notification_ids\":\"[]\"}");
        assertEquals(WorkInfo.State.CANCELLED, work("c").get(0).getState());
        // At 690 s in total, C has still not been posted.
        after(600);
        assertEquals(List.of("B"), titles());
    }
}
