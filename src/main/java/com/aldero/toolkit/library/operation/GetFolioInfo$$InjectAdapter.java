/*
 * Performs Dagger members injection for GetFolioInfo. attach resolves one binding for each
 * injected service plus the members binding of Operation, and getDependencies reports all of them
 * as members-injection dependencies. injectMembers then copies each binding's instance into the
 * matching field and hands the object to the supertype binding so Operation's own fields get
 * filled too. attach must run before getDependencies or injectMembers, because every binding field
 * stays null until then.
 */
package com.aldero.toolkit.library.operation;

import com.aldero.toolkit.configuration.SettingsService;
import com.aldero.toolkit.distribution.DistributionService;
import com.aldero.toolkit.entitlement.EntitlementService;
import com.aldero.toolkit.model.FolioFactory;
import com.aldero.toolkit.persistence.PersistenceManager;
import com.aldero.toolkit.purchasing.PurchasingServiceFactory;
import com.aldero.toolkit.utils.RenditionUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for fields and their containing class. Most application code should avoid using
 * this class; use {@link javax.inject.Inject @Inject} on fields directly instead.
 */
public final class GetFolioInfo$$InjectAdapter extends Binding<GetFolioInfo> implements MembersInjector<GetFolioInfo> {
    /**
     * Each binding field is null until attach resolves it by the fully qualified type name used as
     * its key.
     */
    private Binding<PersistenceManager> _persistenceManager;
    private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
    private Binding<EntitlementService> _entitlementService;
    private Binding<RenditionUtils> _renditionUtils;
    private Binding<DistributionService> _distributionService;
    private Binding<FolioFactory> _folioFactory;
    private Binding<SettingsService> _settingsService;
    /**
     * Injects the fields declared on Operation, rather than providing Operation instances.
     */
    private Binding<Operation> supertype;

    public GetFolioInfo$$InjectAdapter() {
        // The provide key is null and the members key carries the "members/" prefix, so this
        // binding only injects fields into existing objects and never constructs a GetFolioInfo;
        // false marks it as not a singleton.
        super(null, "members/com.aldero.toolkit.library.operation.GetFolioInfo", false, GetFolioInfo.class);
    }

    /**
     * Used internally to link bindings/providers together.
     */
    @Override
    public void attach(Linker linker) {
        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.aldero.toolkit.persistence.PersistenceManager", GetFolioInfo.class);
        _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("com.aldero.toolkit.purchasing.PurchasingServiceFactory", GetFolioInfo.class);
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.aldero.toolkit.entitlement.EntitlementService", GetFolioInfo.class);
        _renditionUtils = (Binding<RenditionUtils>) linker.requestBinding("com.aldero.toolkit.utils.RenditionUtils", GetFolioInfo.class);
        _distributionService = (Binding<DistributionService>) linker.requestBinding("com.aldero.toolkit.distribution.DistributionService", GetFolioInfo.class);
        _folioFactory = (Binding<FolioFactory>) linker.requestBinding("com.aldero.toolkit.model.FolioFactory", GetFolioInfo.class);
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.aldero.toolkit.configuration.SettingsService", GetFolioInfo.class);
        // The "members/" key asks for Operation's field injector instead of a provider; the two
        // extra flags relax the checks the linker applies to this one request.
        supertype = (Binding<Operation>) linker.requestBinding("members/com.aldero.toolkit.library.operation.Operation", GetFolioInfo.class, false, true);
    }

    /**
     * Used internally gather external injection points.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All eight bindings go into the members set and none into the get set, since this binding
        // never calls a constructor.
        injectMembersBindings.add(_persistenceManager);
        injectMembersBindings.add(_purchasingServiceFactory);
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_renditionUtils);
        injectMembersBindings.add(_distributionService);
        injectMembersBindings.add(_folioFactory);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(supertype);
    }

    /**
     * Injects any {@code @javax.inject.Inject} annotated fields in the given instance.
     */
    @Override
    public void injectMembers(GetFolioInfo object) {
        // get() is called on every injection, so whether objects share an instance is decided by
        // each dependency's own binding.
        object._persistenceManager = _persistenceManager.get();
        object._purchasingServiceFactory = _purchasingServiceFactory.get();
        object._entitlementService = _entitlementService.get();
        object._renditionUtils = _renditionUtils.get();
        object._distributionService = _distributionService.get();
        object._folioFactory = _folioFactory.get();
        object._settingsService = _settingsService.get();
        // Runs after the subclass fields are set, so Operation's injected fields are filled last.
        supertype.injectMembers(object);
    }

}
