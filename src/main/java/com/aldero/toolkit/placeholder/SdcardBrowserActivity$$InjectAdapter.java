/*
 * Dagger binding that supplies SdcardBrowserActivity and injects its fields. attach resolves
 * bindings for the tracker service, the folio open controller and the DpsActivity members binding,
 * and getDependencies reports all three as member dependencies. injectMembers fills the two fields
 * and then lets the superclass binding inject its own. attach must run before get or
 * injectMembers, because the binding fields stay null until then.
 */
package com.aldero.toolkit.placeholder;

import com.aldero.toolkit.analytics.TrackerService;
import com.aldero.toolkit.library.FolioOpenController;
import com.aldero.toolkit.utils.DpsActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<SdcardBrowserActivity>} with additional methods that support SdcardBrowserActivity's injection.
 */
public final class SdcardBrowserActivity$$InjectAdapter extends Binding<SdcardBrowserActivity> implements MembersInjector<SdcardBrowserActivity>, Provider<SdcardBrowserActivity> {
  private Binding<TrackerService> _trackerService;
  private Binding<FolioOpenController> _folioOpenController;
  private Binding<DpsActivity> supertype;

  public SdcardBrowserActivity$$InjectAdapter() {
    // The first key is used to provide instances, and the second to inject members into an
    // existing instance.
    super("com.aldero.toolkit.placeholder.SdcardBrowserActivity", "members/com.aldero.toolkit.placeholder.SdcardBrowserActivity", false, SdcardBrowserActivity.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _trackerService = (Binding<TrackerService>) linker.requestBinding("com.aldero.toolkit.analytics.TrackerService", SdcardBrowserActivity.class);
    _folioOpenController = (Binding<FolioOpenController>) linker.requestBinding("com.aldero.toolkit.library.FolioOpenController", SdcardBrowserActivity.class);
    // Requested under the "members/" key so that DpsActivity's own injected fields are filled on
    // the same object.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.aldero.toolkit.utils.DpsActivity", SdcardBrowserActivity.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The activity has no constructor dependencies, so getBindings stays empty.
    injectMembersBindings.add(_trackerService);
    injectMembersBindings.add(_folioOpenController);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SdcardBrowserActivity get() {
    // Builds the activity with its no-arg constructor, then fills the fields below.
    SdcardBrowserActivity result = new SdcardBrowserActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SdcardBrowserActivity object) {
    object._trackerService = _trackerService.get();
    object._folioOpenController = _folioOpenController.get();
    // Superclass fields are injected after this class's own two fields.
    supertype.injectMembers(object);
  }

}
