/*
 * Supplies OperationManager as a singleton by passing the resolved BackgroundExecutor binding to
 * its injectable constructor. attach must run before get, because get dereferences the executor
 * binding.
 */
package com.aldero.toolkit.library.operation;

import com.aldero.toolkit.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that constructs
 * {@link com.aldero.toolkit.library.operation.OperationManager OperationManager}
 * through its injectable constructor.
 */
public final class OperationManager$$InjectAdapter extends Binding<OperationManager> implements Provider<OperationManager> {
 
	private Binding<BackgroundExecutor> executor;

	public OperationManager$$InjectAdapter() {
    super("com.aldero.toolkit.library.operation.OperationManager", "members/com.aldero.toolkit.library.operation.OperationManager", true, OperationManager.class);
  }

	@Override
	public void attach(Linker linker)
	{
		// Resolves the executor by its fully qualified key, with OperationManager recorded as the
		// class that requires it.
		executor =
				(Binding<BackgroundExecutor>) linker.requestBinding("com.aldero.toolkit.utils.concurrent.BackgroundExecutor", OperationManager.class);
	}
	
	@Override
	public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers)
	{
		// The executor is a constructor argument, so it goes into the get set and not into the
		// members set.
		get.add(executor);
	}

  @Override
  public OperationManager get() {
    OperationManager result = new OperationManager(executor.get());
    return result;
  }

}
