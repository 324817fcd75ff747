/*
 * Supplies PersistenceUtils as a singleton through its no-argument constructor. It has no
 * dependencies, so it overrides neither attach nor getDependencies.
 */
package com.aldero.toolkit.library.operation;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger binding that constructs
 * {@link com.aldero.toolkit.library.operation.PersistenceUtils PersistenceUtils}.
 */
public final class PersistenceUtils$$InjectAdapter extends Binding<PersistenceUtils> implements Provider<PersistenceUtils> {
  public PersistenceUtils$$InjectAdapter() {
    // The provide key, members key and singleton flag match the other adapters in this package.
    super("com.aldero.toolkit.library.operation.PersistenceUtils", "members/com.aldero.toolkit.library.operation.PersistenceUtils", true, PersistenceUtils.class);
  }

  @Override
  public PersistenceUtils get() {
    PersistenceUtils result = new PersistenceUtils();
    return result;
  }

}
