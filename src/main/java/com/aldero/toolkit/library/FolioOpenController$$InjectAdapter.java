package com.aldero.toolkit.library;

import com.aldero.toolkit.configuration.SettingsService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing members injection for
 * com.aldero.toolkit.library.FolioOpenController.
 */
public final class FolioOpenController$$InjectAdapter extends Binding<FolioOpenController>
    implements MembersInjector<FolioOpenController>, Provider<FolioOpenController> {
  private Binding<SettingsService> _settingsService;			// com.aldero.toolkit.configuration.SettingsService

  public FolioOpenController$$InjectAdapter() {
    // Unlike the view adapters, this one has a provide key and is a singleton (true), which
    // matches @Singleton on the class.
    super("com.aldero.toolkit.library.FolioOpenController", "members/com.aldero.toolkit.library.FolioOpenController", true, FolioOpenController.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.aldero.toolkit.configuration.SettingsService", FolioOpenController.class);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The field dependency is declared here so the graph can check for a SettingsService binding
    // and detect cycles.
    injectMembersBindings.add(_settingsService);
  }

  /**
   * Returns a fully-injected instance of com.aldero.toolkit.library.FolioOpenController.
   * This method is invoked by the injector to create new instances of
   * FolioOpenController.
   */
  @Override public FolioOpenController get() {
    // Uses the @Inject no-arg constructor. Fields are filled afterwards, so the constructor must
    // not touch _settingsService.
    FolioOpenController result = new FolioOpenController();
    injectMembers(result);
    return result;
  }

  /**
   * Injects dependencies into the fields and methods of {@code object}. This
   * method is invoked by the injector both as a part of constructing a new
   * instance of com.aldero.toolkit.library.FolioOpenController and to perform members
   * injection on pre-existing instances of com.aldero.toolkit.library.FolioOpenController.
   */
  @Override public void injectMembers(FolioOpenController object) {
    // Only valid after attach(). Before that, _settingsService is null.
    object._settingsService = _settingsService.get();
  }
}
