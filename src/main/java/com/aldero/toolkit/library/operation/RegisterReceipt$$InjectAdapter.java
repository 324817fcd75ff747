/*
 * Injects RegisterReceipt's entitlement service and then delegates to Operation's members binding
 * for the inherited fields. RegisterReceipt has no injectable constructor, so this adapter only
 * fills the fields of an instance built elsewhere, such as OperationFactory.createRegisterReceipt,
 * through ObjectGraph.inject.
 */
package com.aldero.toolkit.library.operation;

import com.aldero.toolkit.entitlement.EntitlementService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger binding that injects the members of
 * {@link com.aldero.toolkit.library.operation.RegisterReceipt RegisterReceipt},
 * including those of its Operation supertype.
 */
public final class RegisterReceipt$$InjectAdapter extends Binding<RegisterReceipt>
  implements MembersInjector<RegisterReceipt> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<Operation> supertype;

  public RegisterReceipt$$InjectAdapter() {
    // The null provide key means the graph cannot construct RegisterReceipt itself, and false
    // marks it as not a singleton.
    super(null, "members/com.aldero.toolkit.library.operation.RegisterReceipt", false, RegisterReceipt.class);
  }

  @Override
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.aldero.toolkit.entitlement.EntitlementService", RegisterReceipt.class);
    // Requests the members binding of the Operation supertype, so that fields declared on
    // Operation are injected as well.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.aldero.toolkit.library.operation.Operation", RegisterReceipt.class,
        false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(RegisterReceipt object) {
    object._entitlementService = _entitlementService.get();
    // The subclass field is set first, and then the supertype binding fills the inherited fields.
    supertype.injectMembers(object);
  }

}
