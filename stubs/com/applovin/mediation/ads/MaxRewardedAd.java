package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

/**
 * Stand-in for an AppLovin MAX rewarded ad (an ad service). The host sets what the ad network
 * answers: {@link #reward}, what a watched ad gives (with none, there is no ad to load: no fill),
 * and {@link #loadError}, which makes loading fail while it is set. Loading answers on the main
 * thread; showing a loaded ad plays it through: displayed, video started and completed, user
 * rewarded, hidden.
 */
public class MaxRewardedAd {
    public static volatile MaxReward reward;
    public static volatile MaxError loadError;
    private static final int NO_FILL = 204;

    private final String adUnitId;
    private MaxRewardedAdListener listener;
    private volatile MaxAd loaded;
    private MaxReward loadedReward;

    private MaxRewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        return new MaxRewardedAd(adUnitId);
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                MaxError error = loadError;
                MaxReward given = reward;
                if (error == null && given == null) {
                    error = new MaxError(NO_FILL, "No Fill", "");
                }
                if (error != null) {
                    listener.onAdLoadFailed(adUnitId, error);
                    return;
                }
                loadedReward = given;
                loaded = new MaxAd();
                listener.onAdLoaded(loaded);
            }
        });
    }

    public boolean isReady() {
        return loaded != null;
    }

    public void showAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                MaxAd ad = loaded;
                if (ad == null) {
                    return;
                }
                loaded = null;
                listener.onAdDisplayed(ad);
                listener.onRewardedVideoStarted(ad);
                listener.onRewardedVideoCompleted(ad);
                listener.onUserRewarded(ad, loadedReward);
                listener.onAdHidden(ad);
            }
        });
    }
}
