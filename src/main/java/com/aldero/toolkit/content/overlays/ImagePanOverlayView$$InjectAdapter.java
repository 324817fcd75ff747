/*
 * Dagger members-injection binding for ImagePanOverlayView. attach looks up three bindings by key
 * through the Linker. getDependencies reports them as members-injection dependencies.
 * injectMembers copies each binding's instance into the matching field of the target. attach has
 * to run before injectMembers, because the binding fields stay null until then.
 */
package com.aldero.toolkit.content.overlays;

import com.aldero.toolkit.content.RendererFactory;
import com.aldero.toolkit.folioview.controller.FolioViewUtils;
import com.aldero.toolkit.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ImagePanOverlayView$$InjectAdapter extends Binding<ImagePanOverlayView> implements MembersInjector<ImagePanOverlayView> {
  private Binding<ViewFactory> _viewFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<RendererFactory> _rendererFactory;

  public ImagePanOverlayView$$InjectAdapter() {
    // A null provide key and a members/ key make this a members-only binding, false marks it as
    // not a singleton, and the class is recorded as what requires it.
    super(null, "members/com.aldero.toolkit.content.overlays.ImagePanOverlayView", false, ImagePanOverlayView.class);
  }
  
  @Override
  public void attach(Linker linker) {
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.aldero.toolkit.utils.factories.ViewFactory", ImagePanOverlayView.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.aldero.toolkit.folioview.controller.FolioViewUtils", ImagePanOverlayView.class);
    _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.aldero.toolkit.content.RendererFactory", ImagePanOverlayView.class);
  }
  
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go into the members-injection set and none into the get set, since the target's
    // fields are injected and no constructor is.
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_rendererFactory);
  }
  
  @Override
  public void injectMembers(ImagePanOverlayView object) {
    object._viewFactory = _viewFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._rendererFactory = _rendererFactory.get();
  }
}
