package com.aldero.toolkit.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<FileUtils>} implementation which satisfies Dagger's
 * infrastructure requirements including: Scoping, instantiation and injection
 * for FileUtils.
 */
public final class FileUtils$$InjectAdapter extends Binding<FileUtils> implements Provider<FileUtils> {
  public FileUtils$$InjectAdapter() {
    super("com.aldero.toolkit.utils.FileUtils", "members/com.aldero.toolkit.utils.FileUtils", true, FileUtils.class);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@code Provider<FileUtils>}.
   */
  @Override public FileUtils get() {
    // No injected members, so a new instance is fully ready as built.
    return new FileUtils();
  }

}
