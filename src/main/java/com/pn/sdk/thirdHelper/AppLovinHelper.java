/*
 * Wraps the MAX rewarded ad flow behind a shared instance. Construction reads the SDK key string
 * resource and, if it is present, initialises the AppLovin SDK. The SDK's completion callback
 * builds the rewarded ad for the configured unit id, registers this object as its listener and
 * starts the first load. After that the helper reacts to ad events: it reloads after an ad is
 * hidden or fails to show, and retries failed loads with growing delays. It turns start,
 * completion, reward and not-ready cases into broadcasts limited to the host package.
 */
package com.pn.sdk.thirdHelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnHelper;
import com.pn.sdk.utils.PnLog;
import com.evsanor.sdk.EvsaNor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Loads and shows a MAX rewarded ad. Ad events go out as the "PnSDKAdRewardsNotification"
 * broadcast, with a "status" extra; each gets its own Intent, so a reward's label and amount
 * don't carry over into later ones.
 */
public class AppLovinHelper implements MaxRewardedAdListener {
    private static final String TAG = "PnSDK AppLovinHelper";
    /**
     * getInstance discards this while rewardedAd is still null, so until an ad has been created
     * each call builds a new helper and runs initialisation again.
     */
    private static AppLovinHelper instance = null;
    /**
     * Count of consecutive load failures, used as the backoff exponent; onAdLoaded sets it back to
     * zero.
     */
    private int retryAttempt;
    /**
     * Static and set only in createRewardedAd, which runs from the SDK init callback; showAd and
     * getInstance treat null as not ready.
     */
    private static MaxRewardedAd rewardedAd;


    private AppLovinHelper(Activity activity) {
        initializeSdk(activity);
    }

    public static AppLovinHelper getInstance(Activity activity) {
        if (rewardedAd == null) {
            instance = null;
        }
        if (instance == null) {
            instance = new AppLovinHelper(activity);
        }
        return instance;
    }

    private void initializeSdk(final Activity activity) {
        //如果找不到配置项，就不进行初始化
        int appLovinKeyId = PnHelper.getIdentifier("pn_applovin_sdk_key","string");
        String appLovinKey = PnApplication.mPnApplication.getString(appLovinKeyId);
        // A missing or empty key skips all AppLovin setup, so rewardedAd stays null and showAd
        // answers with a cancel broadcast.
        if (TextUtils.isEmpty(appLovinKey)) {
            PnLog.d(TAG, "appLovinKey is empty,不初始化AppLovinSdk.");
            return;
        }
        PnLog.d(TAG, "初始化AppLovinSdk");
        try {
            AppLovinSdk.getInstance(activity).setMediationProvider("max");
            AppLovinSdk.initializeSdk(activity, new AppLovinSdk.SdkInitializationListener() {
                @Override
                public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                    PnLog.d(TAG, "Applovin SDK初始化完成，开始加载广告");
                    createRewardedAd(activity);
                }
            });
            AppLovinPrivacySettings.setIsAgeRestrictedUser(false, activity);
            AppLovinPrivacySettings.setHasUserConsent(false, activity);
            AppLovinPrivacySettings.setDoNotSell(false, activity);
        } catch (Exception e) {
            PnLog.e(TAG, "检查是否缺少AppLovin相关的库");
            e.printStackTrace();
        }
    }

    //创建并加载广告
    private void createRewardedAd(Activity activity) {
        String adUnitId = PnConfigParameterUtil.getConfig("applovin_unit_id");//广告单元id
        // Without an applovin_unit_id config value no ad is created, so rewardedAd stays null and
        // the next getInstance call initialises again.
        if (TextUtils.isEmpty(adUnitId)) {
            PnLog.e(TAG, "广告单元ID(applovin_unit_id)没有配置。");
            return;
        }
        PnLog.v(TAG, "广告单元ID: " + adUnitId);

        rewardedAd = MaxRewardedAd.getInstance(adUnitId, activity);
        rewardedAd.setListener(this);
        rewardedAd.loadAd();
    }

    public void showAd(){
        try {
            // Shows only a loaded ad; otherwise callers get a "cancel" status broadcast at once.
            if (rewardedAd != null && rewardedAd.isReady()) {
                PnLog.d(TAG, "显示广告...");
                rewardedAd.showAd();
            } else {
                PnLog.d(TAG, "广告没有准备好，取消");
                Intent intent = new Intent("PnSDKAdRewardsNotification");
                intent.putExtra("status", "cancel");
                intent.setPackage(PnApplication.mPnApplication.getPackageName());
                PnApplication.mPnApplication.sendBroadcast(intent);
            }
        }catch (Exception e){
            PnLog.e(TAG, "显示广告发生错误,检查是否缺少AppLovin相关的库");
            e.printStackTrace();
        }
    }

    public void showDebugAd(Activity activity) {
        AppLovinSdk.getInstance(activity).showMediationDebugger();
    }
    @Override
    public void onRewardedVideoStarted(MaxAd ad) {
        PnLog.d(TAG, "开始激励视频.");
        Intent intent = new Intent("PnSDKAdRewardsNotification");
        intent.putExtra("status", "start");
        intent.setPackage(PnApplication.mPnApplication.getPackageName());
        PnApplication.mPnApplication.sendBroadcast(intent);
    }
    @Override
    public void onRewardedVideoCompleted(final MaxAd ad) {
        PnLog.d(TAG, "激励视频已完成.");
        Intent intent = new Intent("PnSDKAdRewardsNotification");
        intent.putExtra("status", "complete");
        intent.setPackage(PnApplication.mPnApplication.getPackageName());
        PnApplication.mPnApplication.sendBroadcast(intent);
    }

    @Override
    public void onUserRewarded(final MaxAd ad, final MaxReward reward) {
        PnLog.d(TAG, "发放奖励.");
        // Any value other than the exact string "false", including a missing one, keeps charge
        // reporting on, provided DataHelper.canInitEvsaNor() also allows it.
        if (!TextUtils.equals(PnConfigParameterUtil.getConfig("applovin_evsanor"), "false")) {
            if (DataHelper.canInitEvsaNor()) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                Date curDate = new Date(System.currentTimeMillis());//获取当前时间
                String timeStr = sdf.format(curDate);
                PnLog.d(TAG, "timeStr:" + timeStr);
                // Gives a value from 100000 up to 999999; for example, Math.random() of 0.5 gives
                // (1 + 4.5) * 100000 = 550000.
                int randomNum = (int) ((1 + Math.random() * (9 - 1 + 1)) * 100000);  //生成一个6位随机数
                PnLog.d(TAG, "randomNum:" + randomNum);
                // The order id is the 17-digit timestamp followed by the 6-digit number, 23 digits
                // in all.
                String lastOrderId = timeStr + randomNum;
                PnLog.d(TAG, String.format(Locale.CHINA, "TapDB.onCharge(%s, iap_applovin_reward, 2, USD, applovin)", lastOrderId));
                // Each reward is reported as a charge of 2 USD under the product id
                // iap_applovin_reward.
                EvsaNor.onCharge(lastOrderId, "iap_applovin_reward", 2L, "USD", "applovin");
            }
        }

        PnLog.d(TAG, "Rewarded user: " + reward.getAmount() + " " + reward.getLabel());
        // The reward broadcast goes out whether or not the charge was reported, carrying the label
        // and amount from the MAX reward.
        Intent intent = new Intent("PnSDKAdRewardsNotification");
        intent.putExtra("status", "reward");
        intent.putExtra("label", reward.getLabel());
        intent.putExtra("amount", reward.getAmount());
        intent.setPackage(PnApplication.mPnApplication.getPackageName());
        PnApplication.mPnApplication.sendBroadcast(intent);

    }


    @Override
    public void onAdLoaded(final MaxAd maxAd) {
        // Rewarded ad is ready to be shown. rewardedAd.isReady() will now return 'true'
        // Reset retry attempt
        PnLog.d(TAG, "onAdLoaded.");
        retryAttempt = 0;
    }

    @Override
    public void onAdDisplayed(final MaxAd ad) {
        PnLog.d(TAG, "onAdDisplayed.");
    }

    @Override
    public void onAdHidden(final MaxAd ad) {
        // rewarded ad is hidden. Pre-load the next ad
        PnLog.d(TAG, "onAdHidden.");
        // Preloads the next ad as soon as one is closed so the following showAd can find it ready.
        rewardedAd.loadAd();
    }

    @Override
    public void onAdClicked(final MaxAd ad) {
        PnLog.d(TAG, "onAdClicked.");
    }

    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError error) {
        // Rewarded ad failed to load
        // Retry with exponentially higher delays up to a maximum delay (in this case 64 seconds)

        PnLog.d(TAG, "onAdLoadFailed.send cancle");
        if (error != null) {
            PnLog.d(TAG, "maxError.getMessage(): " + error.getMessage());
            PnLog.d(TAG, "maxError.getMediatedNetworkErrorMessage(): " + error.getMediatedNetworkErrorMessage());
            PnLog.d(TAG, "maxError.getCode(): " + error.getCode());
        }

        retryAttempt++;
        // The delay in seconds is 2 to the power of the attempt count, with the exponent capped at
        // 6: attempt 1 waits 2 s, attempt 3 waits 8 s, and attempt 6 or later waits 64 s.
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));

        // new Handler() binds to the calling thread's Looper, so the retry runs on the thread that
        // delivered this callback.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                rewardedAd.loadAd();
            }
        }, delayMillis);
    }

    @Override
    public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
        // Rewarded ad failed to display. Load the next ad
        PnLog.d(TAG, "onAdDisplayFailed.");
        // A display failure sends no broadcast; it only starts a new load.
        rewardedAd.loadAd();
    }
}
