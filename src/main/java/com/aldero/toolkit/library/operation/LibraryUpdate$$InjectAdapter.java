/*
 * Dagger members-injection adapter for LibraryUpdate. attach resolves one binding per injected
 * field by its type key. getDependencies reports those bindings so the object graph can link and
 * check them. injectMembers copies each binding's value into the matching package-visible field,
 * then passes the object to the Operation members binding. attach must run before injectMembers,
 * since the binding fields stay null until the linker fills them.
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

public final class LibraryUpdate$$InjectAdapter extends Binding<LibraryUpdate> implements MembersInjector<LibraryUpdate> {
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
  private Binding<EntitlementService> _entitlementService;
  private Binding<RenditionUtils> _renditionUtils;
  private Binding<DistributionService> _distributionService;
  private Binding<FolioFactory> _folioFactory;
  private Binding<SettingsService> _settingsService;
  private Binding<Operation> supertype;

  public LibraryUpdate$$InjectAdapter() {
    // The null provide key and the members/ prefix register this binding only for injecting fields
    // into an existing object, not for constructing one; NOT_SINGLETON means no instance is
    // cached.
    super(null, "members/com.aldero.toolkit.library.operation.LibraryUpdate", NOT_SINGLETON, LibraryUpdate.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each key is the fully qualified type name, with LibraryUpdate.class passed as the requiring
    // class. The casts are unchecked because requestBinding returns a wildcard binding.
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.aldero.toolkit.persistence.PersistenceManager", LibraryUpdate.class);
    _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("com.aldero.toolkit.purchasing.PurchasingServiceFactory", LibraryUpdate.class);
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.aldero.toolkit.entitlement.EntitlementService", LibraryUpdate.class);
    _renditionUtils = (Binding<RenditionUtils>) linker.requestBinding("com.aldero.toolkit.utils.RenditionUtils", LibraryUpdate.class);
    _distributionService = (Binding<DistributionService>) linker.requestBinding("com.aldero.toolkit.distribution.DistributionService", LibraryUpdate.class);
    _folioFactory = (Binding<FolioFactory>) linker.requestBinding("com.aldero.toolkit.model.FolioFactory", LibraryUpdate.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.aldero.toolkit.configuration.SettingsService", LibraryUpdate.class);
    // Requests the members-only binding of the superclass so that fields declared on Operation get
    // injected too.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.aldero.toolkit.library.operation.Operation", LibraryUpdate.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectionBindings, Set<Binding<?>> dependencies) {
    // Every binding requested in attach, the supertype included, is reported as a dependency, and
    // none as an injection binding.
    dependencies.add(_persistenceManager);
    dependencies.add(_purchasingServiceFactory);
    dependencies.add(_entitlementService);
    dependencies.add(_renditionUtils);
    dependencies.add(_distributionService);
    dependencies.add(_folioFactory);
    dependencies.add(_settingsService);
    dependencies.add(supertype);
  }

  @Override
  public void injectMembers(LibraryUpdate object) {
    object._persistenceManager = _persistenceManager.get();
    object._purchasingServiceFactory = _purchasingServiceFactory.get();
    object._entitlementService = _entitlementService.get();
    object._renditionUtils = _renditionUtils.get();
    object._distributionService = _distributionService.get();
    object._folioFactory = _folioFactory.get();
    object._settingsService = _settingsService.get();
    // Own fields are set first; then the superclass binding injects Operation's fields into the
    // same object.
    supertype.injectMembers(object);
  }
}
