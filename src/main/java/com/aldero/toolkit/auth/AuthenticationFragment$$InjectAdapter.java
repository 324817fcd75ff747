/*
 * Dagger binding for AuthenticationFragment that resolves six dependencies and assigns them to the
 * fragment's package-private @Inject fields. The linker first calls attach, which looks up each
 * binding by its fully qualified type name. getDependencies then reports those bindings as
 * members-injection dependencies, and injectMembers copies each binding's current value into the
 * matching field. get combines construction with injection, while the fragment's own onAttach
 * takes the injectMembers path through the application graph on an instance the framework already
 * created.
 */
package com.aldero.toolkit.auth;

import com.aldero.toolkit.configuration.SettingsService;
import com.aldero.toolkit.library.model.LibraryModel;
import com.aldero.toolkit.utils.ExternalIntentHandler;
import com.aldero.toolkit.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AuthenticationFragment$$InjectAdapter extends Binding<AuthenticationFragment> implements MembersInjector<AuthenticationFragment>, Provider<AuthenticationFragment> {
  /**
   * Filled in by attach; all six stay null until the linker has called it, so injectMembers can
   * only work after linking.
   */
  private Binding<LibraryModel> _libraryModel;
  private Binding<AuthenticationHandlerFactory> _authenticationHandlerFactory;
  private Binding<AuthProgressDialogFactory> _authProgressDialogFactory;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<ExternalIntentHandler> _externalIntentHandler;

  public AuthenticationFragment$$InjectAdapter() {
    // false marks this binding as not a singleton, so each get call builds a new fragment.
    super("com.aldero.toolkit.auth.AuthenticationFragment", "members/com.aldero.toolkit.auth.AuthenticationFragment", false, com.aldero.toolkit.auth.AuthenticationFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each lookup uses the type's fully qualified name as its key and names the fragment class as
    // the one requiring it.
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.aldero.toolkit.library.model.LibraryModel", com.aldero.toolkit.auth.AuthenticationFragment.class);
    _authenticationHandlerFactory = (Binding<AuthenticationHandlerFactory>) linker.requestBinding("com.aldero.toolkit.auth.AuthenticationHandlerFactory", com.aldero.toolkit.auth.AuthenticationFragment.class);
    _authProgressDialogFactory = (Binding<AuthProgressDialogFactory>) linker.requestBinding("com.aldero.toolkit.auth.AuthProgressDialogFactory", com.aldero.toolkit.auth.AuthenticationFragment.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.aldero.toolkit.utils.NetworkUtils", com.aldero.toolkit.auth.AuthenticationFragment.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.aldero.toolkit.configuration.SettingsService", com.aldero.toolkit.auth.AuthenticationFragment.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.aldero.toolkit.utils.ExternalIntentHandler", com.aldero.toolkit.auth.AuthenticationFragment.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into the members-injection set and none into the get set, because the
    // fragment receives them through fields rather than constructor arguments.
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_authenticationHandlerFactory);
    injectMembersBindings.add(_authProgressDialogFactory);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_externalIntentHandler);
  }

  @Override
  public com.aldero.toolkit.auth.AuthenticationFragment get() {
    com.aldero.toolkit.auth.AuthenticationFragment result = new com.aldero.toolkit.auth.AuthenticationFragment();
    // Fields are filled right after construction, before the fragment is handed back.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(com.aldero.toolkit.auth.AuthenticationFragment object) {
    // Direct field assignment requires these fields to be visible from this package, which is why
    // the fragment declares them without private.
    object._libraryModel = _libraryModel.get();
    object._authenticationHandlerFactory = _authenticationHandlerFactory.get();
    object._authProgressDialogFactory = _authProgressDialogFactory.get();
    object._networkUtils = _networkUtils.get();
    object._settingsService = _settingsService.get();
    object._externalIntentHandler = _externalIntentHandler.get();
  }

}
