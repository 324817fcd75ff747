/*
 * Lets Dagger both build and inject LibraryApi: get() constructs it with the LibraryModel from the
 * graph, then injectMembers hands the object to the FolioApiService members binding, which fills
 * the fields the parent class injects. Both bindings are null until attach runs, so attach must
 * come before get() or injectMembers.
 */
package com.aldero.toolkit.jsapi;

import com.aldero.toolkit.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * LibraryApi injection adapter.
 */
public final class LibraryApi$$InjectAdapter extends Binding<LibraryApi> implements MembersInjector<LibraryApi>, Provider<LibraryApi> {
  private Binding<LibraryModel> libraryModel;
  private Binding<FolioApiService> supertype;

  public LibraryApi$$InjectAdapter() {
    // The true flag matches @Singleton on LibraryApi, so the graph keeps one shared instance for
    // every mediator that asks for it.
    super("com.aldero.toolkit.jsapi.LibraryApi",
          "members/com.aldero.toolkit.jsapi.LibraryApi",
          true,
          LibraryApi.class);
  }

  @Override public void attach(Linker linker) {
    libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.aldero.toolkit.library.model.LibraryModel",
                                         LibraryApi.class);
    supertype = (Binding<FolioApiService>) linker.requestBinding("members/com.aldero.toolkit.jsapi.FolioApiService",
                                      LibraryApi.class,
                                      false,
                                      true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // LibraryModel is a constructor argument, so it goes in getBindings; the parent's field
    // injection goes in the members set.
    getBindings.add(libraryModel);
    injectMembersBindings.add(supertype);
  }

  @Override public LibraryApi get() {
    LibraryApi result = new LibraryApi(libraryModel.get());
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(LibraryApi object) {
    supertype.injectMembers(object);
  }
}
