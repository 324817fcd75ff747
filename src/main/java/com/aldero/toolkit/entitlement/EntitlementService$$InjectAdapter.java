/*
 * Dagger binding that builds the singleton entitlement service and fills in its injected fields.
 * The linker first calls attach, which looks up one binding per dependency by its class-name key.
 * getDependencies then reports the three constructor bindings apart from the six field bindings.
 * get calls the constructor with the three constructor dependencies and then injectMembers, which
 * assigns the six package-private fields. attach must have run before either of these, or the
 * binding fields are still null.
 */
package com.aldero.toolkit.entitlement;

import com.aldero.toolkit.configuration.SettingsService;
import com.aldero.toolkit.logging.LoggingService;
import com.aldero.toolkit.signal.SignalFactory;
import com.aldero.toolkit.utils.DeviceUtils;
import com.aldero.toolkit.utils.HttpUtils;
import com.aldero.toolkit.utils.SharedPreferencesFactory;
import com.aldero.toolkit.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding/provider for the com.aldero.toolkit.entitlement.EntitlementService.
 */
public final class EntitlementService$$InjectAdapter extends Binding<EntitlementService>
    implements MembersInjector<EntitlementService>, Provider<EntitlementService> {

  /**
   * Each binding field stays null until attach assigns it. The signal, executor and preferences
   * bindings feed the constructor; the rest are written straight into the service's fields.
   */
  private Binding<DeviceUtils> deviceUtilsBinding;
  private Binding<DirectEntitlementService> directEntitlementServiceBinding;
  private Binding<HttpUtils> httpUtilsBinding;
  private Binding<LoggingService> loggingServiceBinding;
  private Binding<SettingsService> settingsServiceBinding;
  private Binding<EntitlementXmlParser> xmlParserBinding;
  private Binding<BackgroundExecutor> backgroundExecutorBinding;
  private Binding<SharedPreferencesFactory> sharedPrefsFactoryBinding;
  private Binding<SignalFactory> signalFactoryBinding;

  public EntitlementService$$InjectAdapter() {
    // The third argument marks this binding as a singleton. The members key lets the same adapter
    // answer plain member-injection requests.
    super("com.aldero.toolkit.entitlement.EntitlementService", "members/com.aldero.toolkit.entitlement.EntitlementService", true, EntitlementService.class);
  }

    /**
     * Link the injections to this class components.
     */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Keys are fully qualified class names, and the second argument records the service as the
    // requester of each binding.
    signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("com.aldero.toolkit.signal.SignalFactory", EntitlementService.class);
    backgroundExecutorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("com.aldero.toolkit.utils.concurrent.BackgroundExecutor", EntitlementService.class);
    sharedPrefsFactoryBinding = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.aldero.toolkit.utils.SharedPreferencesFactory", EntitlementService.class);
    httpUtilsBinding = (Binding<HttpUtils>) linker.requestBinding("com.aldero.toolkit.utils.HttpUtils", EntitlementService.class);
    settingsServiceBinding = (Binding<SettingsService>) linker.requestBinding("com.aldero.toolkit.configuration.SettingsService", EntitlementService.class);
    xmlParserBinding = (Binding<EntitlementXmlParser>) linker.requestBinding("com.aldero.toolkit.entitlement.EntitlementXmlParser", EntitlementService.class);

    deviceUtilsBinding = (Binding<DeviceUtils>) linker.requestBinding("com.aldero.toolkit.utils.DeviceUtils", EntitlementService.class);
    directEntitlementServiceBinding = (Binding<DirectEntitlementService>) linker.requestBinding("com.aldero.toolkit.entitlement.DirectEntitlementService", EntitlementService.class);
    loggingServiceBinding = (Binding<LoggingService>) linker.requestBinding("com.aldero.toolkit.logging.LoggingService", EntitlementService.class);
  }

    /**
     * Adds the constructor bindings and the member bindings to the given sets.
     */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only these three are constructor arguments; the six added below are set on the instance
    // afterwards by injectMembers.
    getBindings.add(signalFactoryBinding);
    getBindings.add(backgroundExecutorBinding);
    getBindings.add(sharedPrefsFactoryBinding);
    injectMembersBindings.add(httpUtilsBinding);
    injectMembersBindings.add(settingsServiceBinding);
    injectMembersBindings.add(xmlParserBinding);
    injectMembersBindings.add(deviceUtilsBinding);
    injectMembersBindings.add(directEntitlementServiceBinding);
    injectMembersBindings.add(loggingServiceBinding);
  }

    /**
     * Exports the created EntitlementService instance.
     */
  @Override public EntitlementService get() {
    // Constructor arguments are resolved first. The constructor already schedules background work,
    // and that work reads only the preferences factory, because the field dependencies are not yet
    // set at that point.
    EntitlementService result = new EntitlementService(signalFactoryBinding.get(), backgroundExecutorBinding.get(), sharedPrefsFactoryBinding.get());
    injectMembers(result);
    return result;
  }

    /**
     * Perform the injection of the members.
     * @param object the instance of the EntitlementService.
     */
  @Override public void injectMembers(EntitlementService object) {
    // Plain writes to the service's package-private fields, so any rename or visibility change of
    // those fields must be mirrored here.
    object._httpUtils = httpUtilsBinding.get();
    object._settingsService = settingsServiceBinding.get();
    object._xmlParser = xmlParserBinding.get();
    object._deviceUtils = deviceUtilsBinding.get();
    object._directEntitlementService = directEntitlementServiceBinding.get();
    object._loggingService = loggingServiceBinding.get();
  }
}
