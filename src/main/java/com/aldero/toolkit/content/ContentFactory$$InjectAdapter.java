/*
 * Lets the dependency-injection graph create and fill ContentFactory instances. attach asks the
 * Linker for a binding for each of the seven collaborator types, keyed by class-name strings, and
 * getDependencies reports them. get builds a ContentFactory with its no-argument constructor and
 * then fills its fields through injectMembers. attach has to run before get or injectMembers,
 * because the binding fields stay null until then.
 */
package com.aldero.toolkit.content;

import com.aldero.toolkit.folioview.controller.FolioViewUtils;
import com.aldero.toolkit.folioview.model.FolioViewModel;
import com.aldero.toolkit.image.BitmapFactory;
import com.aldero.toolkit.pdf.PdfManager;
import com.aldero.toolkit.signal.SignalFactory;
import com.aldero.toolkit.utils.ActivityLifecycleService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code ContentFactory}
 */
public final class ContentFactory$$InjectAdapter extends Binding<ContentFactory>
    implements Provider<ContentFactory>, MembersInjector<ContentFactory> {

  /**
   * Each field holds the binding for the ContentFactory field of the same name; the binding is
   * looked up in attach and read in injectMembers.
   */
  private Binding<RendererFactory> _rendererFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<PdfManager> _pdfManager;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<SignalFactory> _signalFactory;
  private Binding<ActivityLifecycleService> _activityLifecycleService;

  public ContentFactory$$InjectAdapter() {
    // The keys are the provider key and the members key for ContentFactory, and the true flag
    // marks the binding as singleton, matching the @Singleton annotation on ContentFactory.
    super("com.aldero.toolkit.content.ContentFactory", "members/com.aldero.toolkit.content.ContentFactory", true, ContentFactory.class);
  }

  @Override public void attach(Linker linker) {
    // The unchecked casts rely on each key string naming the same type as the field it is stored
    // in.
    _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.aldero.toolkit.content.RendererFactory", ContentFactory.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.aldero.toolkit.folioview.controller.FolioViewUtils", ContentFactory.class);
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.aldero.toolkit.image.BitmapFactory", ContentFactory.class);
    _pdfManager = (Binding<PdfManager>) linker.requestBinding("com.aldero.toolkit.pdf.PdfManager", ContentFactory.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.aldero.toolkit.folioview.model.FolioViewModel", ContentFactory.class);
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.aldero.toolkit.signal.SignalFactory", ContentFactory.class);
    _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.aldero.toolkit.utils.ActivityLifecycleService", ContentFactory.class);
  }

  /**
   * All seven bindings go into injectMembersBindings and none into getBindings, because
   * ContentFactory's constructor takes no arguments and every dependency arrives through a field.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_rendererFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_pdfManager);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_activityLifecycleService);
  }

  /**
   * Construction and field injection happen in that order, so a ContentFactory from here has no
   * null collaborator fields only if every binding supplies a value.
   */
  @Override public ContentFactory get() {
    ContentFactory result = new ContentFactory();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(ContentFactory object) {
    // The fields are package-private, which lets this adapter, in the same package, assign them
    // directly.
    object._rendererFactory = _rendererFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._pdfManager = _pdfManager.get();
    object._folioViewModel = _folioViewModel.get();
    object._signalFactory = _signalFactory.get();
    object._activityLifecycleService = _activityLifecycleService.get();
  }

}
