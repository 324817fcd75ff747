/*
 * Fills Section's static PersistenceManager field: attach resolves the binding from the linker,
 * and inject copies its instance into Section._persistenceManager. Section.getDao reads that
 * field, so inject has to run before any DAO access.
 */
package com.aldero.toolkit.model;

import com.aldero.toolkit.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A binding for {@code static} injections of {@code Section}.
 *
 */
public final class Section$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  public Section$$StaticInjection() {
  }

  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>)linker.requestBinding("com.aldero.toolkit.persistence.PersistenceManager", Section.class);
  }

  @Override public void inject() {
    Section._persistenceManager = _persistenceManager.get();
  }
}
