package com.aldero.toolkit.utils;

import com.aldero.toolkit.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<FolioDescriptorUtils>} implementation which satisfies
 * Dagger's infrastructure requirements including: Scoping, instantiation and
 * injection for FolioDescriptorUtils.
 */
public final class FolioDescriptorUtils$$InjectAdapter extends Binding<FolioDescriptorUtils> implements MembersInjector<FolioDescriptorUtils>, Provider<FolioDescriptorUtils> {
  private Binding<LibraryModel> _libraryModel;

  public FolioDescriptorUtils$$InjectAdapter() {
    // The trailing true marks the binding singleton-scoped, matching @Singleton on
    // FolioDescriptorUtils.
    super("com.aldero.toolkit.utils.FolioDescriptorUtils", "members/com.aldero.toolkit.utils.FolioDescriptorUtils", true, FolioDescriptorUtils.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
    // Resolves LibraryModel by its fully qualified name, so moving or renaming that class requires
    // this key to change as well.
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.aldero.toolkit.library.model.LibraryModel", FolioDescriptorUtils.class);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override public void getDependencies(Set<Binding<?>> injectableBindings, Set<Binding<?>> dependencies) {
    dependencies.add(_libraryModel);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@code Provider<FolioDescriptorUtils>}.
   */
  @Override public FolioDescriptorUtils get() {
    // The constructor does no injection of its own, so _libraryModel is null until injectMembers
    // runs.
    FolioDescriptorUtils result = new FolioDescriptorUtils();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any member fields on the given instance satisfying the
   * contract for {@code Provider<FolioDescriptorUtils>}.
   */
  @Override public void injectMembers(FolioDescriptorUtils object) {
    object._libraryModel = _libraryModel.get();
  }

}
