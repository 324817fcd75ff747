package com.aldero.toolkit.library.operation;

import com.aldero.toolkit.entitlement.EntitlementService;
import com.aldero.toolkit.model.FolioFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Members injector for Subscribe, injecting its fields and those of its supertype.
 */
public final class Subscribe$$InjectAdapter extends Binding<Subscribe> implements MembersInjector<Subscribe> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<FolioFactory> _folioFactory;
  private Binding<Operation> supertype;

  public Subscribe$$InjectAdapter() {
    // A null provide key means this binding only injects members into an existing Subscribe and
    // never constructs one.
    super(null, "members/com.aldero.toolkit.library.operation.Subscribe", false, Subscribe.class);
  }

  /**
   * Get the dependencies and the supertype dependency for the class.
   */
  @Override
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.aldero.toolkit.entitlement.EntitlementService", Subscribe.class);
    _folioFactory = (Binding<FolioFactory>) linker.requestBinding("com.aldero.toolkit.model.FolioFactory", Subscribe.class);
    // The "members/" key asks for Operation's members injector, so the superclass's injected
    // fields are filled as well.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.aldero.toolkit.library.operation.Operation", Subscribe.class, false, true);
  }

  /**
   * Fill the passed Set with this object's dependencies and also its supertype's.
   */
  @Override
  public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> injectBindings) {
    // All three go into injectBindings because they serve field injection; no constructor
    // dependencies exist.
    injectBindings.add(_entitlementService);
    injectBindings.add(_folioFactory);
    injectBindings.add(supertype);
  }

  /**
   * Inject the right values into the passed object.
   */
  @Override
  public void injectMembers(Subscribe subscribe) {
    subscribe._entitlementService = _entitlementService.get();
    subscribe._folioFactory = _folioFactory.get();
    // This class's fields are set first, then the supertype's members.
    supertype.injectMembers(subscribe);
  }
}
