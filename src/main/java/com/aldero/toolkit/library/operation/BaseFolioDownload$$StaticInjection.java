/*
 * Sets the static PersistenceManager field of BaseFolioDownload, which all instances share. attach
 * resolves the binding, and inject, which must run after attach, writes its value into the field.
 */
package com.aldero.toolkit.library.operation;

import com.aldero.toolkit.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class BaseFolioDownload$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.aldero.toolkit.persistence.PersistenceManager", BaseFolioDownload.class);
  }

  @Override public void inject() {
    BaseFolioDownload._persistenceManager = _persistenceManager.get();
  }
}
