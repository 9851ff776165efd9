/*
 * Hosts a PnWebView that loads the url passed in the fragment arguments and exposes a JsApi bridge
 * to the page under the name "PnSDKNative". Navigation the WebView should not load itself is
 * handed off to other apps, an app store or the browser. Main-frame load failures switch the page
 * to a bundled error page. Picked images or videos go back to the page through the file-chooser
 * callback. State is shared across callbacks: isReceivedError is set by openErrorHtml and read by
 * onBackPressed, canBack follows setHiddenClose, and isClose is consumed in onResume. onCreateView
 * must run before onViewCreated, because it creates the WebView and reads "type"; onDestroy
 * unregisters the terms receiver and destroys the WebView.
 */
package com.pn.sdk.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.pn.sdk.R;
import com.pn.sdk.ali.AliMobileLoginHelper;
import com.pn.sdk.api.Api;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.fragment.backHandler.IFragmentBackHandler;
import com.pn.sdk.fragment.backHandler.PnBackHandlerHelper;
import com.pn.sdk.netease.NeteaseQuicklogin;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wrappWebview.PnWebView;

import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseFragment extends Fragment implements IFragmentBackHandler {

    private static final String TAG = "PnSDK BaseFragment";
    /**
     * Request code passed to startActivityForResult by the chooser, so onActivityResult can tell
     * its result apart from any other request.
     */
    private static final int FILE_CHOOSER_RESULT_CODE = 10000;
    private boolean hiddenClose = false;
    /**
     * Cleared by onPageStarted for any url without "error.html", so it stays true while the error
     * page itself loads and keeps blocking back navigation there.
     */
    boolean isReceivedError = false;//页面是否发生加载error，如果发生error则true
    /**
     * Set from outside through setClose; onResume consumes it and removes this fragment once it is
     * back in the foreground.
     */
    private boolean isClose = false;
    /**
     * Written only by setShowCloseLayout, as the inverse of hiddenClose; when true, onBackPressed
     * returns false so the host handles back.
     */
    private boolean canBack = false;
    private String tempAction = "";//临时action

    protected PnWebView pnWebview;
    protected View webviewLayoutView;
    protected SingleFragmentManager singleFragmentManager;
    /**
     * Holds the callback from onShowFileChooser until the chooser result arrives; it is answered
     * once and then cleared.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;

    /**
     * Schemes the WebView loads itself; shouldOverrideUrlLoadingInner sends a url with any other
     * scheme out of the WebView.
     */
    private final List<String> HTTP_SCHEMES = Arrays.asList("http", "https", "file");

    public void setSingleFragmentManager(SingleFragmentManager fragmentManager) {
        this.singleFragmentManager = fragmentManager;
    }

    public SingleFragmentManager getSingleFragmentManager() {
        return this.singleFragmentManager;
    }

    /**
     * Defaults to true, may be overridden by the "openBilling" argument, and is then forced to
     * false for the cn region before JsApi receives it.
     */
    boolean openBilling = true;

    public PnWebView getPnWebview() {
        return this.pnWebview;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PnLog.d(TAG, "onCreateView()");
        // Inflated with no parent, so the container is not used here and the fragment manager
        // attaches the returned view itself.
        webviewLayoutView = inflater.inflate(R.layout.pn_webview_layout, null);
        pnWebview = webviewLayoutView.findViewById(R.id.pnWebview);
        // Colour 0 is fully transparent, so the WebView does not paint its own opaque background.
        pnWebview.setBackgroundColor(0);
        if (getArguments() != null && getArguments().containsKey("openBilling")) {
            openBilling = getArguments().getBoolean("openBilling");
        }
        if (PnUtils.isCN()) {
            PnLog.w(TAG, "当前是国内包（region==cn），不初始化mBillingManager");
            openBilling = false;
        }
        // Registered here, before onSetPnWebview calls loadUrl, so the first page already sees the
        // bridge with the final openBilling value.
        pnWebview.addJavascriptInterface(new JsApi(getActivity(), this, openBilling), "PnSDKNative");
        if (getArguments() != null && getArguments().containsKey("type")) {// 字段type，main：首页
            // Stored in the field so onViewCreated, which runs after this method, can hide the
            // close button for "main" pages.
            type = getArguments().getString("type");
            PnLog.d(TAG, "页面类型：" + type);
            if (TextUtils.equals(type, "main")) {
                if (PnUtils.containProvider("atauth")) {
                    PnLog.d(TAG, "初始化阿里一键登录");
                    AliMobileLoginHelper.getInstance(getContext(), null, Api.getAliAuthSdkinfo());
                }
                if (PnUtils.containProvider("ntauth")) {
                    PnLog.d(TAG, "初始化网易一键登录");
                    // Catches Error rather than Exception, so linkage errors such as
                    // NoClassDefFoundError raised by this login setup are only logged.
                    try {
                        NeteaseQuicklogin neteaseQuicklogin = NeteaseQuicklogin.getInstance(getContext());
                        if (neteaseQuicklogin != null) {
                            neteaseQuicklogin.prefetchMobileNumber();
                        }
                    } catch (Error e) {
                        PnLog.d(TAG, "初始化网易一键登录发生错误");
                        e.printStackTrace();
                    }
                }
            }
        }
        screenOrientation();
        return webviewLayoutView;
    }

    private void screenOrientation() {
        // Only pages whose result JSON has target "bugReport" may be locked to portrait, and only
        // when the config value is "portrait".
        if (TextUtils.equals(getPageType(), "bugReport")) {
            // 是否开启竖向
            String customOrientation = PnConfigParameterUtil.getConfig("custom_orientation");
            PnLog.d(TAG, "配置屏幕方向: " + customOrientation);
            if (TextUtils.equals(customOrientation, "portrait")) {
                // On API 26 (Android O) no orientation is requested.
                if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O &&getActivity() != null) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        }
    }

    /**
     * Returns "" when arguments are missing, "result" is empty, the JSON is invalid or has no
     * "target". For example, result {"target":"bugReport"} yields "bugReport".
     */
    private String getPageType() {
        if (getArguments() == null) {
            PnLog.e(TAG, "getPageType() , 获取页面参数失败，return");
            return "";
        }
        String resultParams = getArguments().getString("result");
        PnLog.d(TAG, "页面接收到参数: " + resultParams);
        if (TextUtils.isEmpty(resultParams)) {
            return "";
        }
        try {
            JSONObject jsonObject = new JSONObject(resultParams);
            if (jsonObject.has("target")) {
                String target = jsonObject.getString("target");
                PnLog.d(TAG, "target: " + target);
                return target;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        PnLog.d(TAG, "onViewCreated()");

        // setHiddenClose(true) also posts setShowCloseLayout(false), which leaves canBack false
        // for the main page.
        if (TextUtils.equals(type, "main")) {
            setHiddenClose(true);// main首页，不显示关闭按钮
        }

        if (getArguments() == null) {
            PnLog.e(TAG, "获取页面参数失败，页面显示空白！return");
            return;
        }

        String url = getArguments().getString("url");// 通过H5页面传入的url
        // 检查防沉迷功能状态，暂停后进入H5关闭防沉迷功能
        if (PnApplication.checkAntiAddiction(url)) {
            PnLog.d(TAG, "暂停防沉迷功能");
            disableAntiAddiction = true;
        }

        PnUtils.checkCloseBtnStatus(this, url);
        onSetPnWebview();
        // Runs after onSetPnWebview has already called loadUrl with the argument url.
        if (savedInstanceState != null) {
            pnWebview.restoreState(savedInstanceState);
        }
    }

    private void onSetPnWebview() {
        if (getArguments() == null) {
            PnLog.e(TAG, "获取页面参数失败，return");
            return;
        }

        String url = getArguments().getString("url");// 通过H5页面传入的url
        String resultParams = getArguments().getString("result");// H5页面传入的一些参数

        PnLog.d(TAG, "loadurl: " + url + "\n resultParams:" + resultParams);
        // Kept on the WebView so openErrorHtml can later merge the failing url into the same data.
        pnWebview.setPageData(resultParams);

        // 黑暗模式设置
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pnWebview.getSettings().setAlgorithmicDarkeningAllowed(false);
            } else {
                pnWebview.getSettings().setForceDark(WebSettings.FORCE_DARK_OFF);
            }
        }

        pnWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                PnLog.d(TAG, "onPageStarted:  " + url);

                // Loading error.html must not reset the flag that openErrorHtml has just set.
                if (!url.contains("error.html")) {// 错页时，不需要修改，否则会影响error页面返回的问题
                    isReceivedError = false;
                }
                showCloseBtnLayout(url);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                PnLog.e(TAG, "onReceivedError:" + "getUrl: " + request.getUrl() + " isForMainFrame: " + request.isForMainFrame());
                String errorStr = error.getDescription().toString();
                PnLog.e(TAG, "onReceivedError:" + "getErrorCode: " + error.getErrorCode() + " getDescription: " + errorStr);
                // A cache-miss error is dropped before the main-frame check, so it never opens the
                // error page.
                if (TextUtils.equals(errorStr,"net::ERR_CACHE_MISS")){// 针对页面报错：ERR_CACHE_MISS，不做处理
                    PnLog.e(TAG, "onReceivedError: 特殊判断，不处理");
                    return;
                }
                // Sub-resource failures such as images or scripts are only logged; only a failed
                // top-level document shows the error page.
                if (request.isForMainFrame()) {
                    PnLog.e(TAG, "加载url发生错误，打开提示页面");
                    openErrorHtml(request, error);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // 如果是http或者https请求则不进行拦截
                String url = request != null && request.getUrl() != null ? request.getUrl().toString() : "";
                PnLog.d(TAG, "shouldOverrideUrlLoading url=" + (request != null ? request.getUrl().toString() : ""));
                if (request != null) {
                    String requestMsg = "getMethod:" + request.getMethod() + " getRequestHeaders:" + request.getRequestHeaders() + " isForMainFrame:" + request.isForMainFrame() + " hasGesture:" + request.hasGesture();
                    PnLog.d(TAG, "requestMsg info: " + requestMsg);
                    PnLog.d(TAG, "request.isRedirect(): " + request.isRedirect());
                }
                // Returning true stops the WebView from loading the url because it has already
                // been handed off.
                if (shouldOverrideUrlLoadingInner(url)) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }
        });

        pnWebview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                PnLog.d(TAG, "onConsoleMessage 页面加载发生JS错误");

                if (consoleMessage != null) {
                    String errorMsg = consoleMessage.messageLevel() + ":\"" + consoleMessage.message() + "\", source:" + consoleMessage.sourceId() + "(" + consoleMessage.lineNumber() + ")"; //获得信息（例如："Uncaught ReferenceError: HybridWebviewInterface is not defined(silk:8"）
                    PnLog.e(TAG, "js errorMsg: " + errorMsg);
                }

                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // Returning true tells the WebView this code will answer the callback later, in
                // onActivityResultAboveL.
                uploadMessageAboveL = filePathCallback;
                openImageChooserActivity();
                return true;
            }
        });

        // 注册广播，用于接收H5使用原生SDK方式打开的页面，同意条款时的广播通知
        if (getArguments() != null && getArguments().containsKey("sdkOpenTerm")) {
            PnLog.d(TAG, "原生SDK打开条款url");
            boolean sdkOpenTerm = getArguments().getBoolean("sdkOpenTerm");
            if (sdkOpenTerm && (url.contains("term.html") || url.contains("term_cn.html"))) {// 判断是否是条款页面
                PnLog.d(TAG, "原生SDK打开条款url，注册广播");
                registerTermReceiver();
            }
        }

        pnWebview.loadUrl(url);
    }

    private void openImageChooserActivity() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");

        // setType allows only images, but EXTRA_MIME_TYPES widens the accepted types to images and
        // videos.
        i.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*","video/*"});
        this.startActivityForResult(Intent.createChooser(i, "Image Video Chooser"), FILE_CHOOSER_RESULT_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PnLog.i(TAG, "onActivityResult");
        // Results for other request codes, or arriving with no pending callback, are ignored here.
        if (requestCode == FILE_CHOOSER_RESULT_CODE && null != uploadMessageAboveL) {
            onActivityResultAboveL(requestCode, resultCode, data);
        }
    }

    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        if (requestCode != FILE_CHOOSER_RESULT_CODE || null == uploadMessageAboveL) {
            return;
        }
        Uri[] results = null;
        // A cancelled or failed pick leaves results null, and the WebView treats a null answer as
        // a cancelled selection.
        if (resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                // A multi-select result fills one Uri per clip item; a non-null data string then
                // replaces that array with a single Uri. For example, three picked items with no
                // data string give three Uris.
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }
        // Clearing after answering lets the next onShowFileChooser store a new callback.
        uploadMessageAboveL.onReceiveValue(results);
        uploadMessageAboveL = null;
    }

    //判断url是否需要重定向
    protected boolean shouldOverrideUrlLoadingInner(String url) {
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            if (uri != null) {
                if ("intent".equals(uri.getScheme())) {
                    try {
                        Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                        if (intent != null) {
                            // Adding BROWSABLE and clearing component and selector means only a
                            // browsable activity that matches the intent's data and action can be
                            // chosen, never a component named in the url.
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            ResolveInfo info = null;
                            PackageManager pm = null;

                            if (getActivity() != null) {
                                pm = getActivity().getPackageManager();
                                // resolveActivity returns null when no default activity can handle
                                // the intent, which leads to the package-launch fallback.
                                info = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                            }
                            if (info != null) {
                                PnLog.d(TAG, "ResolveInfo not null!");
                                getActivity().startActivity(intent);
                                return true;
                            } else {
                                // The fallback treats the url host as a package name and opens
                                // that app's launcher activity if one exists.
                                String packName = uri.getHost();
                                if (!TextUtils.isEmpty(packName)) {
                                    PnLog.d(TAG, "packName: " + packName);
                                    Intent appIntent = null;
                                    if (pm != null) {
                                        appIntent = pm.getLaunchIntentForPackage(packName);
                                    }
                                    if (appIntent != null) {
                                        getActivity().startActivity(appIntent);
                                        return true;
                                    }
                                    // Nothing is returned here, so an unresolved intent url
                                    // continues to the non-http branch below, because "intent" is
                                    // not in HTTP_SCHEMES.
                                    PnLog.d(TAG, packName + "not install or not config queries!");
                                }
                            }
                        }
                    } catch (Exception e) {
                        PnLog.e(TAG, "parse intent has exception!");
                        e.printStackTrace();
                    }
                }
                if (!HTTP_SCHEMES.contains(uri.getScheme())) {// 非 http、https、file 协议交由外部处理
                    // If interceptIntent declines, the url still leaves the WebView through the
                    // browser, so every non-http scheme returns true.
                    if (interceptIntent(url)) {
                        PnLog.d(TAG, "拦截intent成功!");
                        return true;
                    }
                    PnUtils.startUrlByBrowser(getActivity(), url, true);
                    return true;
                }
            }
        }
        return false;
    }

    private boolean interceptIntent(String url) {
        PnLog.d(TAG, "拦截intent , url: " + url);
        String logHeader = "拦截intent>>";
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        if (url.startsWith("intent://")) {
            try {
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                if (getActivity() != null) {
                    String packageName = intent.getPackage();
                    PnLog.d(TAG, logHeader + "packageName: " + packageName);
                    // 判断应用是否安装
                    Intent existPackage = getActivity().getPackageManager().getLaunchIntentForPackage(packageName);
                    // When the package is installed this branch only logs; the method returns
                    // false, and the caller then opens the url with the browser.
                    if (existPackage != null) {
                        // 如果已安装，则正常拉起
                        PnLog.d(TAG, logHeader + "应用已安装");
                    } else {
                        PnLog.d(TAG, logHeader + "应用未安装，跳转到应用商店");
                        // 如果没有安装，直接跳转应用商店
                        if (TextUtils.isEmpty(packageName)) {
                            return false;
                        }
                        String urlStr = "market://details?id=" + packageName;
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                        marketIntent.setData(Uri.parse(urlStr));
                        try {
                            startActivity(marketIntent);
                        } catch (ActivityNotFoundException e) {
                            PnLog.e(TAG, logHeader + "没有应用商店");
                        }
                        // Returns true even when no store app exists, so the caller does not also
                        // open the browser.
                        return true;
                    }
                }
            } catch (URISyntaxException e) {
                PnLog.e(TAG, logHeader + "发生异常：");
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns true if any activity that resolves the intent with MATCH_DEFAULT_ONLY belongs to the
     * package pkg; otherwise returns false, including when nothing resolves.
     */
    public static boolean hasActivity(Context context, Intent intent, String pkg) {
        List<ResolveInfo> appList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);


        for (ResolveInfo info : appList) {
            if (info.activityInfo.packageName.equals(pkg)) {
                return true;
            }

        }
        return false;
    }


    public boolean isHiddenClose() {
        return hiddenClose;
    }

    /**
     * The field is updated at once, but canBack changes only on the UI thread and only while an
     * activity is attached.
     */
    public void setHiddenClose(final boolean hiddenClose) {
        this.hiddenClose = hiddenClose;

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setShowCloseLayout(!hiddenClose);
                }
            });
        } else {
            PnLog.e(TAG, "setHiddenClose(), getActivity is null!");
        }
    }

    public void setClose(boolean isClose) {
        this.isClose = isClose;
    }

    public boolean isClose() {
        return isClose;
    }

    @Override
    public void onResume() {
        super.onResume();
        // App在后台时页面调用了close，回到前台后关闭
        if (isClose && singleFragmentManager != null) {
            isClose = false;
            // Posting runs the removal after this onResume call has returned; finishActivity runs
            // only once the removed fragment was the last one left.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    singleFragmentManager.removeFragment(BaseFragment.this);
                    if (singleFragmentManager.getFragmentNum() == 0) {
                        singleFragmentManager.finishActivity();
                    }
                }
            });
        }
    }

    public boolean disableAntiAddiction;
    private String type = "";// page type：main,sub


    @Override
    public void onDestroy() {
        PnLog.i(TAG, "onDestroy()");
        super.onDestroy();
        // 检查防沉迷功能状态，暂停后退出页面恢复防沉迷功能
        if (disableAntiAddiction) {
            PnLog.d(TAG, "当前处于暂停防沉迷功能状态，检查是否需要恢复防沉迷...");
            PnApplication.checkRestartAntiAddiction();
        }

        // The receiver was registered on the activity, so it is unregistered on the activity as
        // well.
        if (termReceiver != null && getActivity() != null) {
            getActivity().unregisterReceiver(termReceiver);
        }

        if (pnWebview != null) {
            pnWebview.stopLoading();
            // Detaching the client first means later page events no longer reach onPageStarted or
            // onReceivedError while the WebView is torn down.
            pnWebview.setWebViewClient(null);
            pnWebview.clearHistory();
            pnWebview.clearCache(true);
            pnWebview.loadUrl("about:blank");
            pnWebview.destroy();
            // Cleared so the delayed error-page load in openErrorHtml skips a destroyed WebView.
            pnWebview = null;
        }
    }

    /**
     * Called from onPageStarted for every page and only logs; it is public, so a subclass can
     * override it.
     */
    public void showCloseBtnLayout(String url) {
        PnLog.d(TAG, "showCloseBtnLayout() , return!");
    }

    /**
     * Only records canBack; nothing else changes on screen.
     */
    private void setShowCloseLayout(boolean show) {
        canBack = show;
        PnLog.d(TAG, "setShowCloseLayout() , return!");
    }

    public interface ICheckIfFunctionExistsListener {
        public void checkIfFunctionExists(boolean exist);
    }

    public void checkIfFunctionExists(ICheckIfFunctionExistsListener listener) {
        PnLog.d(TAG, "检查页面是否存在proceeBackNavigation函数");
        String jsCode = "typeof PnSDK.proceeBackNavigation === 'function'";

        // evaluateJavascript returns the result as JSON text on the UI thread, so only the exact
        // string "true" reports true; "false", "null" or any other result reports false.
        pnWebview.evaluateJavascript(jsCode, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                PnLog.d(TAG, "onReceiveValue: " + value);
                if ("true".equals(value)) {
                    listener.checkIfFunctionExists(true);
                } else {
                    listener.checkIfFunctionExists(false);
                }
            }
        });
    }

    public void setReplaceUrl(String url) {
        PnLog.d(TAG, "**--setReplaceUrl()--** " + url);
        // Loads into the same WebView, so the new page replaces the current one and no new
        // fragment is created.
        pnWebview.loadUrl(url);
    }

    /**
     * Returning true means back was consumed here. The checks run in this order: error state, then
     * local or no-close url, then canBack, then PnBackHandlerHelper.
     */
    @Override
    public boolean onBackPressed() {
        PnLog.i(TAG, "onBackPressed()" + toString());

        if (isReceivedError) {// 页面加载发生错误情况，不允许返回游戏
            PnLog.d(TAG, "onBackPressed() isReceivedError.");
            PnUtils.isExitGame(getActivity());
            return true;
        }

        String currentUrl = pnWebview.getUrl() == null ? "" : pnWebview.getUrl();
        PnLog.d(TAG, "currentUrl:" + currentUrl);
        if (currentUrl.startsWith("file:///") || currentUrl.contains("disable_close_btn")) {
            PnLog.d(TAG, "onBackPressed() currentUrl.startsWith(file:///) || currentUrl.contains(disable_close_btn) ");
            PnUtils.isExitGame(getActivity());
            return true;
        }

        if (canBack) {
            PnLog.d(TAG, "onBackPressed() canBack.");
            return false;
        } else {
            return PnBackHandlerHelper.handleBackPress(this);
        }
    }

    public String getTempAction() {
        return tempAction;
    }

    public void setTempAction(String tempAction) {
        this.tempAction = tempAction;
    }

    /**
     * 页面加载发生错误，加载错误提示页
     */
    private void openErrorHtml(WebResourceRequest request, WebResourceError error) {
        PnLog.e(TAG, "页面加载发生错误");
        // Sets the field directly without setShowCloseLayout, so canBack keeps its previous value.
        hiddenClose = false;
        isReceivedError = true;
        String pageData = pnWebview.getPageData();
        String referUrl = request.getUrl().toString();
        PnLog.d(TAG, "referUrl: " + referUrl);

        // isReceivedError is already true here, so back stays blocked even when a non-network url
        // shows no error page.
        if (!URLUtil.isNetworkUrl(referUrl)) {
            PnLog.d(TAG, "不是网络请求，不显示error.html");
            return;
        }

        String errorMsg = "getMethod:" + request.getMethod() + "getRequestHeaders:" + request.getRequestHeaders() + " isForMainFrame:" + request.isForMainFrame() + " hasGesture:" + request.hasGesture();
        PnLog.d(TAG, "error info: " + errorMsg);
        PnLog.d(TAG, "request.isRedirect(): " + request.isRedirect());
        PnLog.d(TAG, "加载" + request.getUrl() + "发生错误1 getErrorCode：" + error.getErrorCode() + " getDescription:" + error.getDescription());
        String params = "";
        if (PnUtils.isJSONObject(pageData)) {
            PnLog.d(TAG, "pageData is jsonStr");
            try {
                JSONObject jsonObject = new JSONObject(pageData);
                jsonObject.put("refer", referUrl);
                params = jsonObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            PnLog.d(TAG, "pageData not jsonStr");
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("refer", referUrl);
                params = jsonObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        PnLog.d(TAG, "页面加载发生错误，打开error页面 pageData: " + params);

        // Set before the error page loads so that page can read the failed url from the page data.
        pnWebview.setPageData(params);

        // The 50 ms delay loads the error page after the current error callback has returned; the
        // null check covers a WebView destroyed in the meantime.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pnWebview != null) {
                    pnWebview.loadUrl("file:///android_asset/pnsdk/ui/assets/html/pages/error.html");
                }
            }
        }, 50);
    }

    // 使用原生SDK打开条款时，接收同意后通知并处理退出条款页; unregistered in onDestroy
    private BroadcastReceiver termReceiver;

    /**
     * Any earlier receiver is unregistered first, so repeated calls keep one receiver;
     * RECEIVER_NOT_EXPORTED stops other apps from sending it the notification.
     */
    public void registerTermReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("PnSDKTermNotification");
        PnLog.d(TAG, "注册PnSDKTermNotification接收器");
        if (termReceiver != null) {
            getActivity().unregisterReceiver(termReceiver);
        }
        getActivity().registerReceiver(termReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                PnLog.d(TAG, "PnSDKTermNotification onReceive");
                // Rechecks the action before acting, although the filter only admits this action.
                if (TextUtils.equals(intent.getAction(), "PnSDKTermNotification")) {
                    onTermsAgreed();
                }
            }
        }, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    public void onTermsAgreed() {
        if (pnWebview != null) {
            String currentUrl = pnWebview.getUrl();
            // 判断是否是条款页面
            if (currentUrl.contains("term.html") || currentUrl.contains("term_cn.html")) {
                PnLog.d(TAG, "同意条款后，判断当前是条款页面");
                if (getArguments() != null && getArguments().containsKey("sdkOpenTerm")) {
                    boolean sdkOpenTerm = getArguments().getBoolean("sdkOpenTerm");
                    if (sdkOpenTerm) {
                        PnLog.d(TAG, "同意条款后，判断当前是原生SDK打开的条款页面");
                        List<Fragment> fragmentList = getParentFragmentManager().getFragments();
                        // The activity is finished only when this fragment manager holds exactly
                        // one fragment; with more fragments, nothing happens.
                        if (fragmentList != null && fragmentList.size() == 1) {
                            PnLog.d(TAG, "同意条款后，判断当前是原生SDK打开的条款页面并且只有这一层页面，关闭该条款的Activity" + fragmentList.get(0).getActivity());
                            // Set before finish so the app skips its exit-game prompt for this
                            // close.
                            PnApplication.ignoreExitFlag = true;// 设置忽略此次退出，防止弹出退出游戏提示
                            fragmentList.get(0).getActivity().finish();
                        }
                    }
                }
            }
        }
    }
}
