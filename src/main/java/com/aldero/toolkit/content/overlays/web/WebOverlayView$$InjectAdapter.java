/*
 * Dagger 1 members-injection binding for WebOverlayView. attach resolves the two bindings it needs
 * through the Linker, getDependencies reports them, and injectMembers fills the factory field and
 * then passes the same object to the DpsAbstractWebView members binding. attach must run before
 * injectMembers, because both binding fields stay null until then.
 */
package com.aldero.toolkit.content.overlays.web;

import com.aldero.toolkit.content.delegates.ContentLifecycleDelegateFactory;
import com.aldero.toolkit.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for members of WebOverlayView.
 */
public final class WebOverlayView$$InjectAdapter extends Binding<WebOverlayView>
    implements MembersInjector<WebOverlayView> {
  private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
  private Binding<DpsAbstractWebView> supertype;

  public WebOverlayView$$InjectAdapter() {
    // The null provide key means this binding only injects members into an existing WebOverlayView
    // and cannot create one; the false flag makes it non-singleton.
    super(null, "members/com.aldero.toolkit.content.overlays.web.WebOverlayView", false, WebOverlayView.class);
  }

  @Override
  public void attach(Linker linker) {
    _contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>) linker.requestBinding("com.aldero.toolkit.content.delegates.ContentLifecycleDelegateFactory", WebOverlayView.class);
    supertype = (Binding<DpsAbstractWebView>) linker.requestBinding("members/com.aldero.toolkit.webview.DpsAbstractWebView", WebOverlayView.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_contentLifecycleDelegateFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(WebOverlayView object) {
    object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
    // Delegating to the supertype binding also sets the injected fields declared on
    // DpsAbstractWebView.
    supertype.injectMembers(object);
  }

}
