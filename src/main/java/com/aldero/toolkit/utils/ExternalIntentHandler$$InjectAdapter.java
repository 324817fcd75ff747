package com.aldero.toolkit.utils;

import com.aldero.toolkit.analytics.TrackerService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<ExternalIntentHandler>} implementation which satisfies
 * Dagger's infrastructure requirements including: Scoping, instantiation and
 * injection for ExternalIntentHandler.
 */
public final class ExternalIntentHandler$$InjectAdapter extends Binding<ExternalIntentHandler> implements MembersInjector<ExternalIntentHandler>, Provider<ExternalIntentHandler> {
  private Binding<TrackerService> _trackerService;

  public ExternalIntentHandler$$InjectAdapter() {
    // The trailing true marks this binding as singleton-scoped, matching the @Singleton on
    // ExternalIntentHandler.
    super("com.aldero.toolkit.utils.ExternalIntentHandler", "members/com.aldero.toolkit.utils.ExternalIntentHandler", true, ExternalIntentHandler.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
    // The TrackerService binding is looked up by its fully qualified key, so renaming or moving
    // that class requires this string to change as well.
    _trackerService = (Binding<TrackerService>) linker.requestBinding("com.aldero.toolkit.analytics.TrackerService", ExternalIntentHandler.class);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override public void getDependencies(Set<Binding<?>> injectableBindings, Set<Binding<?>> dependencies) {
    dependencies.add(_trackerService);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@code Provider<ExternalIntentHandler>}.
   */
  @Override public ExternalIntentHandler get() {
    // The constructor already injects itself through the application graph; injectMembers then
    // assigns _trackerService a second time from this binding.
    ExternalIntentHandler result = new ExternalIntentHandler();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any member fields on the given instance satisfying the
   * contract for {@code Provider<ExternalIntentHandler>}.
   */
  @Override public void injectMembers(ExternalIntentHandler object) {
    object._trackerService = _trackerService.get();
  }

}
