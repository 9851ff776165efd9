package com.pn.sdk;

import android.webkit.WebView;

import com.pn.sdk.wrappWebview.PnWebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps each WebView that loads a page, so that a test reaches the headless pages that the code
 * makes and doesn't hold (init.html, the timer's, the toasts', the tracking pages, products.html).
 */
@Implements(WebView.class)
public class LoadedPages extends ShadowWebView {
    public static final List<WebView> views = new ArrayList<>();
    public static final List<String> urls = new ArrayList<>();

    @RealObject
    private WebView view;

    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        views.add(view);
        urls.add(url);
    }

    public static void clear() {
        views.clear();
        urls.clear();
    }

    /** How many times the page was loaded. */
    public static int count(String page) {
        int n = 0;
        for (String url : urls) {
            if (url.endsWith("/" + page)) n++;
        }
        return n;
    }

    /** The last view that loaded the page, or null. */
    public static PnWebView last(String page) {
        for (int i = urls.size() - 1; i >= 0; i--) {
            if (urls.get(i).endsWith("/" + page)) return (PnWebView) views.get(i);
        }
        return null;
    }
}
