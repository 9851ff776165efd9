/*
 * Posts a local notification that reopens the app's launch activity when tapped. sendNotification
 * builds the launch intent and gets a small icon from getIconResource: the manifest meta-data icon
 * first, then the launcher activity's icon. It then makes sure the channel exists and posts under
 * the static counter nId, which it increments afterwards. The method is static and synchronized,
 * so two concurrent calls cannot read the same nId.
 */
package com.pn.sdk.workManagerPush;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnLog;

public class NotificationHelper {
    private static final String TAG = "PnSDK NotificationHelper";


    /**
     * Next notification id. It starts at 1000 and is only changed inside the class-locked
     * sendNotification. After two notifications it holds 1002, and it starts again at 1000 in a
     * new process.
     */
    private static int nId = 1000;

    /**
     * 发送通知。
     */
    public static synchronized void sendNotification(String mTitle, String messageBody, Bitmap icon) {
        PnLog.d(TAG, "发送通知。标题: " + mTitle + " 内容: " + messageBody);

        PackageManager myPackageManager = PnApplication.mPnApplication.getPackageManager();
        Intent intent = myPackageManager.getLaunchIntentForPackage(PnApplication.mPnApplication.getPackageName());
        // CLEAR_TOP closes any activities above an already running launch activity instead of
        // stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Every notification uses request code 0 and the same launch intent, so all of them share
        // one equivalent immutable PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(PnApplication.mPnApplication, 0, /* Request code */
                intent, PendingIntent.FLAG_IMMUTABLE);

        String id = "pnPush";
        int smallIcon = getIconResource(myPackageManager, intent);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(PnApplication.mPnApplication, id)
                .setSmallIcon(smallIcon)
                .setContentTitle(mTitle)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        if (icon != null) {
            notificationBuilder.setLargeIcon(icon);
        }

        NotificationManager notificationManager =
                (NotificationManager) PnApplication.mPnApplication.getSystemService(Context.NOTIFICATION_SERVICE);

        // Creating a channel whose id already exists leaves it in place, so doing this on each
        // call keeps "pnPush" present before notify.
        NotificationChannel mChannel = new NotificationChannel(id, "Notification", NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(mChannel);

        notificationManager.notify(nId, notificationBuilder.build());
        nId++;
    }

    /**
     * 获得icon
     */
    private static int getIconResource(PackageManager myPackageManager, Intent intent) {
        // -1 marks "no icon found yet" and triggers the fallback below.
        int icon = -1;
        try {
            ApplicationInfo ai = myPackageManager.getApplicationInfo(PnApplication.mPnApplication.getPackageName(), PackageManager.GET_META_DATA);
            if (ai != null && ai.metaData != null) {
                // Reads the resource id stored in application meta-data under the default
                // notification icon key. A missing key yields -1.
                icon = ai.metaData.getInt("com.google.firebase.messaging.default_notification_icon", -1);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (icon == -1) {
            PnLog.d(TAG, "获得icon失败");
            // Fallback: the icon resource of the activity that the launch intent resolves to.
            ResolveInfo resolveinfo = myPackageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            icon = resolveinfo.getIconResource();
            PnLog.d(TAG, "AndroidManifest中没有配置meta data，,使用AppIcon");
        }
        return icon;
    }

}
