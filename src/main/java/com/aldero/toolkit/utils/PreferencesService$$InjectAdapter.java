package com.aldero.toolkit.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing an object's @Inject fields, and its injectable
 * constructor if it has one. In this case the constructor is
 * PreferencesService(SharedPreferencesFactory)
 */
public final class PreferencesService$$InjectAdapter extends Binding<PreferencesService> implements Provider<PreferencesService> {
  /**
   * Single dependency; attach must run before get, or this binding is still null.
   */
  private Binding<SharedPreferencesFactory> sharedPreferencesFactory;

  /**
   * This name is used by the injector to identify the binding.
   */
  public PreferencesService$$InjectAdapter() {
    // Registered as a singleton under the class's fully qualified name, with a members key for
    // injection.
    super("com.aldero.toolkit.utils.PreferencesService", "members/com.aldero.toolkit.utils.PreferencesService", true, PreferencesService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // Resolved by the factory's fully qualified type name; PreferencesService is given as the
    // requester so a missing binding is reported against it.
    sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.aldero.toolkit.utils.SharedPreferencesFactory", PreferencesService.class);
  }

  /**
   * Used internally to collect dependencies transitively required for injection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Declaring the factory here lets the graph check and link it before any instance is built.
    getBindings.add(sharedPreferencesFactory);
  }

  /**
   * Returns a fully injected instance of PreferencesService.
   */
  @Override
  public PreferencesService get() {
    // Each call builds an instance from the linked factory; scoping elsewhere decides reuse.
    return new PreferencesService(sharedPreferencesFactory.get());
  }

}
