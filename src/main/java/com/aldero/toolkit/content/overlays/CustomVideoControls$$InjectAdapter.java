/*
 * Supplies CustomVideoControls with its SignalFactory through Dagger. attach asks the Linker for
 * the SignalFactory binding, getDependencies lists it as a members-injection dependency, and
 * injectMembers copies the binding's value into the view's field. attach must run before
 * injectMembers, because _signalFactory stays null until then.
 */
package com.aldero.toolkit.content.overlays;

import com.aldero.toolkit.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CustomVideoControls$$InjectAdapter extends Binding<CustomVideoControls> implements MembersInjector<CustomVideoControls> {
  private Binding<SignalFactory> _signalFactory;

  public CustomVideoControls$$InjectAdapter() {
    super(null, "members/com.aldero.toolkit.content.overlays.CustomVideoControls", false, CustomVideoControls.class);
  }

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.aldero.toolkit.signal.SignalFactory", CustomVideoControls.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
  }

  @Override
  public void injectMembers(CustomVideoControls object) {
    object._signalFactory = _signalFactory.get();
  }
}
