/*
 * Dagger static injector for SignalingArrayList: attach asks the linker for the SignalFactory
 * binding, and inject then writes that instance into the class's static field.
 */
package com.aldero.toolkit.signal.collection;

import com.aldero.toolkit.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class SignalingArrayList$$StaticInjection extends StaticInjection {

  private Binding<SignalFactory> _signalFactory;

  @Override public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.aldero.toolkit.signal.SignalFactory", SignalingArrayList.class);
  }

  @Override public void inject() {
    // This has to run before any SignalingArrayList is constructed, because the constructor reads
    // this static factory.
    SignalingArrayList._signalFactory = _signalFactory.get();
  }
}
