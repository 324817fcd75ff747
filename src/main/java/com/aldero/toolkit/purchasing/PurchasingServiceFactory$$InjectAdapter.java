/*
 * Supplies PurchasingServiceFactory instances to Dagger's object graph. attach asks the Linker for
 * the SettingsService and LoggingService bindings, and getDependencies reports both as member
 * dependencies. get builds a factory and fills its two fields through injectMembers. attach must
 * run before get or injectMembers, because both read the binding fields that only attach sets.
 */
package com.aldero.toolkit.purchasing;

import com.aldero.toolkit.configuration.SettingsService;
import com.aldero.toolkit.logging.LoggingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link PurchasingServiceFactory} instances.
 */
public final class PurchasingServiceFactory$$InjectAdapter
    extends Binding<PurchasingServiceFactory>
    implements MembersInjector<PurchasingServiceFactory>, Provider<PurchasingServiceFactory>
 {
  /**
   * Holds null until attach runs; injectMembers calls get on it for each new factory.
   */
  private Binding<SettingsService> _settingsService;
  private Binding<LoggingService> _loggingService;
  
  public PurchasingServiceFactory$$InjectAdapter()
  {
    // Arguments are the provide key, the members key, the singleton flag (true here) and the class
    // that requires the binding.
    super("com.aldero.toolkit.purchasing.PurchasingServiceFactory",
          "members/com.aldero.toolkit.purchasing.PurchasingServiceFactory",
          true,
          PurchasingServiceFactory.class);
  }
  
  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker)
   {
      // The second argument names PurchasingServiceFactory as the class needing this binding.
      _settingsService =
          (Binding<SettingsService>)linker.requestBinding("com.aldero.toolkit.configuration.SettingsService",
            PurchasingServiceFactory.class);
      _loggingService =
          (Binding<LoggingService>)linker.requestBinding("com.aldero.toolkit.logging.LoggingService",
            PurchasingServiceFactory.class);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings,
                              Set<Binding<?>> injectableBindings) {
    // Both go into the injectable set rather than getBindings because they fill fields, not
    // constructor parameters.
    injectableBindings.add(_settingsService);
    injectableBindings.add(_loggingService);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public PurchasingServiceFactory get() {
    // The constructor takes no arguments, so the dependencies arrive only through the field
    // assignments in injectMembers.
    PurchasingServiceFactory result = new PurchasingServiceFactory();
    injectMembers(result);
    return result;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void injectMembers(PurchasingServiceFactory object) {
    // Writes straight into the factory's package-private fields, which works because both classes
    // share a package.
    object._settingsService = _settingsService.get();
    object._loggingService = _loggingService.get();
  }

}
