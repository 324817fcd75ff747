/*
 * Dagger binding that supplies SignalingHashMap instances; it has no dependencies, so it needs no
 * attach step.
 */
package com.aldero.toolkit.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class SignalingHashMap$$InjectAdapter extends Binding<SignalingHashMap> implements Provider<SignalingHashMap> {

  public SignalingHashMap$$InjectAdapter() {
    // The third argument, false, marks the binding as not a singleton, so each get call builds a
    // new map.
    super("com.aldero.toolkit.signal.collection.SignalingHashMap<K, V>", "members/com.aldero.toolkit.signal.collection.SignalingHashMap", false, SignalingHashMap.class);
  }


  @Override
  public SignalingHashMap get() {
    return new SignalingHashMap();
  }

}
