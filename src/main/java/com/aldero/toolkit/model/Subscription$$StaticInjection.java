/*
 * Sets Subscription's static PersistenceManager: attach resolves the binding, and inject stores
 * its instance in Subscription._persistenceManager. Subscription.getDao reads that field when it
 * first builds the DAO, so inject has to happen before any persistence call.
 */
package com.aldero.toolkit.model;

import com.aldero.toolkit.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A binding for {@code static} injections of {@code Subscription}.
 *
 */
public final class Subscription$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  public Subscription$$StaticInjection() {
  }

  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>)linker.requestBinding("com.aldero.toolkit.persistence.PersistenceManager", Subscription.class);
  }

  @Override public void inject() {
    Subscription._persistenceManager = _persistenceManager.get();
  }
}
