/*
 * Sets up Alibaba Cloud push from the configured app key and secret. initCloudChannel checks the
 * config first, then creates a notification channel on Android O and later, and initialises
 * PushServiceFactory with the global PnApplication. Only when PnUtils.isCN() is false does it go
 * on to registerPush. registerPush checks the config again, registers the device and stores the
 * returned device id in PnSP. It then sets the small notification icon from manifest meta-data
 * when one is declared.
 */
package com.pn.sdk.ali.cloud;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushInitConfig;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnUtils;

/**
 * 初始化阿里推送服务
 */
public class AliCloudHelper {

	private static final String TAG = "PnSDK " + AliCloudHelper.class.getSimpleName();

	/**
	 * applicationContext is used only for the notification channel; initialisation and
	 * registration both use PnApplication.mPnApplication.
	 */
	public static void initCloudChannel(final Context applicationContext) {

		PnLog.d(TAG, "初始化阿里推送...");

		try {

			// Missing credentials end the method before any channel or push setup is done.
			if (!isConfig()) return;

			String alipushId = PnConfigParameterUtil.getConfig("alipush_id");
			String alipushSecret = PnConfigParameterUtil.getConfig("alipush_secret");

			// 创建 Android 8.0 通知渠道
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				createNotificationChannel(applicationContext);
			}

			PushInitConfig pushInitConfig = new PushInitConfig.Builder()
					.application(PnApplication.mPnApplication)
					.appKey(alipushId)
					.appSecret(alipushSecret)
					.build();
			// 初始化 PushService
			PushServiceFactory.init(pushInitConfig);

			// When isCN() is true the method stops after init and does not register here.
			if (!PnUtils.isCN()) {
				PnLog.d(TAG, "国际版，注册阿里推送..国际版不应有阿里推送，这里只是为了防止特殊需求，国际版使用阿里推送");
				registerPush();
			}

		} catch (Throwable e) {

			// Catching Throwable also covers linkage errors raised when the push library's classes
			// are absent at runtime, so a build without it keeps running.
			PnLog.e(TAG, "初始化阿里推送>>失败！检查是否缺少包！");
			e.printStackTrace();

		}

	}

	/**
	 * True only when both alipush_id and alipush_secret are non-empty; the secret is masked as
	 * asterisks in the log.
	 */
	private static boolean isConfig() {

		boolean isConfig = true;

		String alipushId = PnConfigParameterUtil.getConfig("alipush_id");
		String alipushSecret = PnConfigParameterUtil.getConfig("alipush_secret");

		PnLog.d(TAG, "AlipushId: " + alipushId + ", AlipushSecret: " + (TextUtils.isEmpty(alipushSecret) ? "" : "******"));

		if (TextUtils.isEmpty(alipushId) || TextUtils.isEmpty(alipushSecret)) {

			PnLog.w(TAG, "没有配置，结束！");
			isConfig = false;

		}

		return isConfig;

	}

	/**
	 * Public and self-checking, so it can be called directly; the token only appears once the
	 * asynchronous callback succeeds.
	 */
	public static void registerPush() {

		try {

			PnLog.d(TAG, "注册阿里推送...");

			if (!isConfig()) return;

			final CloudPushService pushService = PushServiceFactory.getCloudPushService();
			pushService.register(PnApplication.mPnApplication, new CommonCallback() {

				@Override
				public void onSuccess(String s) {

					PnLog.d(TAG, "注册阿里推送success！");

					// 获取到deviceToken
					String deviceToken = pushService.getDeviceId();
					// The device id is read from the service rather than from the callback
					// argument s.
					PnSP.put("oneToken", deviceToken);

				}

				@Override
				public void onFailed(String errorCode, String errorMsg) {

					PnLog.e(TAG, "注册阿里推送failed! errorcode:" + errorCode + ", errorMessage:" + errorMsg);

				}

			});

			// -1 marks "no icon found", matching the default passed to getInt.
			int iconResource = -1;
			try {

				ApplicationInfo app = PnApplication.mPnApplication.getPackageManager().getApplicationInfo(
						PnApplication.mPnApplication.getPackageName(),
						PackageManager.GET_META_DATA);
				if (app != null && app.metaData != null) {
					// Reuses the icon declared for Firebase messaging's default notification, so
					// one manifest entry serves both push paths.
					iconResource = app.metaData.getInt(
							"com.google.firebase.messaging.default_notification_icon", -1);
				}

			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			if (iconResource != -1) {

				PnLog.d(TAG, "注册阿里推送iconResource");
				pushService.setNotificationSmallIcon(iconResource);

			}

		} catch (Throwable e) {

			PnLog.e(TAG, "注册阿里推送失败！检查是否缺少包！");
			e.printStackTrace();

		}

	}

	// Android 8.0 通知渠道
	@TargetApi(Build.VERSION_CODES.O)
	private static void createNotificationChannel(Context applicationContext) {

		PnLog.d(TAG, "createNotificationChannel()");

		NotificationManager mNotificationManager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// Android leaves an existing channel with the same id in place, so repeat calls do not
		// create duplicates.
		String id = "ALI";
		CharSequence name = "Notification";
		String description = "";
		int importance = NotificationManager.IMPORTANCE_HIGH;
		NotificationChannel mChannel = new NotificationChannel(id, name, importance);
		mChannel.setDescription(description);
		mChannel.enableLights(true);
		// 设置提示灯颜色
		mChannel.setLightColor(Color.RED);
		mChannel.enableVibration(true);
		// 设置振动模式
		mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
		mNotificationManager.createNotificationChannel(mChannel);

	}

}
