/*
 * Dagger binding for the singleton AuthenticationHandlerFactory. attach looks up the LibraryModel
 * binding and getDependencies lists it as a members-injection dependency. get then constructs the
 * factory and fills its _libraryModel field.
 */
package com.aldero.toolkit.auth;

import com.aldero.toolkit.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AuthenticationHandlerFactory$$InjectAdapter extends Binding<AuthenticationHandlerFactory> implements MembersInjector<AuthenticationHandlerFactory>, Provider<AuthenticationHandlerFactory> {
  private Binding<LibraryModel> _libraryModel;

  public AuthenticationHandlerFactory$$InjectAdapter() {
    // true marks the binding as a singleton, in line with @Singleton on the class, so all callers
    // share one factory and the LibraryModel it was given.
    super("com.aldero.toolkit.auth.AuthenticationHandlerFactory", "members/com.aldero.toolkit.auth.AuthenticationHandlerFactory", true, com.aldero.toolkit.auth.AuthenticationHandlerFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.aldero.toolkit.library.model.LibraryModel", com.aldero.toolkit.auth.AuthenticationHandlerFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_libraryModel);
  }

  @Override
  public com.aldero.toolkit.auth.AuthenticationHandlerFactory get() {
    com.aldero.toolkit.auth.AuthenticationHandlerFactory result = new com.aldero.toolkit.auth.AuthenticationHandlerFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(com.aldero.toolkit.auth.AuthenticationHandlerFactory object) {
    // Direct assignment requires _libraryModel to be visible from this package, which it is in the
    // factory.
    object._libraryModel = _libraryModel.get();
  }

}
