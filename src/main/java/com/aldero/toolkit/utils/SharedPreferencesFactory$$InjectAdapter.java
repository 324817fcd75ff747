/*
 * Dagger 1 provider binding for SharedPreferencesFactory, marked as a singleton. The class has no
 * injected fields, so there is no attach step and get just calls the no-argument constructor.
 */
package com.aldero.toolkit.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class SharedPreferencesFactory$$InjectAdapter extends Binding<SharedPreferencesFactory> implements Provider<SharedPreferencesFactory> {

  public SharedPreferencesFactory$$InjectAdapter() {
    super("com.aldero.toolkit.utils.SharedPreferencesFactory", "members/com.aldero.toolkit.utils.SharedPreferencesFactory", true, SharedPreferencesFactory.class);
  }

  @Override
  public SharedPreferencesFactory get() {
    return new SharedPreferencesFactory();
  }
}
