/*
 * Applies the settings a viewer WebView needs. These are DOM storage, database storage with a
 * private path on older releases, JavaScript, and remote debugging for debuggable builds.
 */
package com.aldero.toolkit.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.webkit.WebView;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WebViewUtils {

	@Inject
    public WebViewUtils() {

    }

    /**
     * Initialize WebView
     *
     * @param webView the web view to configure
     */
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    public void applyViewerConfig(WebView webView) {

        webView.getSettings().setDomStorageEnabled(true);

        // The database path is only set explicitly before KitKat
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // getDir returns the app-private "webdb" directory, creating it if it is absent.
            File database = webView.getContext().getDir("webdb", Context.MODE_PRIVATE);
            webView.getSettings().setDatabasePath(database.getPath());
        }
        webView.getSettings().setDatabaseEnabled(true);

        webView.getSettings().setJavaScriptEnabled(true);

        // The debugging switch exists only from KitKat on and is static, so it affects every
        // WebView in the process. It is turned on only when the app's manifest marks it as
        // debuggable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (webView.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

    }

}
