/*
 * Fills FolioArchive's static PersistenceManager field. attach requests the binding from the
 * Linker, and inject later assigns its value to the class-wide field that FolioArchive.getDao
 * reads.
 */
package com.aldero.toolkit.library.operation;

import com.aldero.toolkit.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Static injection for {@link FolioArchive}.
 */
public final class FolioArchive$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>)linker.requestBinding("com.aldero.toolkit.persistence.PersistenceManager", FolioArchive.class);
  }

  @Override public void inject() {
    FolioArchive._persistenceManager = _persistenceManager.get();
  }
}
