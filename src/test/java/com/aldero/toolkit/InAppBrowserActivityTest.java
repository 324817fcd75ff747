/*
 * Checks that the in-app browser activities load the URL given in the "url" extra and that the
 * action bar's back, forward and external buttons act on the web view. The open helper builds
 * either activity with the same intent, so both tests start on PAGE.
 */
package com.aldero.toolkit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

public class InAppBrowserActivityTest extends AppTestCase {

    private static final String PAGE = "http://localhost:18723/pages/privacy";

    /**
     * The bound lets one helper build InAppBrowserActivity or its subclass WebViewActivity,
     * returning the exact type.
     */
    private <T extends InAppBrowserActivity> T open(Class<T> type) {
        return Robolectric.buildActivity(type, new Intent(app(), type).putExtra("url", PAGE)).setup().get();
    }

    @Test
    public void webViewActivityLoadsTheUrlItIsGiven() {
        WebViewActivity activity = open(WebViewActivity.class);
        WebView webView = (WebView) activity.findViewById(R.id.webView);
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void navigationButtonsDriveTheWebView() {
        InAppBrowserActivity activity = open(InAppBrowserActivity.class);
        WebView webView = (WebView) activity.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals(PAGE, shadow.getLastLoadedUrl());
        View bar = activity.getActionBar().getCustomView();

        // Two history entries give both back and forward something to act on; webView.getUrl
        // afterwards returns the last one, PAGE + "#next".
        shadow.pushEntryToHistory(PAGE);
        shadow.pushEntryToHistory(PAGE + "#next");
        bar.findViewById(R.id.back).performClick();
        assertEquals(1, shadow.getGoBackInvocations());
        bar.findViewById(R.id.forward).performClick();
        assertEquals(1, shadow.getGoForwardInvocations());

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(webView.getUrl()));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        browser.filter = new IntentFilter(Intent.ACTION_VIEW);
        // Registers a browser for exactly this VIEW intent so the external button's intent
        // resolves; the started intent must carry the current URL.
        shadowOf(app().getPackageManager()).addResolveInfoForIntentNoDefaults(view, browser);
        bar.findViewById(R.id.external).performClick();
        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals(PAGE + "#next", external.getDataString());
    }
}
