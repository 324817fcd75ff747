/*
 * Supplies Section objects to the Dagger linker. attach looks up the ContentImpl members binding,
 * getDependencies reports it, and get builds a Section through the no-argument constructor and
 * fills it through injectMembers. attach must run before get or injectMembers can be used.
 */
package com.aldero.toolkit.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing field injectors for {@code Section}
 * and it's inherited parents.
 */
public final class Section$$InjectAdapter extends Binding<Section> implements MembersInjector<Section>, Provider<Section> {
  private Binding<ContentImpl> supertype;

  public Section$$InjectAdapter() {
    super("com.aldero.toolkit.model.Section", "members/com.aldero.toolkit.model.Section", false, Section.class);
  }

  @Override public void attach(Linker linker) {
    // Only the parent's members are requested, because Section's one injected field is static and
    // is set by Section$$StaticInjection instead.
    supertype = (Binding<ContentImpl>)linker.requestBinding("members/com.aldero.toolkit.model.ContentImpl", Section.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(supertype);
  }

  @Override public Section get() {
    Section result = new Section();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(Section object) {
    supertype.injectMembers(object);
  }

}
