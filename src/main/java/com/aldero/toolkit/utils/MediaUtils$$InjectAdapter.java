package com.aldero.toolkit.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<MediaUtils>} implementation which satisfies Dagger's
 * infrastructure requirements including: Scoping, instantiation and injection
 * for MediaUtils.
 */
public final class MediaUtils$$InjectAdapter extends Binding<MediaUtils> implements Provider<MediaUtils> {
  public MediaUtils$$InjectAdapter() {
    // The trailing true marks the binding singleton-scoped.
    super("com.aldero.toolkit.utils.MediaUtils", "members/com.aldero.toolkit.utils.MediaUtils", true, MediaUtils.class);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@code Provider<MediaUtils>}.
   */
  @Override public MediaUtils get() {
    // No injected members, so the new instance is complete as built.
    return new MediaUtils();
  }

}
