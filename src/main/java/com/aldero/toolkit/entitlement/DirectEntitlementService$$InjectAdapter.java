/*
 * Dagger binding that builds DirectEntitlementService by constructor injection. attach resolves a
 * binding for each of the five constructor arguments by class-name key. getDependencies reports
 * them as get-time dependencies. Each call to get pulls a current value from every binding and
 * passes it in constructor order. attach must run first, because until then all five fields are
 * null.
 */
package com.aldero.toolkit.entitlement;

import com.aldero.toolkit.configuration.SettingsService;
import com.aldero.toolkit.signal.SignalFactory;
import com.aldero.toolkit.utils.DeviceUtils;
import com.aldero.toolkit.utils.HttpUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Dagger injection adapter for {@link DirectEntitlementService}.
 */
public final class DirectEntitlementService$$InjectAdapter
    extends Binding<DirectEntitlementService>
    implements Provider<DirectEntitlementService> {

  private Binding<SignalFactory> signalFactory;
  private Binding<HttpUtils> httpUtils;
  private Binding<SettingsService> settingsService;
  private Binding<DeviceUtils> deviceUtils;
  private Binding<DirectEntitlementParser> xmlParser;

  public DirectEntitlementService$$InjectAdapter() {
    // The provide key is the service's class name, and the members key adds a "members/" prefix to
    // that name.
    super("com.aldero.toolkit.entitlement.DirectEntitlementService", "members/com.aldero.toolkit.entitlement.DirectEntitlementService", true, DirectEntitlementService.class);
  }

  @Override
  public void attach(Linker linker) {
    // The keys are the fully qualified names of the constructor parameter types, and the service
    // class is named as the requirer for error reporting.
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.aldero.toolkit.signal.SignalFactory", DirectEntitlementService.class);
    httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.aldero.toolkit.utils.HttpUtils", DirectEntitlementService.class);
    settingsService = (Binding<SettingsService>) linker.requestBinding("com.aldero.toolkit.configuration.SettingsService", DirectEntitlementService.class);
    deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.aldero.toolkit.utils.DeviceUtils", DirectEntitlementService.class);
    xmlParser = (Binding<DirectEntitlementParser>) linker.requestBinding("com.aldero.toolkit.entitlement.DirectEntitlementParser", DirectEntitlementService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five go into getBindings rather than injectMembersBindings, because they are constructor
    // arguments and the service has no injected fields.
    getBindings.add(signalFactory);
    getBindings.add(httpUtils);
    getBindings.add(settingsService);
    getBindings.add(deviceUtils);
    getBindings.add(xmlParser);
  }

  @Override
  public DirectEntitlementService get() {
    // The argument order must match the @Inject constructor: signal factory, HTTP utils, settings,
    // device utils, parser.
    return new DirectEntitlementService(signalFactory.get(), httpUtils.get(), settingsService.get(), deviceUtils.get(), xmlParser.get());
  }

}
