/*
 * Shows short messages to the user, either as an untitled, non-focusable dialog on an activity
 * that closes itself after a delay, or as a centered Toast built from the application context. The
 * Toast path is used when no activity can be found or when building the dialog throws. The
 * showMessageTranslate overloads instead build a PnWebView on the main thread, load a bundled
 * toast.html page and hand it the message key as JSON through onPageData. Each such call replaces
 * the shared mPnWebView. The private offset helpers read a stored safeInsetLeft value and the
 * system navigation bar height.
 */
package com.pn.sdk.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.pn.sdk.R;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wrappWebview.JsUtils;
import com.pn.sdk.wrappWebview.PnWebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 自定义消息提示框
 */
public class PnMessage {
    /**
     * Shared by both showMessageTranslate overloads; each message replaces it.
     */
    private static PnWebView mPnWebView = null;
    private final static String TAG = "PnSDK PnMessage";

    /**
     * 显示消息提示框
     *
     * @param msg
     */
    public static void showMessage(String msg) {
        // Passing a null activity lets the two-argument version pick
        // PnApplication.currentActivity, or fall back to a Toast.
        showMessage(null, msg);
    }

    /**
     * 显示消息提示框,2~3秒后自动消失
     *
     * @param activity
     * @param msg
     */
    public static void showMessage(Activity activity, final String msg) {
        // A null or empty message shows nothing at all, on either path.
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        // The activity is chosen in order: the one passed in, then PnApplication.currentActivity,
        // then none, in which case a LENGTH_LONG Toast is shown instead.
        if (activity == null) {
            if (PnApplication.currentActivity != null) {
                activity = PnApplication.currentActivity;
            }
            if (activity == null) {
                PnLog.w(TAG, "showMessage(" + msg + "),activity为空，使用默认Toast");
                showMessage(msg, Toast.LENGTH_LONG);
                return;
            }
        }

        try {
            // Any exception while building or showing the dialog is caught below and falls back to
            // the Toast path.
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题
            dialog.setCancelable(false);
            // The layout is inflated from the application context, not the activity, so only the
            // dialog itself is tied to the activity.
            LayoutInflater layoutInflater = LayoutInflater.from(PnApplication.mPnApplication);
            View customView = layoutInflater.inflate(R.layout.toast_view, null);
            TextView textView = (TextView) customView.findViewById(R.id.tv_message_toast);
            textView.setText(msg);
            dialog.setContentView(customView);
            dialog.setCanceledOnTouchOutside(true);
            Window window = dialog.getWindow();
            if (window != null) {
                //把原来的默认背景去掉
                window.setBackgroundDrawable(new ColorDrawable(0));
                WindowManager.LayoutParams wlp = window.getAttributes();
                //提示框不获取焦点
                wlp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                // The flags field was assigned rather than OR-ed, so FLAG_NOT_FOCUSABLE is the
                // only flag written back; a non-focusable window leaves key input with the
                // activity underneath.
                window.setAttributes(wlp);
            }
            dialog.show();

            // The display time depends on length: a 30-character message stays 2000 ms, while a
            // 31-character one stays 3000 ms.
            int time = 2000;
            if (msg.length() > 30) {
                time = 3000;
            }

            final Activity finalActivity = activity;
            // new Handler() binds to the calling thread's Looper, so this method has to be called
            // on a thread with a Looper, normally the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If the activity is finishing when the delay ends, nothing is dismissed here.
                    if (finalActivity != null && !finalActivity.isFinishing()) {
                        finalActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The isShowing check covers a dialog that was already closed by a
                                // touch outside it, since setCanceledOnTouchOutside(true) was set.
                                if (dialog != null && dialog.isShowing()) {
                                    try {
                                        dialog.dismiss();
                                    } catch (Exception e) {
                                        PnLog.d(TAG, "dialog.dismiss()发生异常：");
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }
                }
            }, time);


        } catch (Exception e) {
            PnLog.e(TAG, "自定义ToastView发生异常，使用默认Toast");
            e.printStackTrace();
            showMessage(msg, Toast.LENGTH_LONG);
        }

    }

    //使用 Toast显示消息
    private static void showMessage(String message, int during) {
        // This is the same empty-message guard, because this overload is also reached from the
        // fallback paths.
        if (TextUtils.isEmpty(message)) {
            return;
        }
        try {

            // The Toast is built from the application context, so it needs no activity.
            Toast toast = new Toast(PnApplication.mPnApplication);
            xOffset();

            if (PnUtils.getScreenOrientation(PnApplication.mPnApplication) != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                PnLog.d(TAG, "竖屏不需要获取刘海高度");
            }
            // The Toast is centered with zero x and y offsets.
            toast.setGravity(Gravity.CENTER, 0, 0);//toast在中间
            toast.setText(message);//提示的内容
            toast.setDuration(during);//时间
            toast.show();
        } catch (Exception e) {
            PnLog.e(TAG, "自定义Toast发生异常，使用默认Toast");
            e.printStackTrace();
            // The last resort is the stock Toast.makeText with the same text and duration.
            Toast.makeText(PnApplication.mPnApplication, message, during).show();
        }
    }


    /**
     * 调用本地工具翻译提示文字
     *
     * @param key
     */
    public static void showMessageTranslate(final String key) {

        // The whole WebView setup is handed to JsUtils.executeMain as one Runnable.
        JsUtils.executeMain(new Runnable() {
            @Override
            public void run() {

                // onPageData supplies this page's data: for key "net_error" it passes
                // {"msg":"net_error"} to setPageData.
                mPnWebView = new PnWebView(PnApplication.mPnApplication) {
                    @Override
                    public void onPageData() {
                        String jsonStr = "";
                        JSONObject json = new JSONObject();
                        try {
                            json.put("msg", key);
                            jsonStr = json.toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        PnLog.d(TAG, "jsonStr to js: " + jsonStr);
                        setPageData(jsonStr);
                    }
                };

                // JsApi is exposed to the page's JavaScript under the name PnSDKNative, and the
                // page loaded is a bundled asset, not a remote URL.
                mPnWebView.addJavascriptInterface(new JsApi(mPnWebView, null), "PnSDKNative");
                mPnWebView.loadUrl("file:///android_asset/pnsdk/ui/assets/html/pages/toast.html");
                mPnWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        PnLog.d(TAG, "onPageFinished：url: " + url);
                    }
                });
                PnLog.d(TAG, "mPnWebView != null ,onPageFinished：url: " + mPnWebView.getOriginalUrl());
            }
        });

    }


    /**
     * 调用本地工具翻译提示文字
     *
     * @param key
     */
    public static void showMessageTranslate(final String key, final String param) {

        JsUtils.executeMain(new Runnable() {
            @Override
            public void run() {

                // Unlike the one-argument version, this sends "key" and "param" fields, so key "a"
                // with param "b" becomes {"key":"a","param":"b"}.
                mPnWebView = new PnWebView(PnApplication.mPnApplication) {
                    @Override
                    public void onPageData() {
                        String jsonStr = "";
                        JSONObject json = new JSONObject();
                        try {
                            json.put("key", key);
                            json.put("param", param);
                            jsonStr = json.toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        PnLog.d(TAG, "jsonStr to js: " + jsonStr);
                        setPageData(jsonStr);
                    }
                };
                mPnWebView.addJavascriptInterface(new JsApi(mPnWebView, null), "PnSDKNative");
                mPnWebView.loadUrl("file:///android_asset/pnsdk/ui/assets/html/pages/toast.html");
                mPnWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        PnLog.d(TAG, "onPageFinished：url: " + url);
                    }
                });
            }
        });

    }


    //获取刘海高度，用于修正横屏Toast左右偏移。
    private static int getSafeInsetLeft() {
        // The result starts at 0, so a failed read returns 0. A stored 80 is halved to 40, which
        // gives an x offset of -40.
        int safeInsetLeft = 0;
        try {
            // PnSP.get returns the default 0 when the key is absent, and the Integer cast expects
            // the value to have been stored as an int.
            safeInsetLeft = (Integer) PnSP.get("safeInsetLeft", 0);
            PnLog.d(TAG, "获取刘海高度：" + safeInsetLeft);
            safeInsetLeft = safeInsetLeft / 2;
            PnLog.d(TAG, "x偏移：" + (0 - safeInsetLeft));
        } catch (Exception e) {
            PnLog.e(TAG, "获取刘海高度发生异常：");
            e.printStackTrace();
        }
        return safeInsetLeft;
    }

    private static int getNavigationBarHeight() {
        int result = 0;
        // The system bar height is only read when gesture navigation is off; otherwise the result
        // stays 0.
        if (!NavigationUtils.isGestureNavigation()) {
            int resourceId = PnApplication.mPnApplication.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            // getIdentifier returns 0 when the system dimen is not found, and in that case the
            // height stays 0.
            if (resourceId > 0) {
                result = PnApplication.mPnApplication.getResources().getDimensionPixelSize(resourceId);
                PnLog.d(TAG, "导航栏高度：" + result);
                PnLog.d(TAG, "因导航x偏移：" + result / 2);
            }
        }
        return result;
    }

    private static int xOffset() {
        // Example: an inset of 80 (halved to 40) and a 96 px navigation bar give -40 + 48 = 8.
        return 0 - getSafeInsetLeft() + getNavigationBarHeight() / 2;
    }

}
