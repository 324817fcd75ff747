/*
 * Dagger binding marked as a singleton that builds a WebViewClientFactory through its no-argument
 * constructor. The factory has no injected fields, so nothing needs attaching.
 */
package com.aldero.toolkit.webview;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class WebViewClientFactory$$InjectAdapter extends Binding<WebViewClientFactory> implements Provider<WebViewClientFactory> {
  public WebViewClientFactory$$InjectAdapter() {
    super("com.aldero.toolkit.webview.WebViewClientFactory", "members/com.aldero.toolkit.webview.WebViewClientFactory", true, WebViewClientFactory.class);
  }

  @Override
  public WebViewClientFactory get() {
    WebViewClientFactory result = new WebViewClientFactory();
    return result;
  }

}
