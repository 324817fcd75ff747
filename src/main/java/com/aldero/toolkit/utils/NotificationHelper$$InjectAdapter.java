package com.aldero.toolkit.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding representing an object's @Inject fields, and its injectable
 * constructor if it has one. In this case the constructor is
 * NotificationHelper()
 */
public final class NotificationHelper$$InjectAdapter extends Binding<NotificationHelper> implements Provider<NotificationHelper> {

  /**
   * This name is used by the injector to identify the binding.
   */
  public NotificationHelper$$InjectAdapter() {
    // Binds NotificationHelper as a singleton under its fully qualified name; no members need
    // injection.
    super("com.aldero.toolkit.utils.NotificationHelper", "members/com.aldero.toolkit.utils.NotificationHelper", true, NotificationHelper.class);
  }

  /**
   * Returns a fully injected instance of NotificationHelper.
   */
  @Override
  public NotificationHelper get() {
    // No dependencies, so construction needs no attach or linking step.
    return new NotificationHelper();
  }

}
