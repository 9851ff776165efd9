/*
 * Wraps the Facebook SDK for the host SDK: login, share dialogs, app-event reporting, and an image
 * share to another app through a FileProvider. A single lazily created instance owns one
 * CallbackManager, and both the login callback and the share dialogs register on it. Their results
 * come back only when the host Activity forwards its onActivityResult here, so that forwarding
 * must happen after login or any share call. Most methods do nothing when the facebook_appid
 * string resource is empty, and nearly every SDK call catches Throwable, so failures are logged
 * and never thrown to callers.
 */
package com.pn.sdk.thirdHelper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnHelper;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnMessage;
import com.pn.sdk.utils.PnUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Currency;

/**
 * FacebookHelper 可以进行Facebook相关的操作
 */
 public class FacebookHelper {

	private static final String TAG = "PnSDK FacebookHelper";
	//facebookAppId 从字符串资源 facebook_appid 获取
	private String facebookAppId = PnApplication.mPnApplication.getString(PnHelper.getIdentifier("facebook_appid","string"));
	/**
	 * Created on the first getInstance call and reused after that, so login and the share dialogs
	 * all use the same callbackManager.
	 */
	private static FacebookHelper instance = null;
    /**
     * Stays null when the app id is empty or SDK creation throws; onActivityResult checks for null
     * before forwarding to it.
     */
    private CallbackManager callbackManager;
    private ProfileTracker profileTracker;


	/**
	 * singleton
	 * 
	 * @return
	 */
	public static FacebookHelper getInstance() {
		if (instance != null) {
			return instance;
		}

		instance = new FacebookHelper();
		return instance;
	}

	/**
	 * private constructor
	 */
	private FacebookHelper() {
		// Field initializers run before the constructor body, so facebookAppId is already read
		// from the string resource when it is checked here.
		if (!TextUtils.isEmpty(facebookAppId)) {
			try {
				PnLog.v(TAG,"facebook create callbackManager.");
                callbackManager = CallbackManager.Factory.create();
                FacebookSdk.setAutoLogAppEventsEnabled(true);
			}catch (Throwable t){
				t.printStackTrace();
			}
		}
	}

	public static String getFacebookAppId() {
		// Reads the id through PnConfigParameterUtil, not from the string resource that the
		// instance field uses.
		return PnConfigParameterUtil.getConfig("facebook_appid");
	}

	/** 	
	 * 获取 facebook SDK version.
	 * @return if successful return version, else return "".
	 */
	public String getVersion() {
		// With no app id the SDK is treated as unavailable, and the caller gets an empty string
		// instead of a version.
		if (TextUtils.isEmpty(facebookAppId)) {
			PnLog.w(TAG, "facebookAppId is empty, getVersion false! ");
			return "";
		}
		// Stays empty if getSdkVersion throws, so callers only ever get a version or "".
		String version = "";
		try {
			version = FacebookSdk.getSdkVersion();
			PnLog.d(TAG, "FacebookSdk version: " + version);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return version;
	}

	/**
	 * 启动授权登录
	 * 首先判断Facebook是否已经登录。
	 * 如果已经登录且能取得当前Profile，直接授权成功。
	 * 否则注册登录回调，调用 logInWithReadPermissions 授权登录。
	 * 
	 * 登录结果通过 onActivityResult 转交给 callbackManager 后回调。
	 * 
	 * @param ctx
	 *            调用Activity
	 */
	public void login(final Activity ctx, final ILoginListener listener) {
		PnLog.d(TAG, "Facebook 开始登录...");
		try{
            AccessToken currentAccessToken = AccessToken.getCurrentAccessToken();
            // A token counts only when it exists and has not expired; an expired token goes
            // through a fresh login.
            boolean isLoggedIn = currentAccessToken != null && !currentAccessToken.isExpired();
            if (isLoggedIn){
                //已经登陆过
                Profile currentProfile = Profile.getCurrentProfile();
                // Without a cached Profile the code falls through to a full login even when the
                // token is valid. This shortcut reports the profile id with an empty token and
                // registers no callback.
                if (currentProfile != null){
                    listener.onLoginResult(true, currentProfile.getId(), "", "", "");
                    return;

                }
            }

            // Registration must come before logInWithReadPermissions so the result, delivered
            // later through onActivityResult and callbackManager, reaches this listener.
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    if(loginResult!=null &&loginResult.getAccessToken() != null) {
                        PnLog.d(TAG,"Facebook登录成功。");
                        String userId = loginResult.getAccessToken().getUserId();
                        // The listener always gets an empty token string; only the user id from
                        // the access token is passed on.
                        String accessToken = "";
                        PnLog.d(TAG, "userId: " + userId + "  accessToken: " + accessToken);
                        listener.onLoginResult(true, userId, accessToken, "","");
                    }else{
                        PnLog.e(TAG, "Facebook登录结束，获取AccessToken异常!");
                        listener.onLoginResult(false,"","","","Facebook获取AccessToken异常！");
                        // A success result without a token is reported as a failure, and the
                        // session is cleared so the next login starts fresh.
                        logout();
                    }
                }

                @Override
                public void onCancel() {
                    PnLog.d(TAG, "Facebook取消登录。");
                    // A cancel is reported as a failure with an empty message, so callers cannot
                    // tell it apart from other failures by message.
                    listener.onLoginResult(false,"","","","");
                }

                @Override
                public void onError(FacebookException e) {
                    PnLog.e(TAG, "Fabcebook登录发送错误: " + e.toString());
                    if (e != null) {
                        listener.onLoginResult(false,"","","",e.getMessage());
                    }else{
                        listener.onLoginResult(false,"","","","Facebook 登录错误！");
                    }
                    // Logs out after an error only when a token exists, so a half-finished session
                    // does not satisfy the isLoggedIn check next time.
                    if (AccessToken.getCurrentAccessToken() != null){
                        LoginManager.getInstance().logOut();
                    }

                }
            });
            // Asks only for the public_profile permission; the dialog runs on ctx and its result
            // comes back through that Activity.
            LoginManager.getInstance().logInWithReadPermissions(ctx, Arrays.asList("public_profile"));

        }catch (Throwable t){
			t.printStackTrace();
		}
	}

	/**
	 * Facebook 登录和分享的结果经由Activity回调返回，所以这里必须要接一下回调方法。<br>
	 * 所以，为了使用Facebook，请务必在Activity中把这个函数已回调。<br>
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		PnLog.d(TAG, "Facebook结果回调,requestCode:" + requestCode);
		// Forwarding is skipped before the SDK is initialized or when no app id is set, so pending
		// login or share callbacks never fire in that state.
		if (TextUtils.isEmpty(facebookAppId) || !FacebookSdk.isInitialized()) {
			PnLog.e(TAG, "onActivityResult(), facebookAppId is empty, or facebook not initialized! facebookAppId: " + facebookAppId);
			return;
		}
		try {
            //只处理Facebook登录和分享的请求码
            if (requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode() || requestCode == CallbackManagerImpl.RequestCodeOffset.Share.toRequestCode()){
                if(callbackManager!=null){
                    callbackManager.onActivityResult(requestCode, resultCode, data);
                }
            } else {
                PnLog.d(TAG, "onActivityResult(),not facebook login or share ,return");
                return;
            }
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * 退出登录
	 */
	public void logout() {
		PnLog.d(TAG, "Facebook登出。");
		try {
			// Clears the SDK login session; the next login call will show the login dialog again.
			LoginManager.getInstance().logOut();
		}catch (Throwable t){
			t.printStackTrace();
		}
	}

	/**
	 * 充值成功，执行上报Facebook事件。如果FacebookAppId为空的话直接返回。
	 * 
	 * @param currency
	 *            货币单位
	 * @param amount
	 *            货币数量
	 */
	public void onPaymentSuccess(String currency, float amount) {
		PnLog.d(TAG, "FacebookHelper,onPaymentSuccess: " + "currency:" + currency + " amount:" + amount);
		if (TextUtils.isEmpty(facebookAppId)) {
			PnLog.d(TAG, "FacebookAppId is empty, onPaymentSuccess return! ");
			return;
		}
		try{
			PnLog.d(TAG,"充值成功，执行上报Facebook事件。");
			// A new logger bound to the configured app id is built for each event, and no logger
			// is kept between calls.
			AppEventsLogger logger = AppEventsLogger.newLogger(PnApplication.mPnApplication, facebookAppId, null);
			PnLog.d(TAG,"转换amount: " + BigDecimal.valueOf(amount));
			PnLog.d(TAG,"转换currency: " + Currency.getInstance(currency).toString());
			// Currency.getInstance throws for a code that is not ISO 4217, and the catch below
			// then swallows it, so nothing is logged. The float is widened to double first, so a
			// value like 0.99f can reach the logger with extra digits.
			logger.logPurchase(BigDecimal.valueOf(amount), Currency.getInstance(currency));
			PnLog.d(TAG,"充值成功，完成上报Facebook事件。");
		}catch (Throwable t){
			PnLog.e(TAG,"充值成功，执行上报Facebook事件发送错误！！");
			t.printStackTrace();
		}

	}

	/**
	 * 完成注册 上报
	 */
	public void completedRegistration() {
		if (TextUtils.isEmpty(facebookAppId)) {
			PnLog.d(TAG, "FacebookAppId is empty, 取消统计完成注册事件! ");
			return;
		}
		// When PnEventHelper's trackedEvent returns true for this event name, the registration
		// event is not sent.
		if (PnEventHelper.getInstance().trackedEvent("fb_mobile_complete_registration")) {
			PnLog.d(TAG,"取消统计完成注册事件：fb_mobile_complete_registration");
			return;
		}
		try {
			
			PnLog.d(TAG,"执行统计完成注册事件：fb_mobile_complete_registration");
			AppEventsLogger logger = AppEventsLogger.newLogger(PnApplication.mPnApplication, facebookAppId, null);
			logger.logEvent("fb_mobile_complete_registration");
			
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
	}
	
	/**
	 * 创建账号
	 * 
	 * @param svrId
	 *            服务器编号
	 * @param level
	 *            玩家等级
	 */
	public void trackAccount(String svrId, Integer level) {
		if (TextUtils.isEmpty(facebookAppId)) {
			PnLog.d(TAG, "FacebookAppId is empty, trackAccount return! ");
			return;
		}
		PnLog.d(TAG, "trackAccount: " + "svrId:" + svrId + " level:" + level);
		try {
			AppEventsLogger logger = AppEventsLogger.newLogger(PnApplication.mPnApplication, facebookAppId, null);
			// The level is sent as the event's valueToSum; svrId is only written to the local log.
			// A null level throws on unboxing and the catch swallows it.
			logger.logEvent("fb_mobile_level_achieved", level);
			
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	/**
	 * 上报玩家等级变化
	 * 
	 * @param level
	 *            玩家等级
	 */
	public void trackLevel(Integer level) {
		if (TextUtils.isEmpty(facebookAppId)) {
			PnLog.d(TAG, "FacebookAppId is empty, trackLevel return! ");
			return;
		}
		PnLog.d(TAG, "trackAccount level:" + level);
		try {
			
			AppEventsLogger logger = AppEventsLogger.newLogger(PnApplication.mPnApplication, facebookAppId, null);
			// Sends the same event name as trackAccount, with the level as valueToSum.
			logger.logEvent("fb_mobile_level_achieved", level);
			
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
	}
	
	/**
	 * 教程完成统计
	 */
	public void evtCompletedTutorial(){
		if (TextUtils.isEmpty(facebookAppId)) {
			PnLog.d(TAG, "FacebookAppId is empty, evtCompletedTutorial return! ");
			return;
		}
		PnLog.d(TAG, "evtCompletedTutorial");
		// Like registration, this event is skipped when trackedEvent returns true for its name.
		if (PnEventHelper.getInstance().trackedEvent("fb_mobile_tutorial_completion")) {
			PnLog.d(TAG,"evtCompletedTutorial>> 取消统计：fb_mobile_tutorial_completion");
			return;
		}

		try {
			AppEventsLogger logger = AppEventsLogger.newLogger(PnApplication.mPnApplication, facebookAppId, null);
			logger.logEvent("fb_mobile_tutorial_completion", 0);//最后一个参数为valueToSum，值为0
			
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
	}
	
	/**
	 * 成就达成 描述
	 * 
	 * @param description
	 */
	public void evtUnlockedAchievement(String description) {
		if (TextUtils.isEmpty(facebookAppId)) {
			PnLog.d(TAG, "FacebookAppId is empty, evtUnlockedAchievement return! ");
			return;
		}
		PnLog.d(TAG, "Facebook UnlockedAchievement, description: " + description);
		try {
			AppEventsLogger logger = AppEventsLogger.newLogger(PnApplication.mPnApplication, facebookAppId, null);
			// Sends two events: the fixed achievement event, then a second event whose name is the
			// description text itself.
			logger.logEvent("fb_mobile_achievement_unlocked");
			logger.logEvent(description);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	/**
	 * Facebook事件上报
	 * 
	 * @param evtName
	 *            事件名称
	 */
	public void evtTrackTransferred(String evtName) {
		if (TextUtils.isEmpty(facebookAppId)) {
			PnLog.d(TAG, "FacebookAppId is empty, evtTrackTransferred return! ");
			return;
		}
		PnLog.d(TAG, "evtTrackTransferred:" + evtName);
		try {
			
			AppEventsLogger logger = AppEventsLogger.newLogger(PnApplication.mPnApplication, facebookAppId, null);
			// Sends the caller's string as the event name with no value or parameters.
			logger.logEvent(evtName);
			
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Facebook分享链接 先检查Facebook是否安装，没安装，直接提示没安装，并返回。
	 * 如果安装，通过ShareDialog进行分享。
	 * 
	 * @param ctx
	 *            调用Activity
	 * @param msg
	 *            分享文字
	 * @param url
	 *            分享链接
	 * @param listener
	 *            分享结果回调
	 */
	public void feedWithLink(final Activity ctx, String msg, String url, final IFeedListener listener) {
		// 首先判断Facebook是否已经安装
		if (!PnUtils.isInstalled(ctx, "com.facebook.katana")) {
			// Without the app installed the user gets a translated alert, and the listener is
			// never called.
			PnLog.e(TAG,"Facebook没有安装！");
			PnMessage.showMessageTranslate("ALERT_INSTALL_FB");
			return;
		}

		PnLog.d(TAG,"Facebook分享链接...");
		try{
			if (!FacebookSdk.isInitialized()) {
				// Initializes the SDK here if needed; ShareDialog needs an initialized SDK, and
				// the host app may not have initialized it yet.
				FacebookSdk.sdkInitialize(ctx);
			}
			ShareLinkContent content = new ShareLinkContent.Builder()
					.setQuote(msg)
					.setContentUrl(Uri.parse(url))
					.build();
			ShareDialog shareDialog = new ShareDialog(ctx);
			// Results are reported only through onError: null means success, "cancel" means the
			// user backed out, and "error" means failure. They arrive only after onActivityResult
			// forwards the Share request code.
			shareDialog.registerCallback(
					callbackManager,
					new FacebookCallback<Sharer.Result>() {
						@Override
						public void onSuccess(Sharer.Result result) {
							listener.onError(null);
							PnLog.d(TAG, "Facebook分享链接成功");
						}
						@Override
						public void onCancel() {
							PnLog.d(TAG, "Facebook取消分享链接");
							listener.onError("cancel");
						}
						@Override
						public void onError(FacebookException error) {
							if(error!=null) {
								error.printStackTrace();
								PnLog.d(TAG, "Facebook分享链接发生错误：" + error.toString());
							}else {
								PnLog.d(TAG, "Facebook分享链接发生错误");
							}
							listener.onError("error");
						}
			});
			// AUTOMATIC mode lets the SDK pick which dialog to show for this content.
			shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);

		} catch (Throwable t) {
			t.printStackTrace();
		}

		
	}

	/**
	 * 分享单张照片到Facebook
	 * 
	 * @param ctx
	 *            调用Activity
	 * @param image
	 *            图片
	 * @param listener
	 *            listener
	 */
	public void facebookFeedWithImage(final Activity ctx, Bitmap image, final IFeedListener listener){

		if (!PnUtils.isInstalled(ctx, "com.facebook.katana")) {
			PnLog.e(TAG, "Facebook没有安装！");
			PnMessage.showMessageTranslate("ALERT_INSTALL_FB");
			return;
		}
		PnLog.d(TAG,"Facebook分享图片...");
		try{

			// Unlike feedWithLink, this method does not initialize the SDK first, so it relies on
			// the SDK already being initialized.
			SharePhoto photo = new SharePhoto.Builder()
					.setBitmap(image)
					.build();

			SharePhotoContent content = new SharePhotoContent.Builder()
					.addPhoto(photo)
					.build();

			ShareDialog shareDialog = new ShareDialog(ctx);

			// Uses the same result convention as the link share: onError(null) for success,
			// "cancel" for cancel, "error" for failure.
			shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
				@Override
				public void onSuccess(Sharer.Result result) {
					PnLog.d(TAG,"Facebook分享图片成功。");
					listener.onError(null);
				}

				@Override
				public void onCancel() {
					PnLog.d(TAG,"Facebook取消分享图片。");
					listener.onError("cancel");
				}

				@Override
				public void onError(FacebookException e) {
					e.printStackTrace();
					if (e != null) {
						PnLog.e(TAG,"Facebook分享图片发生错误：" + e.getMessage());
					}else{
						PnLog.e(TAG,"Facebook分享图片发生错误。");
					}
					listener.onError("error");
				}
			});

			shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
		}catch (Throwable t){
			t.printStackTrace();
		}
	}

	/**
	 * Static, so it uses no instance state and needs no app id. It saves the bitmap as a JPEG in
	 * external cache and sends it through a FileProvider URI to the app package set on the intent.
	 */
	public static void instagramFeed(final Activity ctx, Bitmap bitmap) {
		if (bitmap == null) {
			PnLog.e(TAG,"instagramFeed bitmap is null");
			return;
		}
		FileOutputStream outStream = null;
		File file = null;
		String type ="image/*";//分享类型
		// When external storage is not mounted, the method returns without writing a file or
		// giving the user any message.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String path = ctx.getExternalCacheDir().toString() + "/" + System.currentTimeMillis() + ".jpeg";//path加上时间戳，确保分享时路径是全新的，即使分享的是相同的图片
			file = new File(path);
			if (!file.getParentFile().exists()) {
				// mkdir creates only the last directory level, and its result is not checked; a
				// failure surfaces as the stream open failing below.
				file.getParentFile().mkdir();
			}
			PnLog.d(TAG,"instagramFeed分享文件:" + path);

			try {
				outStream = new FileOutputStream(file);
				// Quality 100 is the maximum JPEG quality; a failure from open or compress is only
				// logged.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);//把压缩后的图片包存在file里
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The file could not be opened: nothing was written, so nothing is shared.
			if (outStream == null) {
				return;
			}
			try {
				outStream.flush();
				outStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The authority has to match a FileProvider declared by the host app, or getUriForFile
			// throws an IllegalArgumentException that is not caught here.
			String authority = PnUtils.getFileproviderAuthorities();
			PnLog.d(TAG,"fileprovider Path: "+authority);//通过指定的FileProvider生成分享Uri
			Uri imageFileUri = FileProvider.getUriForFile(ctx, authority, file);
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType(type);
			shareIntent.putExtra(Intent.EXTRA_STREAM, imageFileUri);
			// Setting the package limits the intent to that single app, so the chooser lists only
			// that app's targets.
			shareIntent.setPackage("com.instagram.android");
			//判断Instagram是否安装
			if (!PnUtils.isInstalled(ctx, "com.instagram.android")) {
				PnLog.e(TAG,"instagram未安装！");
				PnMessage.showMessageTranslate("ALERT_INSTALL_INSTAGRAM");
			} else {
				ctx.startActivity(Intent.createChooser(shareIntent, "Share to"));//弹出对话框
			}
		}
	}

	/**
	 * Reports a rating event at most once, as judged by trackedEvent, and only when an app id is
	 * configured.
	 */
	public void appEventNameRated() {
		//Rating上报
		if (TextUtils.isEmpty(facebookAppId)) {
			PnLog.d(TAG, "FacebookAppId is empty, appEventNameRated return! ");
			return;
		}
		PnLog.d(TAG, "appEventNameRated");
		if (PnEventHelper.getInstance().trackedEvent("fb_mobile_rate")) {
			PnLog.d(TAG,"appEventNameRated>> 取消统计：fb_mobile_rate");
			return;
		}
		try {
			AppEventsLogger logger = AppEventsLogger.newLogger(PnApplication.mPnApplication, facebookAppId, null);
			// Sends the event with valueToSum 0 and no parameter bundle.
			logger.logEvent("fb_mobile_rate",0,null);

		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
