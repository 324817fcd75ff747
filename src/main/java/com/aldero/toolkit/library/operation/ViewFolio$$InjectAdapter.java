package com.aldero.toolkit.library.operation;

import com.aldero.toolkit.library.FolioOpenController;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Members injector for ViewFolio, injecting its fields and those of its supertype.
 */
public final class ViewFolio$$InjectAdapter extends Binding<ViewFolio> implements MembersInjector<ViewFolio> {
  private Binding<FolioOpenController> _folioOpenController;
  private Binding<Operation> supertype;

  public ViewFolio$$InjectAdapter() {
    // A null provide key makes this a members-only binding, so ViewFolio instances are never
    // constructed here.
    super(null, "members/com.aldero.toolkit.library.operation.ViewFolio", false, ViewFolio.class);
  }

  /**
   * Get the dependencies and the supertype dependency for the class.
   */
  @Override
  public void attach(Linker linker) {
    _folioOpenController = (Binding<FolioOpenController>) linker.requestBinding("com.aldero.toolkit.library.FolioOpenController", ViewFolio.class);
    // Requesting Operation's members injector lets injectMembers fill the inherited fields too.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.aldero.toolkit.library.operation.Operation", ViewFolio.class, false, true);
  }

  /**
   * Fill the passed Set with this object's dependencies and also its supertype's.
   */
  @Override
  public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> injectBindings) {
    // Field and supertype bindings are the only dependencies; there are no constructor parameters.
    injectBindings.add(_folioOpenController);
    injectBindings.add(supertype);
  }

  /**
   * Inject the right values into the passed object.
   */
  @Override
  public void injectMembers(ViewFolio viewFolio) {
    viewFolio._folioOpenController = _folioOpenController.get();
    // The controller is assigned before the supertype's members are injected.
    supertype.injectMembers(viewFolio);
  }
}
