/*
 * Dagger binding for PdfManager: attach looks up the BackgroundExecutor binding, getDependencies
 * reports it as a members dependency, and get builds a PdfManager and then injects its
 * _backgroundExecutor field.
 */
package com.aldero.toolkit.pdf;

import com.aldero.toolkit.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link PdfManager}.
 */
public final class PdfManager$$InjectAdapter extends Binding<PdfManager> implements Provider<PdfManager>, MembersInjector<PdfManager> {
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public PdfManager$$InjectAdapter() {
    super("com.aldero.toolkit.pdf.PdfManager", "members/com.aldero.toolkit.pdf.PdfManager", true, PdfManager.class);
  }

  @Override public void attach(Linker linker) {
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.aldero.toolkit.utils.concurrent.BackgroundExecutor", PdfManager.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_backgroundExecutor);
  }

  /**
   * Construction and injection are separate steps: the constructor runs first, then injectMembers
   * assigns the executor field.
   */
  @Override public PdfManager get() {
    PdfManager result = new PdfManager();
    injectMembers(result);
    return result;
  }

  /**
   * Also serves on its own to inject an already built PdfManager instance.
   */
  @Override public void injectMembers(PdfManager object) {
    object._backgroundExecutor = _backgroundExecutor.get();
  }

}
