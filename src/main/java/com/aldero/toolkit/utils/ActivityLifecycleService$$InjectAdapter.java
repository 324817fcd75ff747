/*
 * Dagger binding for ActivityLifecycleService. attach requests the MainApplication and
 * SignalFactory bindings, getDependencies reports both, and get passes their instances to the
 * constructor.
 */
package com.aldero.toolkit.utils;

import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ActivityLifecycleService$$InjectAdapter extends Binding<ActivityLifecycleService> implements Provider<ActivityLifecycleService> {
  private Binding<MainApplication> app;
  private Binding<SignalFactory> signalFactory;

  public ActivityLifecycleService$$InjectAdapter() {
    // The third argument, true, makes this a singleton binding, matching the @Singleton annotation
    // on the class.
    super("com.aldero.toolkit.utils.ActivityLifecycleService", "members/com.aldero.toolkit.utils.ActivityLifecycleService", true, ActivityLifecycleService.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    app = (Binding<MainApplication>) linker.requestBinding("com.aldero.toolkit.MainApplication", ActivityLifecycleService.class);
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.aldero.toolkit.signal.SignalFactory", ActivityLifecycleService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings go under get bindings, not member injection, because they are constructor
    // arguments and the class has no injected fields.
    getBindings.add(app);
    getBindings.add(signalFactory);
  }

  @Override
  public ActivityLifecycleService get() {
    // Both bindings must be attached before this is called; otherwise the fields are still null.
    return new ActivityLifecycleService(app.get(), signalFactory.get());
  }

}
