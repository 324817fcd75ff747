/*
 * Supplies the Dagger members injector for JsApiMediator: attach looks up the ThreadUtils binding,
 * and injectMembers sets the mediator's _threadUtils field from it. The provide key is null, so
 * the graph cannot build a mediator on its own; the mediator's constructor calls inject(this),
 * which reaches this adapter.
 */
package com.aldero.toolkit.jsapi;

import com.aldero.toolkit.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * JsApiMediator injection adapter.
 */
public final class JsApiMediator$$InjectAdapter extends Binding<JsApiMediator> implements MembersInjector<JsApiMediator> {
  private Binding<ThreadUtils> _threadUtils;

  public JsApiMediator$$InjectAdapter() {
    super(null, "members/com.aldero.toolkit.jsapi.JsApiMediator", false, JsApiMediator.class);
  }

  @Override public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.aldero.toolkit.utils.concurrent.ThreadUtils", JsApiMediator.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
  }

  @Override public void injectMembers(JsApiMediator object) {
    object._threadUtils = _threadUtils.get();
  }
}
