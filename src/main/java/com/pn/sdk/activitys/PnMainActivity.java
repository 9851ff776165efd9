/*
 * Hosts the SDK's web pages as fragments in one frame container, and picks the first page from the
 * intent's "type" extra. Deep links whose scheme contains "pnsdk" go a different way: the link is
 * parsed, the work is handed off, and the activity closes. Three types are built in onResume
 * instead, from the intent that onNewIntent may have replaced; their extra is then cleared so they
 * run once. A back press asks the top page's JS first, then PnBackHandlerHelper, then onBackEvent.
 * The close button removes the current fragment through SingleFragmentManager and finishes the
 * activity once none remain. Activity results and permission results are forwarded to the login
 * and payment helpers and to Api.
 */
package com.pn.sdk.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pn.sdk.PnSDK;
import com.pn.sdk.R;
import com.pn.sdk.api.Api;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.fragment.PnFragmentParamsHelper;
import com.pn.sdk.fragment.PnPermissionFragment;
import com.pn.sdk.fragment.PnWaitFragment;
import com.pn.sdk.fragment.SingleFragmentManager;
import com.pn.sdk.fragment.backHandler.PnBackHandlerHelper;
import com.pn.sdk.huawei.HuaweiHelper;
import com.pn.sdk.huawei.HuaweiIAPHelper;
import com.pn.sdk.huawei.HuaweiLoginHelper;
import com.pn.sdk.thirdHelper.FacebookHelper;
import com.pn.sdk.thirdHelper.GoogleHelper;
import com.pn.sdk.thirdHelper.TapHelper;
import com.pn.sdk.thirdHelper.TencentHelper;
import com.pn.sdk.utils.NavigationUtils;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnMessage;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.wrappWebview.CallJsThread;
import com.pn.sdk.wrappWebview.JsUtils;
import com.pn.sdk.wrappWebview.PnWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Each fragment is shown in the frameLayout container through a SingleFragmentManager that is
 * created fresh per call, so the FragmentManager is the only state shared between those calls.
 */
public class PnMainActivity extends BaseActivity {

    private static final String TAG = "PnSDK PnMainActivity";
    /**
     * Intent "type" values are matched exactly with TextUtils.equals in onCreate and onResume. A
     * value not listed in onCreate's chain, including TYPE_MAIN and TYPE_WAIT, falls to the
     * deep-link default branch, so senders must use these strings exactly as written.
     */
    public static final String TYPE_MAIN = "main";
    public static final String TYPE_PAYMENT = "payment";
    public static final String TYPE_USERCENTER = "userCenter";
    public static final String TYPE_BUGREPORT = "bugReport";

    public static final String TYPE_OPEN_SERVICE = "openService";

    public static final String TYPE_WAIT = "wait";
    public static final String TYPE_STOREREVIEW = "storereview";
    public static final String TYPE_APP_REVIEW = "appreview";
    public static final String TYPE_REQUEST_LOGIN = "requestLogin";
    public static final String TYPE_REQUEST_SMS_LOGIN = "requestSmsLogin";
    public static final String TYPE_REQUEST_EMAIL_LOGIN = "requestEmailLogin";
    public static final String TYPE_PERMISSION = "permisssion";
    public static final String TYPE_OPEN_URL = "openUrl";
    //返回键退出游戏标记
    private boolean mPrivateExitFlag = false;
    /**
     * These views are looked up in onCreate; the button listeners check for null, so a layout
     * without either button still works.
     */
    FrameLayout frameLayout;
    RelativeLayout btnLayout;
    Button backBtn;
    Button closeBtn;


    /**
     * Holds the receiver registered by the latest onResume, so registBroadcast can unregister it
     * before a new one replaces it, and onDestroy can unregister the last one.
     */
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Permissions denied while the system would still show a rationale are added here during the
     * life of this activity instance. A later denial with no rationale is then recognised as
     * permanent.
     */
    private List<String> tempDeniedPermissionsList = new ArrayList<>();

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * 重置关闭按钮的布局，关闭按钮的显示/隐藏更新
     */
    private void resetCloseBtnLayout() {
        // The lookup finds whatever fragment now sits in the container, so the call is safe to
        // repeat after any removal. A non-BaseFragment is ignored without logging, and a
        // BaseFragment without a webview only logs. Otherwise the webview's original URL goes to
        // showCloseBtnLayout, which sets the close button's state for that page.
        PnLog.d(TAG, "判读是否显示关闭按钮...");
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        if (currentFragment == null) {
            PnLog.d(TAG, "currentFragment is null , return");
            return;
        } else {
            PnLog.d(TAG, "当前fragment，currentFragment：" + currentFragment.toString());
        }
        if (currentFragment instanceof BaseFragment) {
            BaseFragment mBaseFragment = (BaseFragment) currentFragment;
            if (mBaseFragment.getPnWebview() != null) {
                String originalUrl = mBaseFragment.getPnWebview().getOriginalUrl();
                PnLog.d(TAG, "当前fragment，originalUrl：" + originalUrl);
                mBaseFragment.showCloseBtnLayout(originalUrl);
            } else {
                PnLog.d(TAG, "mBaseFragment.getPnWebview() is null");
            }
        }
    }


    /**
     * 获得焦点时隐藏导航栏
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on each focus gain, so the navigation bar is hidden again every time this window
        // gets focus back; losing focus does nothing.
        super.onWindowFocusChanged(hasFocus);
        PnLog.d(TAG, "onWindowFocusChanged");
        if (!hasFocus) {
            return;
        }

        // With gesture navigation, only API 30 and above hide the bar, through
        // WindowInsetsController; below API 30 that branch does nothing. Without gesture
        // navigation the legacy flags are used, and IMMERSIVE_STICKY lets a swipe show the bar for
        // a short time without clearing the flags.
        if (NavigationUtils.isGestureNavigation()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsController insetsController = getWindow().getInsetsController();
                if (insetsController != null) {
                    insetsController.hide(WindowInsets.Type.navigationBars());
                }
            }
        } else {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pn_activity_main);

        frameLayout = findViewById(R.id.frameLayout);
        btnLayout = findViewById(R.id.btnLayout);
        backBtn = findViewById(R.id.backBtn);
        closeBtn = findViewById(R.id.closeBtn);

        // Only queues a posted task, so the cutout size is read after the window is attached and
        // is not ready when onCreate returns.
        getNotchHeight();

        // The layout-height workaround is installed only for landscape screens.
        if (PnUtils.getScreenOrientation(this) == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            PnLog.d(TAG, "输入框页面自适应高度");
            AndroidBug5497Workaround.assistActivity(this);
        }

        // Sends the on-screen back button through onBackPressed, so it follows the same JS-first
        // path as the hardware back key.
        if (backBtn != null) {
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PnLog.d(TAG, "点击返回按钮");
                    PnMainActivity.this.onBackPressed();
                }
            });
        }

        if (closeBtn != null) {
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click on a button that is not VISIBLE is dropped, so a hidden button can
                    // never remove a page.
                    if (v.getVisibility() != View.VISIBLE) {
                        PnLog.d(TAG, "不显示关闭按钮。");
                        return;
                    }

                    JsUtils.executeMain(new Runnable() {
                        @Override
                        public void run() {
                            Fragment curFragment = getSupportFragmentManager().findFragmentById(R.id.frameLayout);
                            if (curFragment == null) {
                                PnLog.e(TAG, "curFragment is null , return!");
                                return;
                            }
                            if (curFragment instanceof BaseFragment) {
                                BaseFragment baseFragment = (BaseFragment) curFragment;
                                PnLog.d(TAG, "closeBtn , close start...");
                                SingleFragmentManager singleFragmentManager = baseFragment.getSingleFragmentManager();
                                if (singleFragmentManager != null) {
                                    PnLog.v(TAG, "closeBtn , 关闭 Fragment: " + baseFragment + "before, fragments num:" + singleFragmentManager.getFragmentNum());
                                    singleFragmentManager.removeFragment(baseFragment);
                                    PnLog.v(TAG, "closeBtn , after, fragments num:" + singleFragmentManager.getFragmentNum());
                                    // The count is read after removal: zero means the last page is
                                    // gone and the activity is finished. Otherwise the close
                                    // button is refreshed for the fragment that is now exposed.
                                    if (singleFragmentManager.getFragmentNum() == 0) {
                                        PnLog.d(TAG, "closeBtn , close 关闭页面");
                                        singleFragmentManager.finishActivity();
                                    } else {
                                        resetCloseBtnLayout();
                                    }
                                }
                                PnLog.d(TAG, "closeBtn , close end.");
                            } else {
                                PnLog.e(TAG, "curFragment is not BaseFragment , return!");
                            }
                        }
                    });
                }
            });
        }

        // Registered before any fragment is shown below, so the first fragment's lifecycle is
        // observed too.
        registerFragmentLifecycleCallbacks();//注册Fragment生命周期监听

        Intent intent = getIntent();
        if (intent != null) {
            String type = intent.getStringExtra("type");
            Bundle bundle = intent.getBundleExtra("bundle");

            PnLog.d(TAG, "打开页面类型：" + type);

            // Most types just show a BaseFragment with the intent's "bundle" extra, and each
            // branch returns so initLoginFragment is skipped.
            if (TextUtils.equals(type, TYPE_PAYMENT)) {//支付
                initFragment(bundle);
                return;
            } else if (TextUtils.equals(type, TYPE_USERCENTER) || TextUtils.equals(type, TYPE_BUGREPORT)) {//客服
                initFragment(bundle);
                return;
            } else if (TextUtils.equals(type, TYPE_OPEN_SERVICE)) {
                initFragment(bundle);
                return;
            } else if (TextUtils.equals(type, TYPE_STOREREVIEW)) {//原生好评
                // The store review type ignores the intent's bundle and builds its own with a
                // fixed asset page URL.
                Bundle storeReviewBundle = new Bundle();
                storeReviewBundle.putString("url", "file:///android_asset/pnsdk/ui/assets/html/pages/storereview.html");
                initFragment(storeReviewBundle);
                return;
            } else if (TextUtils.equals(type, TYPE_APP_REVIEW)) {//原生好评
                initFragment(bundle);
                return;
            } else if (TextUtils.equals(type, TYPE_REQUEST_LOGIN)) {//注册、登录界面
                initFragment(bundle);
                return;
            } else if (TextUtils.equals(type, TYPE_REQUEST_SMS_LOGIN)) {//短信登录，在onResume中处理
                return;
            } else if (TextUtils.equals(type, TYPE_REQUEST_EMAIL_LOGIN)) {//邮箱登录，在onResume中处理
                return;
            } else if (TextUtils.equals(type, TYPE_PERMISSION)) {//权限，在onResume中处理
                return;
            } else if (TextUtils.equals(type, TYPE_OPEN_URL)) {
                initFragment(bundle);
                return;

            } else {//默认
                // Any other type, including a missing one, lands here. Only a data URI whose
                // scheme contains "pnsdk" as a substring is treated as a deep link; with no such
                // URI the code falls through to initLoginFragment.
                String dataString = intent.getDataString();
                PnLog.d(TAG, "dataString: " + dataString);
                Uri uri = intent.getData();
                if (uri != null) {
                    String scheme = uri.getScheme();
                    String host = uri.getHost();
                    PnLog.d(TAG, "scheme: " + scheme + "  host：" + host);
                    if (scheme != null && scheme.contains("pnsdk")) {
                        PnLog.d(TAG, "start launchIntent by deeplink!");
                        //如果只是调起app，什么也不需要处理的，直接启动
                        if (onlyOpenApp(uri.toString())) {
                            PackageManager pm = getPackageManager();
                            Intent launchIntent = pm.getLaunchIntentForPackage(getPackageName());
                            startActivity(launchIntent);
                            finish();
                            return;
                        }
                        //如果是Tap更新Intent，则执行Tap更新
                        if (parseTapUpdateGame(uri.toString())) {
                            PnLog.d(TAG, "执行Tap更新游戏，return!");
                            return;
                        }

                        String uriStr = uri.toString();
                        // When the user is not signed in, the launcher is started so the game
                        // comes up. The code then continues into parseAction, which shows the
                        // not-logged-in message and caches the link for after login.
                        if (!TextUtils.isEmpty(uriStr) && uriStr.contains("authorizeIntent") && !Api.isSigned()) {
                            PnLog.d(TAG, "authorizeIntent,未登录,唤起应用");
                            PackageManager pm = getPackageManager();
                            Intent launchIntent = pm.getLaunchIntentForPackage(getPackageName());
                            startActivity(launchIntent);
                        }

                        // Whether parseAction does anything or not, this activity finishes; deep
                        // links never leave a page open here.
                        PnMainActivity.parseAction(uri.toString());
                        finish();
                        return;
                    }
                }
            }
        }

        // Reached when the intent is null or a default-type intent carries no "pnsdk" deep link.
        // The main page is shown with PnFragmentParamsHelper.getMainParams.
        initLoginFragment();
    }

    /**
     * 获取刘海屏高度,没有则为0
     */
    private void getNotchHeight() {
        try {
            // Only landscape reads the cutout, since the stored value is the left safe inset,
            // which matters when the notch sits on a side.
            if (PnUtils.getScreenOrientation(this) != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                PnLog.d(TAG, "竖屏不需要获取刘海高度");
                return;
            }
            final View decorView = getWindow().getDecorView();
            // Posting to the decor view delays the read until the view is attached; before that,
            // getRootWindowInsets can return null.
            decorView.post(new Runnable() {
                @Override
                public void run() {
                    WindowInsets windowInsets = decorView.getRootWindowInsets();
                    if (windowInsets != null) {
                        // DisplayCutout exists from API 28 (P). Below that, and whenever no
                        // bounding rectangles are found, nothing is written to PnSP.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                            if (displayCutout != null) {
                                List<Rect> rects = displayCutout.getBoundingRects();
                                if (rects == null || rects.size() == 0) {
                                    PnLog.d(TAG, "rects==null || rects.size()==0,不是缺口屏");
                                } else {
                                    // getSafeInsetLeft gives the left inset in pixels, for example
                                    // 0 in portrait-left devices or the notch depth in landscape.
                                    // It is stored under "safeInsetLeft" for other code to read.
                                    int notch = displayCutout.getSafeInsetLeft();//获取刘海高度
                                    PnSP.put("safeInsetLeft", notch);
                                    PnLog.d(TAG, "获得刘海高度：" + notch);
                                }
                            } else {
                                PnLog.d(TAG, "没获得刘海高度：" + 0);
                            }
                        }
                    } else {
                        PnLog.d(TAG, "未获得刘海高度：" + 0);
                    }
                }
            });
        } catch (Exception e) {
            PnLog.d(TAG, "获取刘海高度发生异常：" + 0);
            e.printStackTrace();
        }
    }

    /**
     * Activity注册Fragment生命周期监听
     */
    private void registerFragmentLifecycleCallbacks() {
        // The true flag makes the callbacks recursive, so child fragments of any fragment are
        // reported too. Only onFragmentViewDestroyed does work beyond logging.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentPreAttached(FragmentManager fm, Fragment f, Context context) {
                super.onFragmentPreAttached(fm, f, context);
                PnLog.i(TAG, "监听Fragment生命周期>> onFragmentPreAttached()  " + f.toString());
            }

            @Override
            public void onFragmentAttached(FragmentManager fm, Fragment f, Context context) {
                super.onFragmentAttached(fm, f, context);
                PnLog.i(TAG, "监听Fragment生命周期>> onFragmentAttached()  " + f.toString());
            }

            @Override
            public void onFragmentPreCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
                super.onFragmentPreCreated(fm, f, savedInstanceState);
                PnLog.i(TAG, "监听Fragment生命周期>> onFragmentPreCreated()  " + f.toString());
            }

            @Override
            public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
                super.onFragmentCreated(fm, f, savedInstanceState);
                PnLog.i(TAG, "监听Fragment生命周期>> onFragmentCreated()  " + f.toString());
            }

            @Override
            public void onFragmentActivityCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
                super.onFragmentActivityCreated(fm, f, savedInstanceState);
                PnLog.i(TAG, "监听Fragment生命周期>> onFragmentActivityCreated()  " + f.toString());
            }

            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                super.onFragmentViewCreated(fm, f, v, savedInstanceState);
                PnLog.i(TAG, "监听Fragment生命周期>> onFragmentViewCreated()  " + f.toString());
            }

            @Override
            public void onFragmentStarted(FragmentManager fm, Fragment f) {
                super.onFragmentStarted(fm, f);
                PnLog.i(TAG, "监听Fragment生命周期>> onFragmentStarted()  " + f.toString());
            }

            @Override
            public void onFragmentResumed(FragmentManager fm, Fragment f) {
                super.onFragmentResumed(fm, f);
                PnLog.i(TAG, "监听Fragment生命周期>> onFragmentResumed()  " + f.toString());
            }

            @Override
            public void onFragmentPaused(FragmentManager fm, Fragment f) {
                super.onFragmentPaused(fm, f);
                PnLog.i(TAG, "监听Fragment生命周期>> onFragmentPaused()  " + f.toString());
            }

            @Override
            public void onFragmentStopped(FragmentManager fm, Fragment f) {
                super.onFragmentStopped(fm, f);
                PnLog.i(TAG, "监听Fragment生命周期>> onFragmentStopped()  " + f.toString());
            }

            @Override
            public void onFragmentSaveInstanceState(FragmentManager fm, Fragment f, Bundle outState) {
                super.onFragmentSaveInstanceState(fm, f, outState);
                PnLog.i(TAG, "监听Fragment生命周期>> onFragmentSaveInstanceState()  " + f.toString());
            }

            @Override
            public void onFragmentViewDestroyed(FragmentManager fm, Fragment f) {
                super.onFragmentViewDestroyed(fm, f);
                PnLog.i(TAG, "监听Fragment生命周期>> onFragmentViewDestroyed()  " + f.toString());
                // Any fragment whose view goes away, nested ones included, refreshes the close
                // button for whatever fragment the container holds now.
                resetCloseBtnLayout();
            }

            @Override
            public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
                super.onFragmentDestroyed(fm, f);
                PnLog.i(TAG, "监听Fragment生命周期>> onFragmentDestroyed()  " + f.toString());
            }


            @Override
            public void onFragmentDetached(FragmentManager fm, Fragment f) {
                super.onFragmentDetached(fm, f);
                PnLog.i(TAG, "监听Fragment生命周期>> onFragmentDetached()  " + f.toString());
            }
        }, true);

    }


    /**
     * 不需要打开游戏或者弹窗，只需要打开app，返回
     */
    private boolean onlyOpenApp(String uriStr) {
        if (TextUtils.isEmpty(uriStr)) {
            PnLog.d(TAG, "唤起app...");
            return true;
        } else if (uriStr.contains("action") || uriStr.contains("productIdentifier")
                || uriStr.contains("authorizeIntent")) {
            PnLog.d(TAG, "不需要唤起app...");
            return false;
        } else {
            PnLog.d(TAG, "唤起app.");
            return true;
        }
    }

    /**
     * 解析tap更新游戏的intent
     */
    private boolean parseTapUpdateGame(String uriStr) {
        // Returns true when the link was handled, either by starting the update flow or by opening
        // the manual download page, and onCreate then stops. False lets onCreate continue to
        // parseAction.
        PnLog.d(TAG, "解析Tap更新唤起:" + uriStr);
        if (isTapUpdateGame(uriStr)) {

            if (TapHelper.isSupportTapUpdate()) {
                TapHelper.updateGame(this, new TapHelper.PnTapUpdateCallback() {
                    @Override
                    public void onCancel() {
                        PnLog.d(TAG, "取消更新");
                        // Cancelling the update closes this activity, since no page was shown for
                        // this link.
                        finish();
                    }
                });

                // Records this instance's toString under "tapupdate_activity_id" so later code can
                // tell which activity started the update.
                String activityId = toString();
                PnSP.put("tapupdate_activity_id", activityId);
                PnLog.d(TAG, "当前调用tapupdate_activity_id的activityId = " + activityId);

                return true;
            } else {
                PnLog.d(TAG, "不支持使用Tap更新");
                // With no usable "placeholder" URL, nothing is shown, false is returned, and the
                // link goes on to parseAction. There, the "updateIntent" action matches neither of
                // its branches.
                String updateUrl = getUpdateUrl(uriStr);
                if (!TextUtils.isEmpty(updateUrl)) {
                    PnLog.d(TAG, "手动更新地址:" + updateUrl);
                    PnSDK.showWebContent(this, updateUrl);
                    finish();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 是否是Tap更新游戏action
     */
    private boolean isTapUpdateGame(String uriStr) {
        if (TextUtils.isEmpty(uriStr)) {
            PnLog.d(TAG, "uriStr为空,不需要更新");
            return false;
        } else {
            if (uriStr.contains("action")) {
                Uri uri = Uri.parse(uriStr);
                String action = uri.getQueryParameter("action");
                PnLog.d(TAG, "action= " + action);
                if (TextUtils.equals(action, "updateIntent")) {
                    return true;
                } else {
                    PnLog.d(TAG, "解析uriStr完成，不需要Tap更新唤起.");
                    return false;
                }
            } else {
                PnLog.d(TAG, "解析uriStr完成，不需要Tap更新唤起.");
                return false;
            }
        }
    }

    /**
     * 获取进入游戏下载地址,Tap更新不支持时的手动跳转
     */
    private String getUpdateUrl(String uriStr) {
        PnLog.d(TAG, "getDownloadUrl:" + uriStr);

        if (TextUtils.isEmpty(uriStr)) {
            PnLog.d(TAG, "uriStr为空");
            return "";
        } else if (uriStr.contains("placeholder")) {
            Uri uri = Uri.parse(uriStr);
            String downloadUrl = uri.getQueryParameter("placeholder");
            if (!TextUtils.isEmpty(downloadUrl)) {
                PnLog.d(TAG, "downloadUrl: " + downloadUrl);
                return downloadUrl;
            }
        }
        PnLog.d(TAG, "downloadUrl为空.");
        return "";
    }


    /**
     * 解析deepLink
     */
    public static void parseAction(String uriStr) {
        // Static and public, so it can be run again later with a cached link. It reaches the app
        // through the static PnApplication.mPnApplication and PnApplication.currentActivity, so
        // both must be set before it runs.
        PnLog.d(TAG, "解析deeplink...");
        String logHead = "解析deeplink>> ";

        if (TextUtils.isEmpty(uriStr)) {
            PnLog.w(TAG, logHead + "uri is empty,return");
        } else if (uriStr.contains("action") || uriStr.contains("productIdentifier")
                || uriStr.contains("authorizeIntent")) {
            Uri uri = Uri.parse(uriStr);
            String action = uri.getQueryParameter("action");
            PnLog.d(TAG, logHead + "action= " + action);

            if (TextUtils.equals(action, "purchaseIntent")) {//商品支付
                String productIdentifier = uri.getQueryParameter("productIdentifier");
                // Direct payment needs both "nonce" and "svrid" with non-empty values. In every
                // other case the code falls through to the payment broadcast, with
                // productIdentifier passed as is, even if null.
                if (uriStr.contains("nonce") && uriStr.contains("svrid")) {
                    String svrid = uri.getQueryParameter("svrid");
                    String nonce = uri.getQueryParameter("nonce");
                    if (!TextUtils.isEmpty(nonce) && !TextUtils.isEmpty(svrid)) {
                        PnLog.d(TAG, logHead + "发起充值， svrid: " + svrid + " nonce: " + PnUtils.replaceStar(nonce));
                        PnSDK.payWithProductID(PnApplication.currentActivity, productIdentifier, svrid, nonce, null);
                        return;//已直接发起充值，不再发送充值广播
                    } else {
                        PnLog.w(TAG, logHead + "svrid: " + svrid + "  nonce:" + nonce + "  svrid or nonce is empty.");
                    }
                }
                PnLog.d(TAG, logHead + "发送充值广播， productid: " + productIdentifier);
                Intent intent = new Intent("PnSDKRequestPaymentNotification");
                intent.putExtra("productid", productIdentifier);
                // setPackage limits the payment broadcast to receivers in this app's own package.
                intent.setPackage(PnApplication.mPnApplication.getPackageName());
                PnApplication.mPnApplication.sendBroadcast(intent);
            } else if (TextUtils.equals(action, "authorizeIntent")) {
                String url = uri.getQueryParameter("url");
                PnLog.d(TAG, logHead + "authorizeIntent,url: " + url);
                if (Api.isSigned()) {
                    String jwt = (String) PnSP.get("jwt", "");
                    // An empty url stops here, before the host check parses it.
                    if (TextUtils.isEmpty(url)) {
                        PnLog.e(TAG, logHead + "url is empty,please check service config!");
                        return;
                    }
                    // The jwt goes only to the game server's own host (config "server").
                    if (!TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(PnConfigParameterUtil.getConfig("server")).getHost())) {
                        PnLog.e(TAG, logHead + "url is not on the game server, no jwt sent: " + url);
                        return;
                    }
                    StringBuffer stringBuffer = new StringBuffer(url);
                    if (!url.contains("?")) {
                        PnLog.d(TAG, logHead + "url canot contains '?' ");
                        stringBuffer.append("?");
                    }
                    stringBuffer.append("&");
                    stringBuffer.append("jwt=");
                    stringBuffer.append(jwt);
                    // replaceStar masks the logged URL so the token is not written to the log in
                    // full.
                    PnLog.d(TAG, logHead + "authorizeIntent append jwt: " + PnUtils.replaceStar(stringBuffer.toString()));

                    PnUtils.startUrlByBrowser(PnApplication.mPnApplication,stringBuffer.toString(),true);

                } else {
                    PnLog.i(TAG, logHead + "未登录，给出提示");
                    // The whole original link is cached under "authorizeIntent" in
                    // PnApplication.tempCache, so it can be run again once login gives a jwt.
                    PnMessage.showMessageTranslate("ERROR_NOT_LOGIN");
                    PnApplication.tempCache.put("authorizeIntent", uriStr);
                    PnLog.d(TAG, "记录deeplink链接，登录完成附带jwt后跳转." + uriStr);
                }
            }
        } else {
            PnLog.w(TAG, logHead + "uri不符合要求");
        }

    }


    /**
     * 保存新传入的Intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // Only stores the new intent; onCreate's dispatch does not run again. For a reused
        // instance only the types that onResume reads take effect, which works because the
        // platform always calls onResume after onNewIntent.
        super.onNewIntent(intent);
        PnLog.d_out(TAG, "onNewIntent()");
        if (intent != null) {
            String type = intent.getStringExtra("type");
            String extra = intent.getStringExtra("extra");
            PnLog.d(TAG, "onNewIntent result: " + type + " extra: " + extra);
            setIntent(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new receiver is created on each resume; registBroadcast unregisters the previous one
        // first, so only one is registered at a time.
        registBroadcast(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                TextUtils.equals(intent.getAction(), "PnSDKPassportNotification");
            }
        });

        Intent intent = getIntent();

        if (intent != null) {
            String type = intent.getStringExtra("type");
            // The permission page is built only when "extra" equals "sdk". Clearing "extra" stops
            // later resumes from showing it again, and the early return skips the login checks
            // below, which could not match this type anyway.
            if (TextUtils.equals(type, TYPE_PERMISSION)) {//权限
                String extra = intent.getStringExtra("extra");
                if (TextUtils.equals("sdk", extra)) {
                    requestPermissionFragment();
                    intent.putExtra("extra", "");
                    return;
                }
            }
            // onResume runs again after each pause, for example on return from another activity,
            // so the type is cleared after use to keep one intent from stacking the same page
            // twice.
            if (TextUtils.equals(type, TYPE_REQUEST_SMS_LOGIN)) {//短信登录
                requestSmsLoginFragment();
                intent.putExtra("type", "");//防止重复加载
            }
            if (TextUtils.equals(type, TYPE_REQUEST_EMAIL_LOGIN)) {//邮箱登录
                requestEmailLoginFragment();
                intent.putExtra("type", "");//防止重复加载
            }
        }

    }


    /**
     * 注册广播
     */
    private void registBroadcast(BroadcastReceiver broadcastReceiver) {
        // onResume registers again each time: the one from the last resume goes first.
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }
        mBroadcastReceiver = broadcastReceiver;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("PnSDKPassportNotification");
        PnLog.d(TAG, "注册广播接收器");

        // RECEIVER_NOT_EXPORTED keeps other apps from sending to this receiver, and the filter
        // admits only the "PnSDKPassportNotification" action.
        registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PnLog.d(TAG, String.format(Locale.CHINA, "onActivityResult(%s , %s)", requestCode, resultCode));

        // Every result is forwarded unchecked to the login and payment helpers, each getting the
        // raw request code. One helper gets it only when its presence check passes, and two only
        // when the OS check passes.
        GoogleHelper.onActivityResult(this, requestCode, resultCode, data);
        if (TencentHelper.hasTencent()) {
            TencentHelper.onActivityResult(requestCode, resultCode, data);
        }
        FacebookHelper.getInstance().onActivityResult(requestCode, resultCode, data);

        if (HuaweiHelper.isHarmonyOS()) {
            HuaweiLoginHelper.getInstance(this).onActivityResult(requestCode, resultCode, data);
            HuaweiIAPHelper.getInstance().onActivityResult(this, requestCode, resultCode, data);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PnLog.d(TAG, "接受权限请求结果：");
        // Results for other request codes are passed over here and reach only the base class.
        if (requestCode == Api.REQUEST_PERMISSION_CODE) {//只接受Api过来的请求
            if ((permissions == null) || (permissions.length == 0)) {
                //如果收到空的权限数组，就不继续执行callback方法
                PnLog.e(TAG, "您收到空的权限数组，视为取消。");
                return;
            }
            if ((grantResults == null) || (grantResults.length == 0)) {
                //如果收到空的结果数组，就不继续执行callback方法
                PnLog.e(TAG, "您收到空的结果数组，视为取消。");
                return;
            }
            // Only the first permission and its first result are read. A denial is tested again
            // with the rationale flag: true means the user may still be asked, and false after an
            // earlier denial means the user chose not to be asked again.
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {//动态权限被拒绝
                boolean isShow = shouldShowRequestPermissionRationale(permissions[0]);
                if (isShow) {
                    PnLog.d(TAG, "请求权限被拒绝");
                    tempDeniedPermissionsList.add(permissions[0]);
                }

                boolean isDeniedPermission = Api.getInstance().isDeniedPermission(permissions[0]);

                // Worked case: on the first denial the rationale is true, so the permission is
                // added to the list, saved as denied, and reported with -1 (PERMISSION_DENIED). On
                // a later "don't ask again" denial the rationale is false and the list holds the
                // permission, so code 100 is reported and it is saved as prohibited.
                if (!isShow && (tempDeniedPermissionsList.contains(permissions[0]) || isDeniedPermission)) {
                    PnLog.d(TAG, "已经禁止权限");
                    Api.getInstance().onRequestPermissionsResult(permissions[0], 100);
                    Api.getInstance().saveProhibitPermission(permissions[0]);

                    //通知权限已被禁止，单独标记通知权限请求已结束
                    if (TextUtils.equals(permissions[0], "android.permission.POST_NOTIFICATIONS")) {
                        // Marks the notification request as finished only in the permanently
                        // blocked case, so it is not asked again.
                        PnSP.put("request_notification_over", true);
                    }
                    return;
                } else {
                    // Also reached when the rationale is false and the permission was never denied
                    // before, so its first denial is saved and the raw -1 is reported below.
                    Api.getInstance().saveDeniedPermission(permissions[0]);
                }
                PnLog.d(TAG, "是否禁止，是否允许显示系统授权UI " + isShow);
            }
            // A granted result reports 0 (PERMISSION_GRANTED), and a denial still open to asking
            // reports -1.
            Api.getInstance().onRequestPermissionsResult(permissions[0], grantResults[0]);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The last receiver from onResume is released here, since registBroadcast only unregisters
        // when a new one replaces it.
        if (mBroadcastReceiver != null) {
            PnLog.d(TAG, "取消注册广播接收器");
            unregisterReceiver(mBroadcastReceiver);
        }


    }

    private void initFragment(Bundle bundle) {
        // Shows a plain BaseFragment configured only by the bundle, whose contents decide the
        // page.
        SingleFragmentManager singleFragmentManager = new SingleFragmentManager(frameLayout, getSupportFragmentManager());
        singleFragmentManager.show(BaseFragment.class, bundle, false);
    }

    private void initLoginFragment() {
        PnLog.v(TAG, "LoginFragment()");
        Bundle bundle = PnFragmentParamsHelper.getMainParams();
        SingleFragmentManager singleFragmentManager = new SingleFragmentManager(frameLayout, getSupportFragmentManager());
        singleFragmentManager.show(BaseFragment.class, bundle, false);
    }

    private void requestSmsLoginFragment() {
        PnLog.v(TAG, "requestLoginFragment");
        Bundle bundle = PnFragmentParamsHelper.getRequestSmsLoginParams(getIntent());
        String extra = getIntent().getStringExtra("extra");

        SingleFragmentManager singleFragmentManager = new SingleFragmentManager(frameLayout, getSupportFragmentManager());
        // Any extra other than "bind", including null, replaces the current page. "bind" shows the
        // login page over the page that is already there.
        if (!TextUtils.equals(extra, "bind")) {
            singleFragmentManager.replaceFragment(BaseFragment.class, bundle);
        } else {
            singleFragmentManager.show(BaseFragment.class, bundle, false);
        }
    }

    private void requestEmailLoginFragment() {
        PnLog.v(TAG, "requestEmailLoginFragment");
        Bundle bundle = PnFragmentParamsHelper.getRequestEmailLoginParams(getIntent());
        String extra = getIntent().getStringExtra("extra");

        SingleFragmentManager singleFragmentManager = new SingleFragmentManager(frameLayout, getSupportFragmentManager());
        // Same rule as the SMS page: "bind" keeps the current page under the new one, and anything
        // else replaces it.
        if (!TextUtils.equals(extra, "bind")) {
            PnLog.d(TAG, "requestEmailLoginFragment,replaceFramment");
            singleFragmentManager.replaceFragment(BaseFragment.class, bundle);
        } else {
            PnLog.d(TAG, "requestEmailLoginFragment,show");
            singleFragmentManager.show(BaseFragment.class, bundle, false);
        }
    }

    private void requestPermissionFragment() {
        PnLog.v(TAG, "requestPermissionFragment()");
        Bundle bundle = PnFragmentParamsHelper.getRequestPermissionParams(getIntent());
        SingleFragmentManager singleFragmentManager = new SingleFragmentManager(frameLayout, getSupportFragmentManager());
        // The only place that shows a fragment class other than BaseFragment, and the only one
        // that passes true to show.
        singleFragmentManager.show(PnPermissionFragment.class, bundle, true);
    }

    /**
     * 返回键优先交给页面JS处理，否则执行原生返回
     */
    @Override
    public void onBackPressed() {
        PnLog.d(TAG, "点击返回按钮，通知JS处理返回按钮事件");
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments == null || fragments.size() == 0) {
            PnLog.d(TAG, "页面中不存在fragments，执行原生返回按钮事件");
            backNavigation();
            return;
        }

        // Walks from the last added fragment down, so the topmost visible BaseFragment is found
        // first. Only that one is asked, and the method returns at once, before the asynchronous
        // callback answers.
        for (int index = fragments.size() - 1; index >= 0; index--) {
            final Fragment childFragment = fragments.get(index);
            if (childFragment != null && childFragment.isVisible() && childFragment instanceof BaseFragment) {
                final PnWebView pnWebview = ((BaseFragment) childFragment).getPnWebview();
                ((BaseFragment) childFragment).checkIfFunctionExists(new BaseFragment.ICheckIfFunctionExistsListener() {
                    @Override
                    public void checkIfFunctionExists(boolean isExists) {
                        // If the page defines the JS back function, the JS handles the back press
                        // and nothing native runs; otherwise the native chain runs.
                        if (isExists) {
                            PnLog.w(TAG, "JS处理返回事件callJs>> javascript:PnSDK.proceeBackNavigation()");
                            JsUtils.executeMain(new CallJsThread(pnWebview, "javascript:PnSDK.proceeBackNavigation()"));
                        } else {
                            PnLog.d(TAG, "页面中不存在BaseFragment，执行原生返回按钮事件");
                            backNavigation();
                        }
                    }
                });
                return;
            }
        }

        // Reached when fragments exist but none is a visible BaseFragment.
        PnLog.d(TAG, "保底执行原生返回按钮事件");
        backNavigation();
    }

    public void backNavigation() {
        PnLog.d(TAG, "开始执行原生返回按钮事件");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // runOnUiThread lets this run from any thread the JS check's callback arrives
                    // on. PnBackHandlerHelper gets the first chance, then onBackEvent, and the
                    // platform back runs only if both return false.
                    if (!PnBackHandlerHelper.handleBackPress(PnMainActivity.this) && !onBackEvent()) {
                        PnMainActivity.super.onBackPressed();
                    }
                } catch (Exception e) {
                    PnLog.e(TAG, "backNavigation()返回键发送异常");
                    e.printStackTrace();
                }
            }
        });

    }


    /**
     * 处理退出
     */
    private boolean onBackEvent() {
        String logHead = "处理返回操作>> ";
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        // Each true return means the back press was used up here; false hands it to the platform's
        // default back.
        if (fragmentList == null || fragmentList.size() <= 0) {
            return false;
        }
        // Only the last fragment in the list is examined, unlike onBackPressed's search for a
        // visible one.
        Fragment fragment = fragmentList.get(fragmentList.size() - 1);
        if (fragment != null && fragment.isVisible() && fragment instanceof BaseFragment) {
            //1. 当 android 端使用wait fragment 的时候 点击返回按钮后, 直接退出app.
            if (TextUtils.equals(fragment.getClass().getName(), PnWaitFragment.class.getName())) {
                // A back press on the wait page, or on a page whose close is hidden, goes to the
                // exit-game prompt instead of navigating.
                PnUtils.isExitGame(this);
                return true;
            } else {
                PnLog.d(TAG, logHead + "onKeyDown: currentFragmet: " + fragment.getClass().getName());

                // 2. 当前fragment隐藏关闭的时候, 点击返回按钮后, 直接退出app.
                if (((BaseFragment) fragment).isHiddenClose()) {
                    PnUtils.isExitGame(this);
                    return true;
                }

                // 3. 判断 js 浏览器容器是否可以返回, 如果可以就直接返回
                PnWebView pnWebView = ((BaseFragment) fragment).getPnWebview();
                // canGoBackOrForward(-2) is true only with at least two entries behind the current
                // one. Example: with history [A, B, C] on C, it goes back to B; on B the check
                // fails, so the page never steps back to its first entry this way.
                if (pnWebView.canGoBackOrForward(-2)) {
                    PnLog.d(TAG, logHead + "pnWebView canGoBackOrForward(-2): " + pnWebView.canGoBackOrForward(-2));
                    pnWebView.goBack();
                    PnLog.d(TAG, logHead + "pnWebView canGoBackOrForward(-2): " + pnWebView.canGoBackOrForward(-2));
                    return true;
                } else {
                    PnLog.d(TAG, logHead + "pnWebView can not GoBack!");
                    // 4. 要关闭的是最后一个fragment时, 直接关闭页面.
                    if (getSupportFragmentManager().getBackStackEntryCount() == 1 || fragmentList.size() == 1) {
                        PnLog.d(TAG, logHead + "pnWebView can not GoBack , last one fragment,finish!");

                        finish();
                    }
                }
            }
        }
        // A non-BaseFragment that is not visible on top closes the activity, since getActivity()
        // is this activity while the fragment is attached.
        if (fragment != null && !(fragment instanceof BaseFragment)) {
            if (!fragment.isVisible()) {
                fragment.getActivity().finish();
            }
        }

        return false;
    }

    public boolean isPrivateExitFlag() {
        return mPrivateExitFlag;
    }

    public void setPrivateExitFlag(boolean mPrivateExitFlag) {
        this.mPrivateExitFlag = mPrivateExitFlag;
    }
}
