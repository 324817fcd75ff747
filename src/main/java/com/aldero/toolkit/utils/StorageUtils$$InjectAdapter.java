/*
 * Wires StorageUtils into a Dagger object graph. attach looks up seven bindings by class-name key.
 * getDependencies reports them in two groups: four constructor dependencies and three field
 * dependencies. get builds the instance from the four constructor bindings and then fills the
 * three fields through injectMembers. attach has to run before get or injectMembers, because every
 * binding field stays null until it does.
 */
package com.aldero.toolkit.utils;

import com.aldero.toolkit.signal.SignalFactory;
import com.aldero.toolkit.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code StorageUtils}. Note that this binding is of limited value. Applications
 * should always inject dependencies using immutable types (such as interfaces).
 */
public final class StorageUtils$$InjectAdapter extends Binding<StorageUtils>
      implements MembersInjector<StorageUtils>,
                 Provider<StorageUtils> {
  /**
   * The four parameter_ bindings supply the StorageUtils constructor arguments, in the order the
   * constructor declares them.
   */
  private Binding<SharedPreferencesFactory> parameter_sharedPreferencesFactory;
  private Binding<BackgroundExecutor> parameter_backgroundExecutor;
  private Binding<SignalFactory> parameter_signalFactory;
  private Binding<ActivityLifecycleService> parameter_activityLifecycleService;
  private Binding<DeviceUtils> field__deviceUtils;
  private Binding<FileUtils> field__fileUtils;
  private Binding<StorageLocationFactory> field__storageLocationFactory;

  public StorageUtils$$InjectAdapter() {
    // The first key is the provide key and the second the members-injection key; the true flag
    // marks the binding as singleton, matching @Singleton on StorageUtils.
    super("com.aldero.toolkit.utils.StorageUtils", "members/com.aldero.toolkit.utils.StorageUtils", true, StorageUtils.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is a fully qualified class name, and StorageUtils.class is passed as the requesting
    // class.
    parameter_sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.aldero.toolkit.utils.SharedPreferencesFactory", StorageUtils.class);
    parameter_backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.aldero.toolkit.utils.concurrent.BackgroundExecutor", StorageUtils.class);
    parameter_signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.aldero.toolkit.signal.SignalFactory", StorageUtils.class);
    parameter_activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.aldero.toolkit.utils.ActivityLifecycleService", StorageUtils.class);
    field__deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.aldero.toolkit.utils.DeviceUtils", StorageUtils.class);
    field__fileUtils = (Binding<FileUtils>) linker.requestBinding("com.aldero.toolkit.utils.FileUtils", StorageUtils.class);
    field__storageLocationFactory = (Binding<StorageLocationFactory>) linker.requestBinding("com.aldero.toolkit.utils.StorageLocationFactory", StorageUtils.class);
  }

  /**
   * Returns the binding's member dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Constructor dependencies go into getBindings and field dependencies into
    // injectMembersBindings, which keeps the same split that get and injectMembers use.
    getBindings.add(parameter_sharedPreferencesFactory);
    getBindings.add(parameter_backgroundExecutor);
    getBindings.add(parameter_signalFactory);
    getBindings.add(parameter_activityLifecycleService);
    injectMembersBindings.add(field__deviceUtils);
    injectMembersBindings.add(field__fileUtils);
    injectMembersBindings.add(field__storageLocationFactory);
  }

  /**
   * Returns the fully injected instance.
   */
  @Override
  public StorageUtils get() {
    // Argument order must match the constructor: preferences factory, executor, signal factory,
    // lifecycle service.
    StorageUtils result = new StorageUtils(parameter_sharedPreferencesFactory.get(), parameter_backgroundExecutor.get(), parameter_signalFactory.get(), parameter_activityLifecycleService.get());
    // The fields are set only after construction, so _deviceUtils, _fileUtils and
    // _storageLocationFactory are still null inside the StorageUtils constructor.
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance.
   */
  @Override
  public void injectMembers(StorageUtils object) {
    // Direct assignment works because these fields are package-private and this adapter sits in
    // the same package.
    object._deviceUtils = field__deviceUtils.get();
    object._fileUtils = field__fileUtils.get();
    object._storageLocationFactory = field__storageLocationFactory.get();
  }

}
