/*
 * Covers permission requests, the QR scan, a Facebook share and rewarded ads, and also plays the
 * parts of the user and the other apps. For each permission, answer() builds the screen that
 * requestPermissions started and plays the PERMIT call. It then sets the application's permission
 * state and delivers the dialog result between pause and resume. Finally it prints the page's
 * answer and closes the screen. next() walks the game's queue of started activities and drops
 * every intent that doesn't match, so the calls have to stay in this order.
 */
package com.pn.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import com.google.zxing.client.android.CaptureActivity;
import com.pn.sdk.PnSDK;
import com.pn.sdk.R;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.permissions.IRequestPermissionsListener;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The example game's permissions, QR scan, share and rewarded-ad part: the calls a game makes, and the
 * host's part (the user answering the permission dialog, the camera, the Facebook app, the ad network).
 */
public class PermissionsAdsPart {

    public static void run(ExampleGame game) throws Exception {
        Application app = game.getApplication();
        PnSDK.requestPermissions(game, said("CAMERA"), true, Manifest.permission.CAMERA);
        answer(game, Manifest.permission.CAMERA, true);
        // The refusal path: the permission is denied, and the screen is closed by the player.
        PnSDK.requestPermissions(game, said("READ_PHONE_STATE"), false, Manifest.permission.READ_PHONE_STATE);
        answer(game, Manifest.permission.READ_PHONE_STATE, false);

        PnSDK.scanQRCode(game, text -> ExampleHost.say("scanQRCode: onScanComplete " + text), null);
        Intent scanner = next(game, CaptureActivity.class);
        // The scanned text is handed over as the CaptureActivity extra, and the scan result is
        // expected to reach onScanComplete.
        Robolectric.buildActivity(CaptureActivity.class, scanner.putExtra(CaptureActivity.EXTRA_SCAN_TEXT, "https://pn.example/pc-login?code=42")).setup();

        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        // Registering the package makes the Facebook app appear installed to the package manager.
        shadowOf(app.getPackageManager()).installPackage(facebook);
        PnSDK.facebookFeedWithMessage(game, "Join me", "https://pn.example/invite",
                error -> ExampleHost.say("facebookFeedWithMessage: onError(" + error + ")" + (error == null ? ", shared" : "")));
        // the Facebook app answers the share, and the game hands its result to the SDK
        PnSDK.onActivityResult(shadowOf(game).getNextStartedActivityForResult().requestCode, Activity.RESULT_OK, null);

        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The amount defaults to 0 when absent; a "reward" status with amount 10 and label
                // "coins" prints "reward 10 coins".
                ExampleHost.say("PnSDKAdRewardsNotification: " + intent.getStringExtra("status")
                        + ("reward".equals(intent.getStringExtra("status")) ? " " + intent.getIntExtra("amount", 0) + " " + intent.getStringExtra("label") : ""));
            }
        }, new IntentFilter(PnSDK.ACTION_AD_REWARDS), Context.RECEIVER_NOT_EXPORTED);
        ExampleHost.say("showAdWithExtra");
        PnSDK.showAdWithExtra(game, null); // cancelled if the ad hasn't loaded yet
        ExampleHost.idle();
        ExampleHost.say("showAdWithExtra, once the ad has loaded");
        // The idle above let the load run, so this call can find an ad ready.
        PnSDK.showAdWithExtra(game, null);
        ExampleHost.idle();
    }

    /**
     * Each listener carries the short permission name so its output line shows which request
     * answered.
     */
    private static IRequestPermissionsListener said(final String permission) {
        return new IRequestPermissionsListener() {
            @Override
            public void onSuccess() {
                ExampleHost.say("requestPermissions(" + permission + "): onSuccess");
            }

            @Override
            public void onFailed() {
                ExampleHost.say("requestPermissions(" + permission + "): onFailed");
            }
        };
    }

    /** The next activity of class `type` that `from` started, passing over others. */
    private static Intent next(Activity from, Class<?> type) {
        // Every intent popped before a match is discarded, and null is returned once the queue is
        // empty.
        for (Intent intent; (intent = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) return intent;
        }
        return null;
    }

    /**
     * The permission page opens and asks (PERMIT); the user answers the system's dialog; the page
     * closes by itself when allowed, and the player closes it after a refusal.
     */
    private static void answer(Activity game, String permission, boolean grant) {
        ActivityController<PnMainActivity> screen = Robolectric.buildActivity(PnMainActivity.class, next(game, PnMainActivity.class)).setup();
        ExampleHost.idle();
        // The page belongs to the fragment currently in frameLayout.
        WebView page = ((BaseFragment) screen.get().getSupportFragmentManager().findFragmentById(R.id.frameLayout)).getPnWebview();
        ExampleHost.play(page, "{\"method\":\"permission\",\"promiseId\":\"a\",\"action\":\"PERMIT\",\"permission\":\"" + permission + "\"}");
        Application app = game.getApplication();
        // The state is set on the application before the result arrives, so a check made while
        // handling the result sees it.
        if (grant) shadowOf(app).grantPermissions(permission);
        else shadowOf(app).denyPermissions(permission);
        // Pausing and resuming around the result follows the sequence the system dialog produces:
        // the screen is paused while the dialog is shown and resumed after it.
        screen.pause();
        screen.get().onRequestPermissionsResult(50001, new String[]{permission},
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        screen.resume();
        ExampleHost.idle();
        String js = shadowOf(page).getLastEvaluatedJavascript();
        ExampleHost.say("permission page: PERMIT " + permission.replace("android.permission.", "") + " answered "
                + js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        ExampleHost.play(page, "{\"method\":\"close\"}");
    }
}
