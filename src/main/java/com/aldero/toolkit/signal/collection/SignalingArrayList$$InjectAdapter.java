/*
 * Dagger binding that supplies SignalingArrayList instances; it has no dependencies, so it needs
 * no attach step.
 */
package com.aldero.toolkit.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class SignalingArrayList$$InjectAdapter extends Binding<SignalingArrayList> implements Provider<SignalingArrayList> {

  public SignalingArrayList$$InjectAdapter() {
    // The third argument, false, marks the binding as not a singleton, so each get call builds a
    // new list.
    super("com.aldero.toolkit.signal.collection.SignalingArrayList<E>", "members/com.aldero.toolkit.signal.collection.SignalingArrayList", false, SignalingArrayList.class);
  }


  @Override
  public SignalingArrayList get() {
    return new SignalingArrayList();
  }

}
