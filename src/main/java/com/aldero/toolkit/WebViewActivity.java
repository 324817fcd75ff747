package com.aldero.toolkit;

/**
 * Shows the page named by the "url" extra (JavaScript DialogApi): the in-app browser under the name
 * the API starts.
 */
public class WebViewActivity extends InAppBrowserActivity {
}
