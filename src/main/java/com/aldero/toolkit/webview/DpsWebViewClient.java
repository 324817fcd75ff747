/*
 * Controls page loading in the app's WebViews. It blocks URLs that cannot be resolved, hands navto
 * and goto links to the NavigationController, and injects JavaScript bridge scripts from assets
 * when a page starts and finishes. readFile loads each script and injectJavascript runs it with
 * the mechanism suited to the Android release. After the finishing scripts run, the remaining
 * page-finished work goes to the DpsAbstractWebView itself, so the view given to onPageFinished
 * must be one.
 */
package com.aldero.toolkit.webview;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.google.common.io.Closer;
import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.folioview.controller.NavigationController;
import com.aldero.toolkit.utils.NetworkUtils;
import com.aldero.toolkit.utils.UriUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.inject.Inject;

public class DpsWebViewClient extends WebViewClient {
	
	@Inject
	NavigationController _navigationController;
	
	@Inject
	NetworkUtils _networkUtils;

	/**
	 * Constructor that injects app framework dependencies.
	 */
	public DpsWebViewClient() {
		// Inject dependencies through Dagger
		((MainApplication)MainApplication.getAppContext()).getApplicationGraph().inject(this);
	}
	
	@Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean shouldOverrideUrlLoading = false;
        Uri uri = Uri.parse(url);
        
		// The resolvability test comes first, so a navto or goto URI that fails it is blocked
		// without ever reaching navigation.
		if (!UriUtils.isResolvableUri(uri, _networkUtils)) {
			// Block loading of URIs that cannot be resolved
			shouldOverrideUrlLoading = true;
			DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading TRUE for: %s", url);
		} else if ("navto".equalsIgnoreCase(uri.getScheme())) {
			_navigationController.handleNavToUri(uri);
			// Returning true stops the WebView from loading the URI itself, because navigation has
			// taken it over.
			shouldOverrideUrlLoading = true;
		} else if ("goto".equalsIgnoreCase(uri.getScheme())) {
			_navigationController.handleGoToUri(uri);
			shouldOverrideUrlLoading = true;
		} else {
			
			DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading FALSE for: %s", url);
			// False lets the WebView load the page normally.
			shouldOverrideUrlLoading = false;
		}
        return shouldOverrideUrlLoading;
    }
   

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    	DpsLog.e(DpsLogCategory.WEBVIEW, "Received Error [\"%d: %s\"] for url: %s", errorCode, description, failingUrl);
    	
        super.onReceivedError(view, errorCode, description, failingUrl); 
    }

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// about:blank is skipped, so placeholder pages get no bridge scripts.
		if (!url.equals("about:blank")) {
			DpsLog.d(DpsLogCategory.WEBVIEW, "onPageStarted for url: %s", url);
			injectJavascript(view, readFile(view, "webview/adobe_event_bridge_early.js"));
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		DpsLog.d(DpsLogCategory.WEBVIEW, "onPageFinished for url: %s", url);
		if (!url.equals("about:blank")) {
            // The placeholder in the bridge script becomes "true" below JELLY_BEAN (API 15 and
            // earlier) and "false" otherwise, which lets the script take its API 15 path.
            injectJavascript(view, readFile(view, "webview/adobe_event_bridge.js")
                    .replace("VALUE_FROM_JAVA__IS_API_15", Boolean.toString(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? true : false)));
            injectJavascript(view, readFile(view, "webview/adobedps_walk_dom_elements.js"));
            injectJavascript(view, readFile(view, "webview/adobedps_new_windows.js"));

			// Give the rest of the PageFinished processing for a webview to the webview itself
			((DpsAbstractWebView)view).onPageFinished();
		}
	}

	@SuppressLint("NewApi")
	private void injectJavascript(WebView view, String javascript) {
		// Before KitKat there is no evaluateJavascript, so the script runs as a javascript: URL.
		// From KitKat on it is evaluated directly, and its result is discarded because no callback
		// is given.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			view.loadUrl("javascript:" + javascript);
		} else {
			view.evaluateJavascript(javascript, null);
		}
	}

	private String readFile(WebView webView, String file) {
		Closer closer = Closer.create();
		String result;
		try {
			// Registering the stream with the Closer lets the finally block close it whether the
			// read succeeds or fails.
			InputStream inputStream = closer.register(webView.getContext().getAssets().open(file));
			result = CharStreams.toString(new InputStreamReader(inputStream, Charsets.UTF_8));
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.WEBVIEW, e, "Cannot read %s", file);
			// A read failure is logged and returns null to the caller.
			result = null;
		} finally {
			try {
				closer.close();
			} catch (IOException ignored) {}
		}

		return result;
	}
}
