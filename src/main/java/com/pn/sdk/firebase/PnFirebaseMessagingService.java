/*
 * Handles Firebase Cloud Messaging callbacks. For a message with a notification payload, it
 * downloads the optional image and posts a notification through NotificationHelper. For a token
 * refresh, it stores the new token in PnSP under firebaseToken. Messages without a notification
 * payload are only logged, and a private helper can enqueue a one-time PnWorker through
 * WorkManager.
 */
package com.pn.sdk.firebase;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.workManagerPush.NotificationHelper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PnFirebaseMessagingService extends FirebaseMessagingService {

  private final String TAG = "PnSDK PnFirebaseMessagingService";
  public PnFirebaseMessagingService() {
  }

  @Override
  public void onCreate() {
    super.onCreate();
    PnLog.d(TAG, " 推送服务：PnFirebaseMessagingService onCreate");
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    PnLog.d(TAG, "From: " + remoteMessage.getFrom()+ " Priority:"+  remoteMessage.getPriority());

    // Check if message contains a notification payload.
    if (remoteMessage.getNotification() != null) {
      String body = remoteMessage.getNotification().getBody();
      String title = remoteMessage.getNotification().getTitle();
      Bitmap bitmap=null;
      Uri imageUri=remoteMessage.getNotification().getImageUrl();
      // The image is downloaded before the notification is posted, so posting waits for the
      // download. A failed or undecodable download leaves bitmap null, and the notification goes
      // out without an image.
      if (imageUri!=null){
        String imageUrl=imageUri.toString();
        bitmap=getBitmapfromUrl(imageUrl);
        PnLog.d(TAG, "Message Notification imageUrl:" + imageUrl);
      }

      PnLog.d(TAG, "Message Notification notifyTitle: " + title + "  Body: " + body);
      NotificationHelper.sendNotification(title, body,bitmap);
    }
  }

  /**
   * Stores the refreshed FCM registration token.
   *
   * @param token The new token.
   */
  @Override
  public void onNewToken(String token) {
    super.onNewToken(token);
    PnLog.d(TAG, "Firebase token update: "+ token);
    // Each refresh overwrites the same key, so readers of firebaseToken only ever see the latest
    // token.
    PnSP.put("firebaseToken", token);
  }

  /**
   * Schedule async work using WorkManager.
   */
  private void scheduleJob() {
    // Takes PnApplication.mPnApplication as the WorkManager context and enqueues a single one-time
    // request for PnWorker.
    OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(PnWorker.class).build();
    WorkManager.getInstance(PnApplication.mPnApplication)
        .beginWith(work)
        .enqueue();
  }

  private void handleNow() {
    PnLog.d(TAG, "Short lived task is done.");
  }

  private void sendRegistrationToServer(String token) {
  }


  /**
   * Any exception, from a malformed URL to a network or read error, yields null. BitmapFactory
   * also returns null for data it cannot decode, so callers must handle a null result.
   */
  public Bitmap getBitmapfromUrl(String imageUrl) {
    try {
      URL url = new URL(imageUrl);
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      connection.setDoInput(true);
      connection.connect();
      InputStream input = connection.getInputStream();
      Bitmap bitmap = BitmapFactory.decodeStream(input);
      input.close();
      connection.disconnect();
      return bitmap;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }
}
