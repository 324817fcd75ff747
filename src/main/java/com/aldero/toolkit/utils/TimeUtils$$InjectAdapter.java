package com.aldero.toolkit.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@code TimeUtils}. Note that this binding is of limited value. Applications
 * should always inject dependencies using immutable types (such as interfaces).
 */
public final class TimeUtils$$InjectAdapter extends Binding<TimeUtils>
      implements Provider<TimeUtils> {

  public TimeUtils$$InjectAdapter() {
    // The final argument marks the binding as a singleton.
    super("com.aldero.toolkit.utils.TimeUtils", "members/com.aldero.toolkit.utils.TimeUtils", true, TimeUtils.class);
  }

  /**
   * Returns the fully injected instance.
   */
  @Override
  public TimeUtils get() {
    // TimeUtils has no injected fields, so no members injection step is needed.
    TimeUtils result = new TimeUtils();
    return result;
  }

}
