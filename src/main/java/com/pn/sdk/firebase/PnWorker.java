/*
 * Background job for WorkManager whose doWork logs one line and reports success immediately, so a
 * request for it finishes on its first run without retry.
 */
package com.pn.sdk.firebase;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.pn.sdk.utils.PnLog;

public class PnWorker extends Worker {

  private static final String TAG = "PnSDK PnWorker";
  public PnWorker(Context appContext, WorkerParameters workerParams) {
    super(appContext, workerParams);
  }

  @Override
  public ListenableWorker.Result doWork() {
    PnLog.d(TAG, "Performing long running task in scheduled job");
    return ListenableWorker.Result.success();
  }
}
