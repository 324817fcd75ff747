/*
 * Dagger 1 binding that constructs LibraryActivity, injects its eight own fields and then hands
 * the same object to the PurchasingActivity members binding so the superclass fields are filled
 * too. attach resolves every binding by key through the Linker and must run before get or
 * injectMembers. getDependencies lists all nine bindings, the supertype included, as
 * members-injection dependencies.
 */
package com.aldero.toolkit;

import com.aldero.toolkit.auth.AuthProgressDialogFactory;
import com.aldero.toolkit.auth.AuthenticationHandlerFactory;
import com.aldero.toolkit.configuration.SettingsService;
import com.aldero.toolkit.library.model.LibraryModel;
import com.aldero.toolkit.purchasing.PurchasingActivity;
import com.aldero.toolkit.utils.AssetUtils;
import com.aldero.toolkit.utils.DeviceUtils;
import com.aldero.toolkit.utils.ExternalIntentHandler;
import com.aldero.toolkit.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code com.aldero.toolkit.LibraryActivity}.
 */
public final class LibraryActivity$$InjectAdapter extends Binding<LibraryActivity>
    implements MembersInjector<LibraryActivity>, Provider<LibraryActivity> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<LibraryModel> _libraryModel;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<AuthenticationHandlerFactory> _authenticationHandlerFactory;
  private Binding<AuthProgressDialogFactory> _authProgressDialogFactory;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<AssetUtils> _assetUtils;
  /**
   * This members-only binding for the superclass injects PurchasingActivity's fields into an
   * existing object rather than creating one.
   */
  private Binding<PurchasingActivity> supertype;

  public LibraryActivity$$InjectAdapter() {
    // Not a singleton, so each get call builds a new activity; the members key lets the graph
    // inject an instance that was created elsewhere.
    super("com.aldero.toolkit.LibraryActivity", "members/com.aldero.toolkit.LibraryActivity", false, LibraryActivity.class);
  }

  /**
   * Used internally to link bindings/providers together.
   */
  @SuppressWarnings("unchecked") @Override public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.aldero.toolkit.utils.DeviceUtils", LibraryActivity.class);
    _libraryModel = (Binding<LibraryModel>)linker.requestBinding("com.aldero.toolkit.library.model.LibraryModel", LibraryActivity.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>)linker.requestBinding("com.aldero.toolkit.utils.ExternalIntentHandler", LibraryActivity.class);
    _authenticationHandlerFactory = (Binding<AuthenticationHandlerFactory>)linker.requestBinding("com.aldero.toolkit.auth.AuthenticationHandlerFactory", LibraryActivity.class);
    _authProgressDialogFactory = (Binding<AuthProgressDialogFactory>)linker.requestBinding("com.aldero.toolkit.auth.AuthProgressDialogFactory", LibraryActivity.class);
    _networkUtils = (Binding<NetworkUtils>)linker.requestBinding("com.aldero.toolkit.utils.NetworkUtils", LibraryActivity.class);
    _settingsService = (Binding<SettingsService>)linker.requestBinding("com.aldero.toolkit.configuration.SettingsService", LibraryActivity.class);
    _assetUtils = (Binding<AssetUtils>)linker.requestBinding("com.aldero.toolkit.utils.AssetUtils", LibraryActivity.class);
    // The "members/" prefix requests the superclass injector instead of a provider, and false
    // means the superclass need not declare injectable members itself.
    supertype = (Binding<PurchasingActivity>)linker.requestBinding("members/com.aldero.toolkit.purchasing.PurchasingActivity", LibraryActivity.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_authenticationHandlerFactory);
    injectMembersBindings.add(_authProgressDialogFactory);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_assetUtils);
    // It is listed with the field bindings so that the graph links and validates the superclass
    // chain as well.
    injectMembersBindings.add(supertype);
  }

  @Override public LibraryActivity get() {
    // The object is built through the no-arg constructor, and injectMembers then sets all of its
    // fields.
    LibraryActivity result = new LibraryActivity();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(LibraryActivity object) {
    object._deviceUtils = _deviceUtils.get();
    object._libraryModel = _libraryModel.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._authenticationHandlerFactory = _authenticationHandlerFactory.get();
    object._authProgressDialogFactory = _authProgressDialogFactory.get();
    object._networkUtils = _networkUtils.get();
    object._settingsService = _settingsService.get();
    object._assetUtils = _assetUtils.get();
    // This runs after the subclass fields are set, and the supertype binding assigns
    // PurchasingActivity's own fields on the same object.
    supertype.injectMembers(object);
  }

}
