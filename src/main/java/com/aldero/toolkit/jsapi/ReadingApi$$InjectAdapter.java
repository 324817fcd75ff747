/*
 * Lets Dagger build and inject ReadingApi: get() passes the graph's FolioViewModel to the public
 * constructor, then injectMembers delegates to the FolioApiService members binding so the parent's
 * injected fields are set before the object is returned.
 */
package com.aldero.toolkit.jsapi;

import com.aldero.toolkit.folioview.model.FolioViewModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * ReadingApi injection adapter.
 */
public final class ReadingApi$$InjectAdapter extends Binding<ReadingApi> implements MembersInjector<ReadingApi>, Provider<ReadingApi> {
  private Binding<FolioViewModel> folioViewModel;
  private Binding<FolioApiService> supertype;

  public ReadingApi$$InjectAdapter() {
    // The true singleton flag mirrors @Singleton on ReadingApi, so all mediators share one
    // instance.
    super("com.aldero.toolkit.jsapi.ReadingApi",
          "members/com.aldero.toolkit.jsapi.ReadingApi",
          true,
          ReadingApi.class);
  }

  @Override public void attach(Linker linker) {
    folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.aldero.toolkit.folioview.model.FolioViewModel",
                                           ReadingApi.class);
    supertype = (Binding<FolioApiService>) linker.requestBinding("members/com.aldero.toolkit.jsapi.FolioApiService",
                                      ReadingApi.class,
                                      false,
                                      true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // FolioViewModel is needed to construct the object, so it is listed in getBindings; the
    // supertype only injects members.
    getBindings.add(folioViewModel);
    injectMembersBindings.add(supertype);
  }

  @Override public ReadingApi get() {
    ReadingApi result = new ReadingApi(folioViewModel.get());
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(ReadingApi object) {
    supertype.injectMembers(object);
  }
}
