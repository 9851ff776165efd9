/*
 * Schedules one-off local notifications through WorkManager and cancels them by tag. The String
 * and Date overloads of workEnqueue convert the target time to epoch milliseconds and subtract the
 * current time. They drop targets already past and hand the remaining delay to the millisecond
 * overload. That overload builds the request with title and message as input data for PnWorker,
 * tagged with the caller's id. deleteWork later cancels by that tag.
 */
package com.pn.sdk.workManagerPush;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.DateUtil;
import com.pn.sdk.utils.PnLog;

import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class WorkManagerHelper {
    private static final String TAG = "PnSDK WorkManagerHelper";

    /**
     * 延迟毫秒数的方式
     */
    public static void workEnqueue(String id, long delayTimeMillisSeconds, String title, String message, Map extraMap) {
        PnLog.d(TAG, "延迟执行通知任务：");
        PnLog.d(TAG, "id: " + id + " title: " + title + " message: " + message + " delayTimeMillisSeconds: " + delayTimeMillisSeconds);


        // Only title and message reach the worker, under the keys PnWorker reads.
        Data data = new Data.Builder()
                .putString("title", title)
                .putString("message", message)
                .build();

        // A delay of 0 lets the job run as soon as WorkManager allows.
        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(PnWorker.class)
                .setInitialDelay(delayTimeMillisSeconds, TimeUnit.MILLISECONDS)
                .setInputData(data)
                .addTag(id)
                .build();
        WorkManager.getInstance(PnApplication.mPnApplication).enqueue(oneTimeWorkRequest);
    }

    /**
     * 指定时间的方式
     */
    public static void workEnqueue(String id, String targetDate, String title, String message, Map extraMap) {
        PnLog.d(TAG, "指定时间执行通知任务：");
        long systemCurrentTimeMillis = System.currentTimeMillis();
        long targetStirngDateMilliseconds = getDelayMilliseconds(targetDate);
        // A target 30 seconds ahead gives 30000. An unparsable string makes getDelayMilliseconds
        // return 0, so the difference is negative and nothing is queued.
        long delayTimeMillis = targetStirngDateMilliseconds - systemCurrentTimeMillis;
        // Only strictly negative delays are dropped, so a target equal to now is still queued.
        if (delayTimeMillis < 0) {
            PnLog.d(TAG, "时间已成为过去时，不加入任务！");
            return;
        }
        PnLog.d(TAG, "delayTimeMillis: " + delayTimeMillis);

        workEnqueue(id, delayTimeMillis, title, message, extraMap);
    }

    /**
     * 特定时间的方式
     */
    public static void workEnqueue(String id, Date targetDate, String title, String message, Map extraMap) {
        PnLog.d(TAG, "特定时间执行通知任务：");
        long systemCurrentTimeMillis = System.currentTimeMillis();

        // targetDate must be non-null, because getDelayMilliseconds calls its toString.
        long targetStirngDateMilliseconds = getDelayMilliseconds(targetDate);
        long delayTimeMillis = targetStirngDateMilliseconds - systemCurrentTimeMillis;
        if (delayTimeMillis < 0) {
            PnLog.d(TAG, "时间已成为过去时，不加入任务！");
            return;
        }
        PnLog.d(TAG, "delayTimeMillis: " + delayTimeMillis);
        workEnqueue(id, delayTimeMillis, title, message, extraMap);
    }

    /**
     * 删除通知任务
     */
    public static void deleteWork(List<String> ids) {
        PnLog.d(TAG, "删除通知任务");
        // A null or empty list cancels all unfinished WorkManager jobs of the app, not only the
        // ones queued here.
        if (ids == null || ids.isEmpty()) {
            PnLog.d(TAG, "ids is null , delete all work!");
            WorkManager.getInstance(PnApplication.mPnApplication).cancelAllWork();
            return;
        }

        for (String id : ids) {
            PnLog.d(TAG, "cancelAllWorkByTag is: " + id);
            // Cancels every job carrying this tag. An id with no jobs has no effect.
            WorkManager.getInstance(PnApplication.mPnApplication).cancelAllWorkByTag(id);
        }
    }


    /**
     * 获得 流逝的毫秒数
     */
    private static long getDelayMilliseconds(Date date) {
        PnLog.d(TAG, "getDelayMilliseconds(Date),string date: " + date.toString());
        long result = DateUtil.dateToLong(date);
        PnLog.d(TAG, "long time: " + result);
        return result;
    }

    /**
     * 获得 流逝的毫秒数
     */
    private static long getDelayMilliseconds(String stringDate) {
        PnLog.d(TAG, "getDelayMilliseconds(String),string date: " + stringDate);

        // Stays 0 if parsing fails, which callers then see as a past target.
        long result = 0;
        try {
            // The string must follow this pattern, with hours 00 to 23 and a space between the
            // date and the time.
            result = DateUtil.stringToLong(stringDate, "yyyy-MM-dd HH:mm:ss");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        PnLog.d(TAG, "long time: " + result);
        return result;
    }

}
