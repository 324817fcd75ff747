/*
 * Dagger singleton binding for AnalyticsFolioController with two members-injection dependencies,
 * FolioViewUtils and TrackerService. attach resolves both through the linker, and getDependencies
 * reports them so the graph can link them. get builds the controller with its no-argument
 * constructor and then sets both fields through injectMembers.
 */
package com.aldero.toolkit.analytics;

import com.aldero.toolkit.folioview.controller.FolioViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AnalyticsFolioController$$InjectAdapter extends Binding<AnalyticsFolioController> implements MembersInjector<AnalyticsFolioController>, Provider<AnalyticsFolioController> {
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<TrackerService> _trackerService;

  public AnalyticsFolioController$$InjectAdapter() {
    super("com.aldero.toolkit.analytics.AnalyticsFolioController", "members/com.aldero.toolkit.analytics.AnalyticsFolioController", true, AnalyticsFolioController.class);
  }

  @Override
  public void attach(Linker linker) {
    // Both bindings stay null until attach runs, so get and injectMembers depend on the linker
    // calling attach first.
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.aldero.toolkit.folioview.controller.FolioViewUtils", AnalyticsFolioController.class);
    _trackerService = (Binding<TrackerService>) linker.requestBinding("com.aldero.toolkit.analytics.TrackerService", AnalyticsFolioController.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_trackerService);
  }

  @Override
  public AnalyticsFolioController get() {
    AnalyticsFolioController result = new AnalyticsFolioController();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AnalyticsFolioController object) {
    object._folioViewUtils = _folioViewUtils.get();
    object._trackerService = _trackerService.get();
  }
}
