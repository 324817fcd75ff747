/*
 * Dagger 1 provider binding for StorageLocationFactory, marked as a singleton by the true flag.
 * The class has no injected fields, so get simply constructs a new factory.
 */
package com.aldero.toolkit.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class StorageLocationFactory$$InjectAdapter extends Binding<StorageLocationFactory> implements Provider<StorageLocationFactory> {

  public StorageLocationFactory$$InjectAdapter() {
    super("com.aldero.toolkit.utils.StorageLocationFactory", "members/com.aldero.toolkit.utils.StorageLocationFactory", true, StorageLocationFactory.class);
  }

  @Override
  public StorageLocationFactory get() {
    return new StorageLocationFactory();
  }
}
