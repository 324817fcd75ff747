/*
 * A WebView that hosts the bundled HTML library page. The constructor injects dependencies,
 * applies viewer settings and turns on pinch-zoom. onFinishInflate registers the JS bridge, loads
 * the page, suppresses long-press and installs two clients. The WebViewClient logs load errors and
 * decides which links leave the WebView. The chrome client has JS alerts enabled.
 */
package com.aldero.toolkit.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.jsapi.LibraryApiMediator;
import com.aldero.toolkit.utils.ExternalIntentHandler;
import com.aldero.toolkit.utils.UriUtils;
import com.aldero.toolkit.web.DpsWebChromeClient;
import com.aldero.toolkit.web.WebViewUtils;

import javax.inject.Inject;

public class HtmlLibraryView extends WebView
{
	@Inject WebViewUtils _webViewUtils;
	@Inject ExternalIntentHandler _externalIntentHandler;
	
	@SuppressLint("NewApi")
	public HtmlLibraryView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
        _webViewUtils.applyViewerConfig(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			getSettings().setAllowUniversalAccessFromFileURLs(true);
		}
		// Allow zooming, without the on-screen zoom controls.
		getSettings().setLoadWithOverviewMode(true);
		getSettings().setUseWideViewPort(true);
		getSettings().setSupportZoom(true);
		getSettings().setBuiltInZoomControls(true);
		// Zoom gestures work while the on-screen zoom buttons stay hidden.
		getSettings().setDisplayZoomControls(false);
    }

    @SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onFinishInflate() 
    {
        // Registered before loadUrl so the page sees the bridge from its first script.
        addJavascriptInterface(new LibraryApiMediator(this), "_adobedps_native_bridge");
        loadUrl("file:///android_asset/library/index.html");
        setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v) 
            {
                return true;
            }
         });
        setLongClickable(false);
        
        setWebViewClient(new WebViewClient()
        {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                DpsLog.e(DpsLogCategory.WEBVIEW, "%s, %d, %s", description, errorCode, failingUrl);
            }
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                boolean handled = false;
                // Because of short-circuiting, only non-file, non-http URIs reach the external
                // handler. For example, a mailto: link goes to the handler; if the handler accepts
                // it, the WebView does not load it. Everything else returns false and loads in
                // place.
                if (!UriUtils.isFileUri(uri) && !UriUtils.isHttpUri(uri) && _externalIntentHandler.handleUri(uri)) {
                	handled = true;
                } else {
                    handled = false;
                }
                
                if (handled) {
					DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading TRUE for: %s", url);
				} else {
					DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading FALSE for: %s", url);
				}
				return handled;
            }
        });
        
        DpsWebChromeClient chromeClient = new DpsWebChromeClient();
        // Unlike the banner view, this page's JS alerts are shown.
        chromeClient.setJsAlertsEnabled(true);
        setWebChromeClient(chromeClient);
    }
}
