/*
 * Provides and injects Subscription objects: attach resolves bindings for SignalFactory and
 * LibraryModel, getDependencies lists both as member-injection dependencies, and injectMembers
 * assigns both fields. Both bindings must be attached before get or injectMembers, and
 * Subscription.postConstruct uses the injected signal factory, so injection has to come before it.
 */
package com.aldero.toolkit.model;

import com.aldero.toolkit.library.model.LibraryModel;
import com.aldero.toolkit.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing field injectors for {@code Subscription}
 * and it's inherited parents.
 */
public final class Subscription$$InjectAdapter extends Binding<Subscription> implements MembersInjector<Subscription>, Provider<Subscription> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<LibraryModel> _libraryModel;

  public Subscription$$InjectAdapter() {
    super("com.aldero.toolkit.model.Subscription", "members/com.aldero.toolkit.model.Subscription", false, Subscription.class);
  }

  @Override public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.aldero.toolkit.signal.SignalFactory", Subscription.class);
    _libraryModel = (Binding<LibraryModel>)linker.requestBinding("com.aldero.toolkit.library.model.LibraryModel", Subscription.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_libraryModel);
  }

  @Override public Subscription get() {
    // get goes through the no-argument constructor, which marks the new object as already
    // persisted.
    Subscription result = new Subscription();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(Subscription object) {
    object._signalFactory = _signalFactory.get();
    object._libraryModel = _libraryModel.get();
  }

}
