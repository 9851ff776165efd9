/*
 * Drives the SDK's share calls from a game activity under Robolectric and checks the intents they
 * start. setUp starts the host application, marks the Facebook SDK initialized, resets the
 * PnUtils.lastClick throttle and makes the bitmap decoder reject non-image bytes. Each test
 * installs the target package if one is needed, calls a PnSDK share method and reads the started
 * intent back through share() or chosen(). share() also feeds an answer through
 * PnSDK.onActivityResult, so the callback the test passed reports the outcome into a list the test
 * checks.
 */
package com.pn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.widget.ShareDialog;
import com.pn.sdk.utils.PnUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Facebook shares (stand-in), Instagram through the FileProvider, a local image through the media store. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private Application app;
    private TestGame game;
    /**
     * An 8x8 bitmap used as the shared image in every test; the media store test also compresses
     * it to a PNG file.
     */
    private final Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);

    @Before
    public void setUp() {
        app = PnHost.start();
        // The flag is set directly instead of running an SDK start, so the share calls below are
        // not refused as uninitialized.
        FacebookSdk.initialized = true;
        // Clears the click throttle so the first share of each test is not dropped; the Instagram
        // test shows a second call within three seconds of the stored time is ignored.
        PnUtils.lastClick = 0;
        ShadowBitmapFactory.setAllowInvalidImageData(false); // the device's decoder refuses what isn't an image
        game = Robolectric.buildActivity(TestGame.class).setup().get();
    }

    /**
     * A bare PackageInfo is enough for the shadow package manager to list the package as installed
     * on the simulated device.
     */
    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The share the game started: the Facebook app answers it and the game hands the answer on. */
    private Intent share(int resultCode, Intent answer) {
        // Consumes the next activity started for result; if the game started none, started is null
        // and the next line throws, failing the test.
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(ShareDialog.ACTION_SHARE, started.intent.getAction());
        // The request code goes back unchanged so the SDK can route the answer to the callback it
        // registered for this share.
        PnSDK.onActivityResult(started.requestCode, resultCode, answer);
        return started.intent;
    }

    /** The intent inside the share chooser the game started, or null when none was. */
    private Intent chosen() {
        // getNextStartedActivity removes the intent it returns, so each call to chosen() sees at
        // most one share, and null once none is left.
        Intent chooser = shadowOf(game).getNextStartedActivity();
        if (chooser == null) return null;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT; the checks below require a
        // single image send.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        return send;
    }

    @Test
    public void facebookSharesAnswerNullCancelOrError() {
        install("com.facebook.katana");
        List<String> heard = new ArrayList<>();
        // The three shares run one after another, each answered before the next starts, so heard
        // gets one entry per share in call order.
        PnSDK.facebookFeedWithMessage(game, "Join me", "https://pn.example/invite", heard::add);
        // RESULT_OK with no answer intent counts as a success.
        Intent link = share(Activity.RESULT_OK, null);
        assertEquals("Join me", link.getStringExtra(ShareDialog.EXTRA_QUOTE));
        assertEquals("https://pn.example/invite", link.getStringExtra(ShareDialog.EXTRA_URL));

        PnSDK.facebookFeedWithImage(game, image, Map.of("scene", "win"), heard::add);
        // A cancel with no answer intent is reported as "cancel"; the photo share carries exactly
        // one photo for the one bitmap.
        Intent photo = share(Activity.RESULT_CANCELED, null);
        assertEquals(1, photo.getParcelableArrayListExtra(ShareDialog.EXTRA_PHOTOS).size());

        PnSDK.facebookFeedWithMessage(game, "Join me", "https://pn.example/invite", null, heard::add);
        // A cancel whose answer carries EXTRA_ERROR is reported as "error" rather than "cancel".
        share(Activity.RESULT_CANCELED, new Intent().putExtra(CallbackManagerImpl.EXTRA_ERROR, "network"));
        // Arrays.asList accepts the null element, so a success shows as null in the list: [null,
        // "cancel", "error"].
        assertEquals(Arrays.asList(null, "cancel", "error"), heard);
    }

    @Test
    public void instagramGetsTheImageThroughTheFileProviderAtMostOnceIn3Seconds() throws Exception {
        install("com.instagram.android");
        // Mounted storage lets the SDK write the image into the external cache directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PnSDK.instagramFeedWithImage(game, image);
        Intent send = chosen();
        assertEquals("com.instagram.android", send.getPackage());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(PnUtils.getFileproviderAuthorities(), uri.getAuthority());
        // The URI's last path segment names the written file inside the external cache; it must
        // decode as a real bitmap.
        assertNotNull(BitmapFactory.decodeFile(new File(game.getExternalCacheDir(), uri.getLastPathSegment()).getPath()));

        // This comes right after the first share, so the throttle drops it and no chooser starts;
        // the overload with a third argument shares the same throttle.
        PnSDK.instagramFeedWithImage(game, image, null);
        assertNull(chosen());
        // Moving the stored click time back three seconds stands for the wait, so the next call is
        // let through without sleeping.
        PnUtils.lastClick -= 3; // three seconds later
        PnSDK.instagramFeedWithImage(game, image);
        assertNotNull(chosen());

        // a cache that takes no file: nothing is shared
        File cache = game.getExternalCacheDir();
        // Replacing the cache directory with an empty plain file of the same name makes writing
        // the image fail.
        for (File f : cache.listFiles()) f.delete();
        cache.delete();
        new FileOutputStream(cache).close();
        // The throttle must be moved back again, or this call would be dropped for timing rather
        // than for the failed write.
        PnUtils.lastClick -= 3;
        PnSDK.instagramFeedWithImage(game, image);
        assertNull(chosen());
    }

    @Test
    public void feedWithFileSharesAReadableImageThroughTheMediaStore() throws Exception {
        File notAnImage = new File(app.getCacheDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(notAnImage)) {
            out.write("not an image".getBytes());
        }
        File png = new File(app.getCacheDir(), "win.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // the device's media store keeps what the SDK writes to the image it inserts
        Uri inserted = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        // registerOutputStream makes writes to that URI land in stored; the equality check below
        // shows the SDK's insert returned this same URI.
        shadowOf(game.getContentResolver()).registerOutputStream(inserted, stored);

        // An empty path, a text file and a missing file each start no share; the strict decoder
        // set in setUp is what makes the text file count as unreadable.
        PnSDK.feedWithFile(game, "", null);
        PnSDK.feedWithFile(game, notAnImage.getPath(), null);
        PnSDK.feedWithFile(game, new File(app.getCacheDir(), "missing.png").getPath(), null);
        assertNull(chosen());

        PnSDK.feedWithFile(game, png.getPath(), null);
        assertEquals(inserted, chosen().getParcelableExtra(Intent.EXTRA_STREAM));
        // The bytes the SDK wrote into the media store must decode, so it copied the image data
        // rather than only recording the path.
        assertNotNull(BitmapFactory.decodeByteArray(stored.toByteArray(), 0, stored.size()));
    }
}
