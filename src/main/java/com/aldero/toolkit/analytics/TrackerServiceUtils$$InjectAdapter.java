/*
 * Dagger binding that builds TrackerServiceUtils by constructor injection. attach looks up the
 * AlertUtils and PreferencesService bindings, getDependencies reports them, and get calls the
 * constructor with the values they provide. attach must run before get, because until then both
 * binding fields are null.
 */
package com.aldero.toolkit.analytics;

import com.aldero.toolkit.utils.AlertUtils;
import com.aldero.toolkit.utils.PreferencesService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class TrackerServiceUtils$$InjectAdapter extends Binding<TrackerServiceUtils> implements Provider<TrackerServiceUtils> {
  private Binding<AlertUtils> alertUtils;
  private Binding<PreferencesService> preferenceService;

  public TrackerServiceUtils$$InjectAdapter() {
    // The true flag marks the binding as a singleton, which matches the class's @Singleton
    // annotation.
    super("com.aldero.toolkit.analytics.TrackerServiceUtils", "members/com.aldero.toolkit.analytics.TrackerServiceUtils", true, TrackerServiceUtils.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    alertUtils = (Binding<AlertUtils>) linker.requestBinding("com.aldero.toolkit.utils.AlertUtils", TrackerServiceUtils.class);
    preferenceService = (Binding<PreferencesService>) linker.requestBinding("com.aldero.toolkit.utils.PreferencesService", TrackerServiceUtils.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(alertUtils);
    getBindings.add(preferenceService);
  }

  @Override public TrackerServiceUtils get() {
    return new TrackerServiceUtils(alertUtils.get(), preferenceService.get());
  }
}
