/*
 * Runs as the WorkManager job queued by WorkManagerHelper. It reads the title and message from its
 * input data and posts them through NotificationHelper without a large icon, then reports success.
 */
package com.pn.sdk.workManagerPush;

import android.content.Context;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.pn.sdk.utils.PnLog;

public class PnWorker extends Worker {
    private static final String TAG = "PnSDK PnWorker";

    public PnWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    @Override
    public Result doWork() {
        PnLog.v(TAG, "doWork()");
        Data data = getInputData();
        String title = "";
        String message = "";
        // The keys match those WorkManagerHelper puts. A missing key gives null, replacing the ""
        // default.
        if (data != null) {
            title = data.getString("title");
            message = data.getString("message");
        }
        PnLog.d(TAG, "执行本地推送, 标题: " + title + " 内容: " + message);
        NotificationHelper.sendNotification(title, message, null);
        return Result.success();
    }
}
