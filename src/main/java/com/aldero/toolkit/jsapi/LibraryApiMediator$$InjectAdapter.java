/*
 * Performs Dagger field injection for LibraryApiMediator: attach resolves one binding per JS API
 * service plus the JsApiMediator members binding, getDependencies reports them all as member
 * dependencies, and injectMembers assigns the eight service fields before delegating to the parent
 * binding for _threadUtils. The provide key is null, so instances come only from the constructor,
 * whose super(webView) call runs inject(this). That order matters: the fields are filled during
 * super(), before LibraryApiMediator's constructor body reads them to fill _services.
 */
package com.aldero.toolkit.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * LibraryApiMediator injection adapter.
 */
public final class LibraryApiMediator$$InjectAdapter extends Binding<LibraryApiMediator> implements MembersInjector<LibraryApiMediator> {
  private Binding<AuthenticationApi> _authenticationApi;
  private Binding<LibraryApi> _libraryApi;
  private Binding<TransactionApi> _transactionApi;
  private Binding<DialogApi> _dialogApi;
  private Binding<DeviceApi> _deviceApi;
  private Binding<SettingsApi> _settingsApi;
  private Binding<ConfigurationApi> _configurationApi;
  private Binding<AnalyticsApi> _analyticsApi;
  private Binding<JsApiMediator> supertype;

  public LibraryApiMediator$$InjectAdapter() {
    super(null, "members/com.aldero.toolkit.jsapi.LibraryApiMediator", false, LibraryApiMediator.class);
  }

  @Override public void attach(Linker linker) {
    _authenticationApi = (Binding<AuthenticationApi>) linker.requestBinding("com.aldero.toolkit.jsapi.AuthenticationApi", LibraryApiMediator.class);
    _libraryApi = (Binding<LibraryApi>) linker.requestBinding("com.aldero.toolkit.jsapi.LibraryApi", LibraryApiMediator.class);
    _transactionApi = (Binding<TransactionApi>) linker.requestBinding("com.aldero.toolkit.jsapi.TransactionApi", LibraryApiMediator.class);
    _dialogApi = (Binding<DialogApi>) linker.requestBinding("com.aldero.toolkit.jsapi.DialogApi", LibraryApiMediator.class);
    _deviceApi = (Binding<DeviceApi>) linker.requestBinding("com.aldero.toolkit.jsapi.DeviceApi", LibraryApiMediator.class);
    _settingsApi = (Binding<SettingsApi>) linker.requestBinding("com.aldero.toolkit.jsapi.SettingsApi", LibraryApiMediator.class);
    _configurationApi = (Binding<ConfigurationApi>) linker.requestBinding("com.aldero.toolkit.jsapi.ConfigurationApi", LibraryApiMediator.class);
    _analyticsApi = (Binding<AnalyticsApi>) linker.requestBinding("com.aldero.toolkit.jsapi.AnalyticsApi", LibraryApiMediator.class);
    // The parent members binding sets the fields JsApiMediator declares, here _threadUtils.
    supertype = (Binding<JsApiMediator>) linker.requestBinding("members/com.aldero.toolkit.jsapi.JsApiMediator", LibraryApiMediator.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_authenticationApi);
    injectMembersBindings.add(_libraryApi);
    injectMembersBindings.add(_transactionApi);
    injectMembersBindings.add(_dialogApi);
    injectMembersBindings.add(_deviceApi);
    injectMembersBindings.add(_settingsApi);
    injectMembersBindings.add(_configurationApi);
    injectMembersBindings.add(_analyticsApi);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(LibraryApiMediator object) {
    object._authenticationApi = _authenticationApi.get();
    // LibraryApi is @Singleton, so every mediator injected here gets the same service object,
    // which is why JsApiService keeps a set of mediators rather than a single one.
    object._libraryApi = _libraryApi.get();
    object._transactionApi = _transactionApi.get();
    object._dialogApi = _dialogApi.get();
    object._deviceApi = _deviceApi.get();
    object._settingsApi = _settingsApi.get();
    object._configurationApi = _configurationApi.get();
    object._analyticsApi = _analyticsApi.get();
    // Adding a field initializer to LibraryApiMediator would undo these assignments, because Java
    // runs subclass field initializers after super() returns.
    supertype.injectMembers(object);
  }
}
