package com.pn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import com.pn.sdk.utils.PnUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private Application app;
    private TestGame game;

    @Before
    public void setUp() {
        app = PnHost.start();
        game = Robolectric.buildActivity(TestGame.class).setup().get();
    }

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void explore() throws Exception {
        install("com.facebook.katana");
        install("com.instagram.android");
        StringBuilder got = new StringBuilder();
        PnSDK.facebookFeedWithMessage(game, "hi", "https://example.com", e -> got.append(e).append(","));
        ShadowActivity.IntentForResult r = shadowOf(game).getNextStartedActivityForResult();
        System.out.println("fb " + r.intent + " " + r.requestCode + " " + r.intent.getExtras());
        PnSDK.onActivityResult(r.requestCode, Activity.RESULT_OK, null);
        System.out.println("got " + got);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PnUtils.lastClick = 0;
        Bitmap bmp = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        PnSDK.instagramFeedWithImage(game, bmp);
        Intent i = shadowOf(game).getNextStartedActivity();
        System.out.println("insta " + i + " " + (i == null ? null : i.getExtras()));
        if (i != null) {
            Intent send = i.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("send " + send + " " + send.getExtras());
        }
        File f = new File(app.getCacheDir(), "a.png");
        try (FileOutputStream out = new FileOutputStream(f)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, out); }
        shadowOf(game).clearNextStartedActivities();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        java.io.ByteArrayOutputStream media = new java.io.ByteArrayOutputStream();
        shadowOf(game.getContentResolver()).setNextDatabaseIdForInserts(7);
        shadowOf(game.getContentResolver()).registerOutputStream(Uri.withAppendedPath(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), media);
        shadowOf(game.getContentResolver()).registerOutputStream(Uri.withAppendedPath(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "2"), media);
        System.out.println("decode " + android.graphics.BitmapFactory.decodeFile(f.getPath()));
        System.out.println("insert " + android.provider.MediaStore.Images.Media.insertImage(game.getContentResolver(), bmp, null, null));
        PnSDK.feedWithFile(game, f.getPath(), null);
        i = shadowOf(game).getNextStartedActivity();
        System.out.println("file " + i + " " + (i == null ? null : i.getExtras()));
        if (i != null) {
            Intent send = i.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("send " + send + " " + send.getExtras());
        }
        System.out.println("media " + media.size());
    }
}
