/*
 * Dagger binding for ModelObjectCache, marked singleton by the constructor flag. attach resolves
 * the ObjectGraph field and the members of the ReferenceObjectCache supertype, and both are
 * reported as member-injection dependencies. get calls the no-argument constructor, then
 * injectMembers sets the graph and runs the supertype injection.
 */
package com.aldero.toolkit.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ModelObjectCache$$InjectAdapter extends Binding<ModelObjectCache> implements MembersInjector<ModelObjectCache>, Provider<ModelObjectCache> {
  private Binding<ObjectGraph> applicationGraph;
  private Binding<ReferenceObjectCache> supertype;

  public ModelObjectCache$$InjectAdapter() {
    super("com.aldero.toolkit.persistence.ModelObjectCache", "members/com.aldero.toolkit.persistence.ModelObjectCache", true, ModelObjectCache.class);
  }

  @Override
  public void attach(Linker linker) {
    applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", ModelObjectCache.class);
    supertype = (Binding<ReferenceObjectCache>) linker.requestBinding("members/com.j256.ormlite.dao.ReferenceObjectCache", ModelObjectCache.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(applicationGraph);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ModelObjectCache get() {
    // No constructor dependencies exist, so nothing is read from a binding before construction.
    ModelObjectCache result = new ModelObjectCache();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ModelObjectCache object) {
    // The graph must be set before the cache's put is used, because put injects post-constructed
    // objects through it.
    object.applicationGraph = applicationGraph.get();
    supertype.injectMembers(object);
  }

}
