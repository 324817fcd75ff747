/*
 * Supplies SignalFactory instances to Dagger. SignalFactory has no injected members, so get simply
 * calls the no-argument constructor. The true constructor argument flags the binding as a
 * singleton.
 */
package com.aldero.toolkit.signal;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@link SignalFactory} instances.
 */
public final class SignalFactory$$InjectAdapter
    extends Binding<SignalFactory>
    implements Provider<SignalFactory>
 {
  
  public SignalFactory$$InjectAdapter()
  {
    super("com.aldero.toolkit.signal.SignalFactory",
          "members/com.aldero.toolkit.signal.SignalFactory",
          true,
          SignalFactory.class);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public SignalFactory get() {
    SignalFactory result = new SignalFactory();
    return result;
  }

}
