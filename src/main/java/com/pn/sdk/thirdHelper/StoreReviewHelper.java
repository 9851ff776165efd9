/*
 * Shows a Google Play review prompt in two chained async steps: the review-info request, then the
 * launch, each handled in a completion listener that logs the outcome and may show a message. A
 * second, private path opens the app's Play Store page by intent, first limited to the Play Store
 * app and, if that app cannot be found, opened by any app that handles market links.
 */
package com.pn.sdk.thirdHelper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnMessage;
import com.pn.sdk.utils.PnUtils;

public class StoreReviewHelper {
    private static final String TAG = "PnSDK " + StoreReviewHelper.class.getSimpleName();

    /**
     * Shows the Google Play in-app review sheet; CN builds return before any Play call. The review
     * info must be obtained before the flow can launch, so the launch sits inside the request's
     * completion listener.
     */
    public static void openStoreReview(final Activity activity) {
        if (PnUtils.isCN()) {
            PnLog.d(TAG, "国内包不需要评分");
            return;
        }
        PnLog.d(TAG, "打开Google应用内评分");
        // The manager is built from the application context, so only the launch call needs the
        // activity.
        final ReviewManager manager = ReviewManagerFactory.create(PnApplication.mPnApplication);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
                if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();
                    Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            // Success here means the review flow ended, not that a review was
                            // posted or the sheet was shown, so the alert appears either way.
                            if (task.isSuccessful()) {
                                PnLog.d(TAG, "评分结束。");
                                PnMessage.showMessageTranslate("STOREVIEW_ALERT");
                            } else {
                                PnLog.e(TAG, "评分异常。");
                                // A failed task can have no exception; in that case only the error
                                // line is logged and the user sees nothing.
                                if (task.getException() != null) {
                                    PnLog.e(TAG, "异常：" + task.getException().toString());
                                    PnMessage.showMessage(activity, task.getException().getMessage());
                                }
                            }
                        }
                    });
                } else {
                    // A failed request is only logged; the user sees no message.
                    if (task.getException() != null) {
                        PnLog.w(TAG, "评分失败：" + task.getException().toString());
                    } else {
                        PnLog.w(TAG, "评分失败。");
                    }
                }
            }
        });
    }

    private static void goStoreReview(final Activity activity) {
        PnLog.d(TAG, "goStoreReview");
        try {
            // The rated event is logged before the store opens, so it counts even if neither
            // intent below can start.
            FacebookHelper.getInstance().appEventNameRated();

            Uri uri = Uri.parse("market://details?id=" + PnApplication.mPnApplication.getPackageName());
            Intent goMarket = new Intent(Intent.ACTION_VIEW, uri);
            // Limiting the intent to the Play Store package makes startActivity throw
            // ActivityNotFoundException when that app is missing, which sends control to the
            // fallback.
            goMarket.setPackage("com.android.vending");
            activity.startActivity(goMarket);
        } catch (ActivityNotFoundException e) {
            // The fallback has no package limit, so any app that handles market links can open it;
            // if none can, this second exception is not caught and reaches the caller.
            Uri uri = Uri.parse("market://details?id=" + PnApplication.mPnApplication.getPackageName());
            Intent goMarket = new Intent(Intent.ACTION_VIEW, uri);
            goMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(goMarket);
        }
    }
}
