/*
 * Keeps every link inside the same WebView by loading it there, then returns true because the load
 * has already been started.
 */
package com.aldero.toolkit.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class InAppBrowserClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        webView.loadUrl(url);
        return true;
    }
}
