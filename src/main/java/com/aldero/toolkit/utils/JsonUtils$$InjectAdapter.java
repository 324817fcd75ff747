package com.aldero.toolkit.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<JsonUtils>} implementation which satisfies Dagger's
 * infrastructure requirements including: Scoping, instantiation and injection
 * for JsonUtils.
 */
public final class JsonUtils$$InjectAdapter extends Binding<JsonUtils> implements Provider<JsonUtils> {
  public JsonUtils$$InjectAdapter() {
    // The trailing true marks the binding singleton-scoped.
    super("com.aldero.toolkit.utils.JsonUtils", "members/com.aldero.toolkit.utils.JsonUtils", true, JsonUtils.class);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@code Provider<JsonUtils>}.
   */
  @Override public JsonUtils get() {
    // No injected members, so the new instance is complete as built.
    return new JsonUtils();
  }

}
