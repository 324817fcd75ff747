/*
 * Builds NavigationController for Dagger and fills its four injected fields. attach resolves each
 * dependency binding by its class-name key and stores it in a field. get and injectMembers then
 * read those stored bindings, so attach must run before either of them. getDependencies reports
 * the same four bindings to the linker.
 */
package com.aldero.toolkit.folioview.controller;

import com.aldero.toolkit.folioview.model.FolioViewModel;
import com.aldero.toolkit.utils.ExternalIntentHandler;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class NavigationController$$InjectAdapter extends Binding<NavigationController> implements MembersInjector<NavigationController>, Provider<NavigationController> {
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<ExternalIntentHandler> _externalIntentHandler;

  public NavigationController$$InjectAdapter() {
    // Registers under both the plain key and the members/ key; the true flag marks the binding as
    // a singleton.
    super("com.aldero.toolkit.folioview.controller.NavigationController", "members/com.aldero.toolkit.folioview.controller.NavigationController", true, NavigationController.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each key is the dependency's full class name, with NavigationController passed as the class
    // that requires it.
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.aldero.toolkit.folioview.controller.FolioViewUtils", NavigationController.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.aldero.toolkit.folioview.model.FolioViewModel", NavigationController.class);
    _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("com.aldero.toolkit.folioview.controller.ViewControllerFactory", NavigationController.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.aldero.toolkit.utils.ExternalIntentHandler", NavigationController.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectedBindings, Set<Binding<?>> dependentBindings) {
    // Only dependentBindings is filled; injectedBindings is left untouched.
    dependentBindings.add(_folioViewUtils);
    dependentBindings.add(_folioViewModel);
    dependentBindings.add(_controllerFactory);
    dependentBindings.add(_externalIntentHandler);
  }

  @Override
  public NavigationController get() {
    NavigationController result = new NavigationController();
    // The no-argument constructor takes nothing, so every dependency arrives through field
    // injection right after.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(NavigationController object) {
    // The fields are written directly, which relies on them being package-visible from this
    // package.
    object._folioViewUtils = _folioViewUtils.get();
    object._folioViewModel = _folioViewModel.get();
    object._controllerFactory = _controllerFactory.get();
    object._externalIntentHandler = _externalIntentHandler.get();
  }
}
