/*
 * Runs one JavaScript string in a given WebView from a separate thread; the script's return value
 * reaches an empty callback and is dropped.
 */
package com.pn.sdk.wrappWebview;

import android.webkit.ValueCallback;
import android.webkit.WebView;

public class CallJsThread extends Thread{
    String jsMethodName;
    WebView mWebView;

    public CallJsThread(WebView mWebView, String jsonMethod){
        this.jsMethodName = jsonMethod;
        this.mWebView = mWebView;
    }

    @Override
    public void run(){
        mWebView.evaluateJavascript(jsMethodName, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
            }
        });
    }
}
