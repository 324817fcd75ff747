/*
 * Supplies SignOut instances to the Dagger object graph and fills their injected fields. attach
 * looks up one binding per injected dependency, plus a members-only binding for the Operation
 * superclass, and getDependencies reports all of them. get builds a SignOut with its no-argument
 * constructor and passes it to injectMembers, which copies each resolved value into the matching
 * field and then injects the superclass's members. attach must run before get or injectMembers,
 * because both dereference the bindings it stores.
 */
package com.aldero.toolkit.library.operation;

import com.aldero.toolkit.auth.AuthenticationProvider;
import com.aldero.toolkit.configuration.SettingsService;
import com.aldero.toolkit.entitlement.EntitlementService;
import com.aldero.toolkit.library.model.LibraryModel;
import com.aldero.toolkit.persistence.PersistenceManager;
import com.aldero.toolkit.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for com.aldero.toolkit.library.operation.SignOut
 */
public final class SignOut$$InjectAdapter extends Binding<SignOut> implements MembersInjector<SignOut>, Provider<SignOut> {
  /**
   * Each of these fields holds the binding the linker returns in attach and stays null until then.
   */
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<EntitlementService> _entitlementService;
  private Binding<LibraryModel> _libraryModel;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<SettingsService> _settingsService;
  /**
   * Requested by Operation's "members/" key, so it only fills Operation's fields and never
   * constructs an Operation.
   */
  private Binding<Operation> supertype;

  public SignOut$$InjectAdapter() {
    // Registers SignOut under its provide key and its "members/" key, and not as a singleton, so
    // every get call builds a new instance.
    super("com.aldero.toolkit.library.operation.SignOut", "members/com.aldero.toolkit.library.operation.SignOut", false, SignOut.class);
  }

  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _authenticationProvider = (Binding<AuthenticationProvider>)linker.requestBinding("com.aldero.toolkit.auth.AuthenticationProvider", SignOut.class);
    _entitlementService = (Binding<EntitlementService>)linker.requestBinding("com.aldero.toolkit.entitlement.EntitlementService", SignOut.class);
    _libraryModel = (Binding<LibraryModel>)linker.requestBinding("com.aldero.toolkit.library.model.LibraryModel", SignOut.class);
    _networkUtils = (Binding<NetworkUtils>)linker.requestBinding("com.aldero.toolkit.utils.NetworkUtils", SignOut.class);
    _persistenceManager = (Binding<PersistenceManager>)linker.requestBinding("com.aldero.toolkit.persistence.PersistenceManager", SignOut.class);
    _settingsService = (Binding<SettingsService>)linker.requestBinding("com.aldero.toolkit.configuration.SettingsService", SignOut.class);
    supertype = (Binding<Operation>)linker.requestBinding("members/com.aldero.toolkit.library.operation.Operation", SignOut.class, false, true);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All seven bindings go into the members-injection set and none into the get set, because
    // SignOut's constructor takes no injected arguments.
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(supertype);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SignOut get() {
    SignOut result = new SignOut();
    // get reuses injectMembers, so instances built here are filled exactly like instances created
    // elsewhere and injected afterwards.
    injectMembers(result);
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void injectMembers(SignOut object) {
    object._authenticationProvider = _authenticationProvider.get();
    object._entitlementService = _entitlementService.get();
    object._libraryModel = _libraryModel.get();
    object._networkUtils = _networkUtils.get();
    object._persistenceManager = _persistenceManager.get();
    object._settingsService = _settingsService.get();
    // The superclass's members are injected only after all six SignOut fields have been set.
    supertype.injectMembers(object);
  }

}
