package com.aldero.toolkit.jsapi;

import android.webkit.WebView;

import javax.inject.Inject;

/**
 * This implementation of {@link JsApiMediator} provides
 * the appropriate JS APIs for use in the library context.
 */
public class LibraryApiMediator extends JsApiMediator {
  @Inject AuthenticationApi _authenticationApi;
  @Inject LibraryApi _libraryApi;
  @Inject TransactionApi _transactionApi;
  @Inject DialogApi _dialogApi;
  @Inject DeviceApi _deviceApi;
  @Inject SettingsApi _settingsApi;
  @Inject ConfigurationApi _configurationApi;
  @Inject AnalyticsApi _analyticsApi;

  /**
   * Constructor, initializes the JS API services with the
   * given {@link WebView}.
   * 
   * @param webView Client's {@link WebView}
   */
  public LibraryApiMediator(WebView webView) {
    // super() has already injected every field below, so they are non-null here.
    super(webView);
        
    // Initializes all JS APIs
    _services.put(_authenticationApi.getName(), _authenticationApi);
    // Insertion order sets activation order and the order of entries in the "_initialize" message.
    // Two services with the same name would leave only the later one.
    _services.put(_libraryApi.getName(), _libraryApi);
    _services.put(_transactionApi.getName(), _transactionApi);
    _services.put(_dialogApi.getName(), _dialogApi);
    _services.put(_deviceApi.getName(), _deviceApi);
    _services.put(_configurationApi.getName(), _configurationApi);
    _services.put(_analyticsApi.getName(), _analyticsApi);
    _services.put(_settingsApi.getName(), _settingsApi);
  }
  
  @Override
  protected String getJsApiReadyEventType() {
    // This must equal the event type sent by the page, or services are never initialized.
    return "LibraryAPIReady";
  }
  
  @Override
  protected String getJsApiActionsEventType() {
    // Actions are routed only for events of exactly this type.
    return "LibraryAPIActions";
  }
}
