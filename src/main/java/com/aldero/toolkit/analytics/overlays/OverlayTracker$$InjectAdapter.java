package com.aldero.toolkit.analytics.overlays;

import com.aldero.toolkit.analytics.TrackerService;
import com.aldero.toolkit.folioview.controller.FolioViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * GENERATED CLASS USED FOR DEPENDENCY INJECTION -- DO NOT EDIT!
 */
public final class OverlayTracker$$InjectAdapter extends Binding<OverlayTracker> implements MembersInjector<OverlayTracker> {
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<TrackerService> _trackerService;

  public OverlayTracker$$InjectAdapter() {
    super(null, "members/com.aldero.toolkit.analytics.overlays.OverlayTracker", false, OverlayTracker.class);
  }

  @Override
  public void attach(Linker linker) {
    _folioViewUtils = (Binding<FolioViewUtils>)linker.requestBinding("com.aldero.toolkit.folioview.controller.FolioViewUtils", OverlayTracker.class);
    _trackerService = (Binding<TrackerService>)linker.requestBinding("com.aldero.toolkit.analytics.TrackerService", OverlayTracker.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectionPoints, Set<Binding<?>> dependencies) {
    dependencies.add(_folioViewUtils);
    dependencies.add(_trackerService);
  }

  @Override
  public void injectMembers(OverlayTracker object) {
    object._folioViewUtils = _folioViewUtils.get();
    object._trackerService = _trackerService.get();
  }
}
