/*
 * Reads or writes the system clipboard as plain text, picking one of two paths by API level. On
 * Android Q and later with a non-null activity, the work is wrapped in a Runnable and posted to
 * the activity's decor view, so it runs later on the main thread; a lifecycle callback removes the
 * Runnable if the activity is destroyed first. Otherwise the work runs at once against the
 * clipboard service of the application held in PnApplication.mPnApplication. Both paths follow one
 * rule: an empty saveText means read and a non-empty one means write. Reads deliver the first clip
 * item's text, or "" whenever any step finds nothing.
 */
package com.pn.sdk.utils;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.pn.sdk.application.PnApplication;

public class ClipboardUtil {
    private static final String TAG = "PnSDK ClipboardUtil";
    /**
     * Receives the clipboard text, which is "" rather than null when nothing could be read.
     */
    public interface ClipboardCallback{
        void invoke(String clipboardText);
    }


    /**
     * 获取剪贴板内容
     * @param activity viewactivity 在Android Q及以上版本上通过它的主线程获取数据
     * @param callback 回调，必须传
     */
    public static void getClipboardText(Activity activity,ClipboardCallback callback)
    {
        //Android Q及以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && activity!=null)
        {
            PnLog.d(TAG, "getClipboardText  >=Build.VERSION_CODES.Q");
            // Passing "" selects the read branch, and the callback fires only once the posted
            // Runnable runs, so the result is not ready when this method returns.
            getTextFromClipFroAndroidQ(activity,callback,"");
        }
        else
        {
            PnLog.d(TAG, "getClipboardText  <Build.VERSION_CODES.Q");
            // On this path the read is synchronous, so callback is invoked before the method
            // returns, and a null callback throws here.
            callback.invoke(getTextFromClip(""));
        }
    }

    /**
     * 设置剪贴板内容
     * @param activity viewactivity 在Android Q及以上版本上通过它的主线程设置数据
     * @param saveText 保存的内容，不可为空
     */
    public static void setClipboardText(Activity activity, String saveText)
    {
        //Android Q及以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && activity!=null)
        {
            PnLog.d(TAG, "setClipboardText  >=Build.VERSION_CODES.Q");
            // A null callback is allowed only because a non-empty saveText takes the write branch.
            // With an empty saveText the read branch sees the null callback and returns, so
            // nothing happens at all.
            getTextFromClipFroAndroidQ(activity,null,saveText);
        }
        else
        {
            PnLog.d(TAG, "setClipboardText  <Build.VERSION_CODES.Q");
            // The "" returned by the write branch is discarded.
            getTextFromClip(saveText);
        }
    }


    /**
     * 根据情况是获取或者设置剪贴板内容
     * @param activity
     * @param callback  当 saveText 为空时，回调不能为空
     * @param saveText 当 saveText 不为空时，为保存剪贴板内容
     */
    private static void getTextFromClipFroAndroidQ(final Activity activity, final  ClipboardCallback callback, final String saveText)
    {
        // Captures activity, callback and saveText, and runs on the main thread when the decor
        // view's queue reaches it.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboardManager==null)
                {
                    if (callback!=null)
                    {
                        callback.invoke("");
                    }
                    return;
                }
                if (TextUtils.isEmpty(saveText))
                {
                    // A read with nobody to report to returns without touching the clipboard.
                    if (callback == null)
                    {
                        return;
                    }
                    if (!clipboardManager.hasPrimaryClip()){
                        callback.invoke("");
                        return;
                    }
                    ClipData clipData = clipboardManager.getPrimaryClip();
                    if (clipData == null || clipData.getItemCount() < 1) {
                        callback.invoke("");
                        return;
                    }
                    // Only the first item is used, and any further items are ignored.
                    ClipData.Item item = clipData.getItemAt(0);
                    if (item==null)
                    {
                        callback.invoke("");
                        return;
                    }
                    // getText is null for items that hold only a URI or an intent, and
                    // TextUtils.isEmpty turns that case into "".
                    CharSequence clipText = item.getText();
                    if (TextUtils.isEmpty(clipText ))
                    {
                        callback.invoke("");
                    }else
                    {
                        callback.invoke(clipText .toString());
                    }
                }else{
                    // Replaces the current primary clip with a single plain-text item whose
                    // description label is "pnsdk data".
                    ClipData clipData = ClipData.newPlainText("pnsdk data", saveText);
                    clipboardManager.setPrimaryClip(clipData);
                }
            }
        };
        //关闭Activity时，移除可能还无法执行得任务
        activity.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Drops the Runnable if it is still queued when this activity is destroyed, so it
                // does not run against a finished activity.
                activity.getWindow().getDecorView().removeCallbacks(runnable);
            }
        });

        //加入主线程消息队列
        activity.getWindow().getDecorView().post(runnable);
    }

    /**
     * 根据情况是获取或者设置剪贴板内容
     * @param saveText 当 saveText 不为空时，为保存剪贴板内容
     * @return 当 saveText 为空时，返回剪贴板值
     */
    private static String getTextFromClip(String saveText)
    {
        // This path needs no activity, but it dereferences the static
        // PnApplication.mPnApplication, which must already be set.
        ClipboardManager clipboardManager = (ClipboardManager) PnApplication.mPnApplication.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager==null)
        {
            return "";
        }
        if (TextUtils.isEmpty(saveText))
        {
            if (!clipboardManager.hasPrimaryClip()){
                return "";
            }
            ClipData clipData = clipboardManager.getPrimaryClip();
            if (clipData == null || clipData.getItemCount() < 1) {
                return "";
            }
            ClipData.Item item = clipData.getItemAt(0);
            if (item==null)
            {
                return "";
            }
            CharSequence clipText = item.getText();
            if (TextUtils.isEmpty(clipText ))
            {
                return "";
            }else
            {
                return clipText.toString();
            }
        }else{
            ClipData clipData = ClipData.newPlainText("pnsdk data", saveText);
            clipboardManager.setPrimaryClip(clipData);
            // A write always returns "", the same value a failed read gives.
            return "";
        }

    }

}
