/*
 * Fills the four injected service fields of an already built FolioPurchase, then delegates to the
 * Operation members binding for the base-class fields. attach must run before injectMembers,
 * because it resolves the bindings that injectMembers reads, and getDependencies reports all five
 * as members dependencies.
 */
package com.aldero.toolkit.library.operation;

import com.aldero.toolkit.analytics.TrackerService;
import com.aldero.toolkit.entitlement.EntitlementService;
import com.aldero.toolkit.persistence.PersistenceManager;
import com.aldero.toolkit.purchasing.PurchasingServiceFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger members injector for {@link FolioPurchase}.
 */
public final class FolioPurchase$$InjectAdapter extends Binding<FolioPurchase> implements
		MembersInjector<FolioPurchase> {
	private Binding<EntitlementService> _entitlementService;
	private Binding<TrackerService> _trackerService;
	private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
	private Binding<PersistenceManager>_persistenceManager;

	private Binding<Operation> supertype;

	public FolioPurchase$$InjectAdapter() {
		// With no provide key and only a members key, this binding injects fields into an existing
		// instance and never constructs one.
		super(null, "members/com.aldero.toolkit.library.operation.FolioPurchase", false,
				FolioPurchase.class);
	}

	@Override
	public void attach(Linker linker) {
		// Each key is a fully qualified type name that the linker resolves to a binding, with
		// FolioPurchase recorded as the class that asked for it.
		_entitlementService = (Binding<EntitlementService>) linker.requestBinding(
				"com.aldero.toolkit.entitlement.EntitlementService", FolioPurchase.class);
		_trackerService = (Binding<TrackerService>) linker.requestBinding(
				"com.aldero.toolkit.analytics.TrackerService", FolioPurchase.class);
		_purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding(
				"com.aldero.toolkit.purchasing.PurchasingServiceFactory", FolioPurchase.class);
		_persistenceManager = (Binding<PersistenceManager>) linker.requestBinding(
				"com.aldero.toolkit.persistence.PersistenceManager", FolioPurchase.class);
		supertype = (Binding<Operation>) linker.requestBinding(
				"members/com.aldero.toolkit.library.operation.Operation", FolioPurchase.class,
				false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Nothing goes into getBindings because no constructor arguments are injected; every
		// dependency here is a field or the supertype.
		injectMembersBindings.add(_entitlementService);
		injectMembersBindings.add(_trackerService);
		injectMembersBindings.add(_purchasingServiceFactory);
		injectMembersBindings.add(_persistenceManager);
		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(FolioPurchase object) {
		object._entitlementService = _entitlementService.get();
		object._trackerService = _trackerService.get();
		object._purchasingServiceFactory = _purchasingServiceFactory.get();
		object._persistenceManager = _persistenceManager.get();
		// Runs after the four fields are set and hands the same object to the Operation members
		// binding.
		supertype.injectMembers(object);
	}

}
