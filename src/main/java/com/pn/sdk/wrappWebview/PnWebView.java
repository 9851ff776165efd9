/*
 * WebView subclass that applies the same settings in every constructor: JavaScript, DOM storage,
 * script-opened windows, default caching, overview and wide-viewport layout, and a transparent
 * background. Callers can set and read a JSON string in pageData. onPageData is an overridable
 * hook that init calls before any setting. The two product-list callbacks only log lists that are
 * not null, and scroll changes are logged as well.
 */
package com.pn.sdk.wrappWebview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.android.billingclient.api.SkuDetails;
import com.pn.sdk.billing.ProductDetails;
import com.pn.sdk.utils.PnLog;

import java.util.List;

public class PnWebView extends WebView {
    private final String TAG = "PnSDK PnWebView";
    protected final String LOG_HEAD = "jsonStr to js: ";
    /**
     * Starts as the empty JSON object "{}" and is only replaced through setPageData.
     */
    private String pageData = "{}";

    public PnWebView(Context context) {
        super(context);
        init();
    }

    public PnWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PnWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public PnWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * 定制页面向H5传递数据
     */
    public void onPageData() {
    }

    public String getPageData() {
        return pageData;
    }

    public void setPageData(String pageData) {
        this.pageData = pageData;
    }

    public void onPnProductList(List<ProductDetails> pnProductDetailsList) {
        if (pnProductDetailsList != null) {
            PnLog.d(TAG, "productDetailsList: " + pnProductDetailsList);
        }
    }

    public void onSkuDetailsList(List<SkuDetails> skuDetailsList) {
        if (skuDetailsList != null) {
            PnLog.d(TAG, "skuDetailsList: " + skuDetailsList);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        // Runs before the settings below; pageData already holds "{}" here, because field
        // initializers run right after the superclass constructor.
        onPageData();
        //启用JavaScript
        getSettings().setJavaScriptEnabled(true);
        //设置webview存储
        getSettings().setDomStorageEnabled(true);
        //设置js可以直接打开窗口
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        //设置是否使用缓存
        getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        //设置WebView是否应该以概述模式加载页面。
        getSettings().setLoadWithOverviewMode(true);
        //设置WebView是否使用宽视口。
        getSettings().setUseWideViewPort(true);
        //透明背景
        setBackgroundColor(Color.TRANSPARENT);
        // Enabled only when PnLog.DEBUG is set; setWebContentsDebuggingEnabled is static, so it
        // applies to every WebView in the process.
        if (PnLog.DEBUG) {
            PnLog.d(TAG, "setWebContentsDebuggingEnabled");
            //设置允许在PC浏览器端catch H5页面
            setWebContentsDebuggingEnabled(true);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Logs every scroll step, so this runs often while the page scrolls.
        PnLog.d(TAG, "onScrollChanged");
    }

    @Override
    public void loadUrl(String url) {
        super.loadUrl(url);
    }


    @Override
    public void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
    }
}
