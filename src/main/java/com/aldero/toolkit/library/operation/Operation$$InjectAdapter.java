package com.aldero.toolkit.library.operation;

import com.aldero.toolkit.signal.SignalFactory;
import com.aldero.toolkit.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A creator of {@code com.aldero.toolkit.library.operation.Operation}s.
 * <p>
 * Note that this provides both <b>constructor injections</b> and <b>members injections</b>.
 */
public final class Operation$$InjectAdapter extends Binding<Operation> implements MembersInjector<Operation>, Provider<Operation> {
  private Binding<OperationManager> _operationManager;
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;

  /**
   * Creates a new provider for {@code com.aldero.toolkit.library.operation.Operation}s.
   */
  public Operation$$InjectAdapter() {
    // The first key is the provider key used to request instances, the second the
    // members-injection key that subclass adapters ask for.
    super("com.aldero.toolkit.library.operation.Operation<T>", "members/com.aldero.toolkit.library.operation.Operation", false, Operation.class);
  }

  /**
   * Links {@code Operation}'s dependencies.
   */
  @SuppressWarnings("unchecked")
  @Override 
  public void attach(Linker linker) {
    // Keys are fully qualified class names, so each binding resolves by type without qualifiers.
    _operationManager = (Binding<OperationManager>)linker.requestBinding("com.aldero.toolkit.library.operation.OperationManager", Operation.class);
    _signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.aldero.toolkit.signal.SignalFactory", Operation.class);
    _executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.aldero.toolkit.utils.concurrent.BackgroundExecutor", Operation.class);
  }

  /**
   * Collects GetBindings and MembersInjectorBindings.
   */ 
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Everything is listed as members injection because the no-argument constructor takes no
    // dependencies.
    injectMembersBindings.add(_operationManager);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
  }

  /**
   * Provides an instance of {@code com.aldero.toolkit.library.operation.Operation} with its
   * dependencies injected.
   */
  @Override
  public Operation get() {
    // Uses the no-argument constructor, so _isStateChanging keeps its default false.
    Operation result = new Operation<>();
    injectMembers(result);
    return result;
  }

  /**
   * Injects {@code members}' dependencies.
   */
  @Override
  public void injectMembers(Operation members) {
    // These must be set before postConstruct, which creates signals from the factory and registers
    // with the manager.
    members._operationManager = _operationManager.get();
    members._signalFactory = _signalFactory.get();
    members._executor = _executor.get();
  }

}
