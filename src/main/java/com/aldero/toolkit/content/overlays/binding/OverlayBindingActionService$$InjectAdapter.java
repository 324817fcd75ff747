/*
 * Provides OverlayBindingActionService instances to the dependency graph. attach resolves the
 * BackgroundExecutor and ActivityLifecycleService bindings from the linker. get builds the service
 * through its executor constructor and then sets its lifecycle field. attach must run before get
 * or injectMembers, or both binding fields are still null.
 */
package com.aldero.toolkit.content.overlays.binding;

import com.aldero.toolkit.utils.ActivityLifecycleService;
import com.aldero.toolkit.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class OverlayBindingActionService$$InjectAdapter extends Binding<OverlayBindingActionService>
  implements MembersInjector<OverlayBindingActionService>, Provider<OverlayBindingActionService>
{
  private Binding<BackgroundExecutor> executorBinding;
  private Binding<ActivityLifecycleService> activityLifecycleServiceBinding;

  public OverlayBindingActionService$$InjectAdapter()
  {
    // The arguments are the provide key, the members-injection key, singleton scoping (true,
    // matching the class's @Singleton) and OverlayBindingActionService.class as the requesting
    // type.
    super("com.aldero.toolkit.content.overlays.binding.OverlayBindingActionService", "members/com.aldero.toolkit.content.overlays.binding.OverlayBindingActionService", true, OverlayBindingActionService.class);
  }

  @SuppressWarnings("unchecked")
  public void attach(Linker linker)
  {
    this.executorBinding = (Binding<BackgroundExecutor>)linker.requestBinding("com.aldero.toolkit.utils.concurrent.BackgroundExecutor", OverlayBindingActionService.class);
    this.activityLifecycleServiceBinding = (Binding<ActivityLifecycleService>)linker.requestBinding("com.aldero.toolkit.utils.ActivityLifecycleService", OverlayBindingActionService.class);
  }

  /**
   * The executor goes in the get set because construction needs it. The lifecycle service goes in
   * the members set because only field injection uses it.
   */
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    getBindings.add(this.executorBinding);
    injectMembersBindings.add(this.activityLifecycleServiceBinding);
  }

  public OverlayBindingActionService get()
  {
    OverlayBindingActionService service = new OverlayBindingActionService((BackgroundExecutor)this.executorBinding.get());
    injectMembers(service);
    return service;
  }

  public void injectMembers(OverlayBindingActionService service)
  {
    service._activityLifecycleService = ((ActivityLifecycleService)this.activityLifecycleServiceBinding.get());
  }
}
