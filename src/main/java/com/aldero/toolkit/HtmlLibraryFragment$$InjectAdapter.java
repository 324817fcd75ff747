/*
 * Dagger 1 binding that builds HtmlLibraryFragment instances and fills their three injected
 * fields. The Linker calls attach first to resolve a binding for each dependency by key.
 * getDependencies reports those bindings for graph validation. get and injectMembers then read
 * from them, so neither may run before attach.
 */
package com.aldero.toolkit;

import com.aldero.toolkit.analytics.TrackerServiceUtils;
import com.aldero.toolkit.configuration.SettingsService;
import com.aldero.toolkit.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code com.aldero.toolkit.HtmlLibraryFragment}.
 */
public final class HtmlLibraryFragment$$InjectAdapter extends Binding<HtmlLibraryFragment>
    implements MembersInjector<HtmlLibraryFragment>, Provider<HtmlLibraryFragment> {
  private Binding<PreferencesService> _preferencesService;
  private Binding<SettingsService> _settingsService;
  private Binding<TrackerServiceUtils> _trackerServiceUtils;

  public HtmlLibraryFragment$$InjectAdapter() {
    // The first key is the provides key and the second is the members-injection key; false means
    // not a singleton, so each get call returns a new fragment.
    super("com.aldero.toolkit.HtmlLibraryFragment", "members/com.aldero.toolkit.HtmlLibraryFragment", false, HtmlLibraryFragment.class);
  }

  /**
   * Used internally to link bindings/providers together.
   */
  @SuppressWarnings("unchecked") @Override public void attach(Linker linker) {
    _preferencesService = (Binding<PreferencesService>)linker.requestBinding("com.aldero.toolkit.utils.PreferencesService", HtmlLibraryFragment.class);
    _settingsService = (Binding<SettingsService>)linker.requestBinding("com.aldero.toolkit.configuration.SettingsService", HtmlLibraryFragment.class);
    _trackerServiceUtils = (Binding<TrackerServiceUtils>)linker.requestBinding("com.aldero.toolkit.analytics.TrackerServiceUtils", HtmlLibraryFragment.class);
  }

  /**
   * All three are field dependencies, so they go in the members-injection set; the no-arg
   * constructor needs nothing, so getBindings stays empty.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_trackerServiceUtils);
  }

  @Override public HtmlLibraryFragment get() {
    HtmlLibraryFragment result = new HtmlLibraryFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Each value comes from the resolved binding's get, so that binding, not this adapter, decides
   * whether an instance is shared.
   */
  @Override public void injectMembers(HtmlLibraryFragment object) {
    object._preferencesService = _preferencesService.get();
    object._settingsService = _settingsService.get();
    object._trackerServiceUtils = _trackerServiceUtils.get();
  }

}
