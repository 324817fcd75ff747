/*
 * Supplies OperationFactory as a singleton by calling its no-argument constructor and then setting
 * its application-graph field. Dagger calls attach first, which resolves the graph binding, and
 * get or injectMembers afterwards reads that binding.
 */
package com.aldero.toolkit.library.operation;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that constructs
 * {@link com.aldero.toolkit.library.operation.OperationFactory OperationFactory}
 * and injects its application graph.
 */
public final class OperationFactory$$InjectAdapter extends Binding<OperationFactory> implements MembersInjector<OperationFactory>, Provider<OperationFactory> {
  private Binding<ObjectGraph> _applicationGraph;

  public OperationFactory$$InjectAdapter() {
    // The two keys are the provide key and the members key, and true marks the binding as a
    // singleton.
    super("com.aldero.toolkit.library.operation.OperationFactory", "members/com.aldero.toolkit.library.operation.OperationFactory", true, OperationFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    _applicationGraph = (Binding<ObjectGraph>)linker.requestBinding("dagger.ObjectGraph", OperationFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The graph is a field, not a constructor argument, so it is listed as a members dependency
    // rather than a get dependency.
    injectMembersBindings.add(_applicationGraph);
  }

  @Override
  public OperationFactory get() {
    OperationFactory result = new OperationFactory();
    // The members are injected straight after construction, so the factory is never handed out
    // with a null graph.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(OperationFactory object) {
    object._applicationGraph = _applicationGraph.get();
  }

}
