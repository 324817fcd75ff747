/*
 * Dagger static injector for SignalingHashMap: attach asks the linker for the SignalFactory
 * binding, and inject then writes that instance into the class's static field.
 */
package com.aldero.toolkit.signal.collection;

import com.aldero.toolkit.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class SignalingHashMap$$StaticInjection extends StaticInjection {

  private Binding<SignalFactory> _signalFactory;

  @Override public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.aldero.toolkit.signal.SignalFactory", SignalingHashMap.class);
  }

  @Override public void inject() {
    // This has to run before any SignalingHashMap is constructed, because the constructor reads
    // this static factory.
    SignalingHashMap._signalFactory = _signalFactory.get();
  }
}
