/*
 * Dagger binding that creates and injects FolioDataApi objects. attach looks up bindings for
 * FolioViewModel, FolioViewUtils and the JsApiService member injector. getDependencies reports the
 * first two as constructor needs and the third as a member-injection need. get builds the object
 * from the two provided values, then injects the inherited fields. attach must run before get.
 */
package com.aldero.toolkit.jsapi;

import com.aldero.toolkit.folioview.controller.FolioViewUtils;
import com.aldero.toolkit.folioview.model.FolioViewModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FolioDataApi$$InjectAdapter extends Binding<FolioDataApi> implements MembersInjector<FolioDataApi>, Provider<FolioDataApi> {
  private Binding<FolioViewModel> folioViewModel;
  private Binding<FolioViewUtils> folioViewUtils;
  private Binding<JsApiService> supertype;

  public FolioDataApi$$InjectAdapter() {
    // The true argument marks the binding as singleton, matching @Singleton on FolioDataApi.
    super("com.aldero.toolkit.jsapi.FolioDataApi", "members/com.aldero.toolkit.jsapi.FolioDataApi", true, FolioDataApi.class);
  }

  @Override public void attach(Linker linker) {
    folioViewModel = (Binding<FolioViewModel>)linker.requestBinding("com.aldero.toolkit.folioview.model.FolioViewModel", FolioDataApi.class);
    folioViewUtils = (Binding<FolioViewUtils>)linker.requestBinding("com.aldero.toolkit.folioview.controller.FolioViewUtils", FolioDataApi.class);
    supertype = (Binding<JsApiService>)linker.requestBinding("members/com.aldero.toolkit.jsapi.JsApiService", FolioDataApi.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
    get.add(folioViewModel);
    get.add(folioViewUtils);
    injectMembers.add(supertype);
  }

  @Override public FolioDataApi get() {
    // Arguments follow the FolioDataApi constructor order: view model first, then view utils.
    FolioDataApi result = new FolioDataApi(folioViewModel.get(), folioViewUtils.get());
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(FolioDataApi object) {
    supertype.injectMembers(object);
  }
}
