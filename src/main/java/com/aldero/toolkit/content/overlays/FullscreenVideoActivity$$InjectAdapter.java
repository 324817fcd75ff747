/*
 * Dagger binding for the fullscreen video activity: attach looks up bindings for the folio view
 * model, the device utilities and the DpsActivity supertype's members, getDependencies reports
 * them, and injectMembers fills the two fields and then delegates to the supertype binding. attach
 * must run before injectMembers or get, since the fields start out null.
 */
package com.aldero.toolkit.content.overlays;

import com.aldero.toolkit.folioview.model.FolioViewModel;
import com.aldero.toolkit.utils.DeviceUtils;
import com.aldero.toolkit.utils.DpsActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A dagger adapter for {@link FullscreenVideoActivity}.
 */
public final class FullscreenVideoActivity$$InjectAdapter
    extends Binding<FullscreenVideoActivity>
    implements MembersInjector<FullscreenVideoActivity>, Provider<FullscreenVideoActivity> {
  /**
   * Each field is null until attach sets it from the linker.
   */
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<DpsActivity> supertype;

  public FullscreenVideoActivity$$InjectAdapter() {
    // The two keys name the provided type and its members-injection binding; NOT_SINGLETON means
    // each get builds a new instance.
    super("com.aldero.toolkit.content.overlays.FullscreenVideoActivity", "members/com.aldero.toolkit.content.overlays.FullscreenVideoActivity", NOT_SINGLETON, FullscreenVideoActivity.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.aldero.toolkit.folioview.model.FolioViewModel", FullscreenVideoActivity.class);
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.aldero.toolkit.utils.DeviceUtils", FullscreenVideoActivity.class);
    // The members key injects only the fields declared on DpsActivity, which injectMembers chains
    // to after this class's own fields.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.aldero.toolkit.utils.DpsActivity", FullscreenVideoActivity.class, false, true);
  }

  /**
   * Used internally to get dependencies at run time.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(supertype);
  }

  /**
   * Builds through the no-argument constructor, then injects the fields.
   */
  @Override public FullscreenVideoActivity get() {
    FullscreenVideoActivity result = new FullscreenVideoActivity();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(FullscreenVideoActivity object) {
    object._folioViewModel = _folioViewModel.get();
    object._deviceUtils = _deviceUtils.get();
    supertype.injectMembers(object);
  }

}
