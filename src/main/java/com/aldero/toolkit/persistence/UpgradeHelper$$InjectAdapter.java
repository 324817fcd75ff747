package com.aldero.toolkit.persistence;

import com.aldero.toolkit.entitlement.EntitlementService;
import com.aldero.toolkit.utils.FileUtils;
import com.aldero.toolkit.utils.SharedPreferencesFactory;
import com.aldero.toolkit.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link Binding} for {@link UpgradeHelper} to perform reflection-free injection.
 */
public final class UpgradeHelper$$InjectAdapter extends Binding<UpgradeHelper>
    implements MembersInjector<UpgradeHelper>, Provider<UpgradeHelper> {
  /**
   * Dagger bindings for UpgradeHelper's four injected fields. They are filled in attach() and
   * resolved in injectMembers().
   */
  private Binding<BackgroundExecutor> _backgroundExecutor;
  private Binding<EntitlementService> _entitlementService;
  private Binding<FileUtils> _fileUtils;
  private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;

  public UpgradeHelper$$InjectAdapter() {
    // The keys are the provider key and the members key. The true argument marks the binding as a
    // singleton, matching @Singleton on UpgradeHelper.
    super("com.aldero.toolkit.persistence.UpgradeHelper", "members/com.aldero.toolkit.persistence.UpgradeHelper", true, UpgradeHelper.class);
  }

  /**
   * Attach to the Dagger environment and request dependencies for this
   * class to be injected with.
   */
  @Override public void attach(Linker linker) {
    // The keys are fully qualified class names. They must match the bound types exactly, or
    // linking fails.
    _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.aldero.toolkit.utils.SharedPreferencesFactory", UpgradeHelper.class);
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.aldero.toolkit.entitlement.EntitlementService", UpgradeHelper.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.aldero.toolkit.utils.FileUtils", UpgradeHelper.class);
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.aldero.toolkit.utils.concurrent.BackgroundExecutor", UpgradeHelper.class);
  }

  /**
   * Add the bindings of the injectable members of {@code UpgradeHelper}
   * to the set of injectable members.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
    // The dependencies all go to injectBindings because they are field injections. Nothing is
    // needed for the no-argument constructor.
    injectBindings.add(_sharedPreferencesFactory);
    injectBindings.add(_entitlementService);
    injectBindings.add(_fileUtils);
    injectBindings.add(_backgroundExecutor);
  }

  /**
   * Returns the fully-injected instance of {@code UpgradeHelper} to satisfy
   * all instances of {@code @Inject UpgradeHelper}.
   */
  @Override public UpgradeHelper get() {
    // UpgradeHelper is built with its no-argument constructor, so every injected field stays null
    // until injectMembers returns.
    UpgradeHelper result = new UpgradeHelper();
    injectMembers(result);
    return result;
  }

  /**
   * Injects all {@code @Inject}-annotated members of the specified {@code UpgradeHelper} instance.
   */
  @Override public void injectMembers(UpgradeHelper object) {
    // Each get() resolves its dependency from the linked binding. Field order here does not matter
    // because the fields are independent.
    object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
    object._entitlementService = _entitlementService.get();
    object._fileUtils = _fileUtils.get();
    object._backgroundExecutor = _backgroundExecutor.get();
  }
}
