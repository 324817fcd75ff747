/*
 * Fills the operation factory field of an existing FolioParse, then passes the same object to the
 * Operation members binding so the base-class fields are filled too; attach must run first,
 * because it resolves both bindings that injectMembers reads.
 */
package com.aldero.toolkit.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger members injector for {@link FolioParse}.
 */
public final class FolioParse$$InjectAdapter extends Binding<FolioParse> implements
		MembersInjector<FolioParse> {
	private Binding<OperationFactory> _operationFactory;

	private Binding<Operation> supertype;

	public FolioParse$$InjectAdapter() {
		// No provide key is passed, only a members key, so this binding injects fields into an
		// instance but never constructs one.
		super(null, "members/com.aldero.toolkit.library.operation.FolioParse", false,
				FolioParse.class);
	}

	@Override
	public void attach(Linker linker) {
		_operationFactory = (Binding<OperationFactory>) linker.requestBinding(
				"com.aldero.toolkit.library.operation.OperationFactory", FolioParse.class);
		supertype = (Binding<Operation>) linker.requestBinding(
				"members/com.aldero.toolkit.library.operation.Operation", FolioParse.class, false,
				true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_operationFactory);
		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(FolioParse object) {
		object._operationFactory = _operationFactory.get();
		supertype.injectMembers(object);
	}

}
