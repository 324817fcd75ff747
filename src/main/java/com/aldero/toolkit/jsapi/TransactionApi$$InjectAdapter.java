/*
 * Supplies TransactionApi instances to the Dagger object graph and fills their injected fields.
 * attach looks up one binding per dependency by its string key through the Linker, plus a
 * members-only binding for the JsApiService superclass. getDependencies reports those same six
 * bindings to the graph. get builds a bare TransactionApi and hands it to injectMembers, so attach
 * must have run first, because every binding field is null until then.
 */
package com.aldero.toolkit.jsapi;

import com.aldero.toolkit.auth.AuthenticationProvider;
import com.aldero.toolkit.library.model.LibraryModel;
import com.aldero.toolkit.library.operation.OperationFactory;
import com.aldero.toolkit.library.operation.OperationManager;
import com.aldero.toolkit.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class TransactionApi$$InjectAdapter extends Binding<TransactionApi>
    implements MembersInjector<TransactionApi>, Provider<TransactionApi> {
  private Binding<OperationFactory> _libraryOperationFactory;
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<LibraryModel> _libraryModel;
  private Binding<OperationManager> _operationManager;
  private Binding<BackgroundExecutor> _executor;
  private Binding<JsApiService> supertype;

  public TransactionApi$$InjectAdapter() {
    // The first key is the one used to provide instances, and the "members/" key is the one used
    // for field injection only; the true flag matches the @Singleton annotation on TransactionApi.
    super("com.aldero.toolkit.jsapi.TransactionApi",
        "members/com.aldero.toolkit.jsapi.TransactionApi", true, TransactionApi.class);
  }

  @Override public void attach(Linker linker) {
    _libraryOperationFactory = (Binding<OperationFactory>) linker.requestBinding("com.aldero.toolkit.library.operation.OperationFactory", TransactionApi.class);
    _authenticationProvider  = (Binding<AuthenticationProvider>) linker.requestBinding("com.aldero.toolkit.auth.AuthenticationProvider", TransactionApi.class);
    _libraryModel            = (Binding<LibraryModel>) linker.requestBinding("com.aldero.toolkit.library.model.LibraryModel", TransactionApi.class);
    _operationManager        = (Binding<OperationManager>) linker.requestBinding("com.aldero.toolkit.library.operation.OperationManager", TransactionApi.class);
    _executor                = (Binding<BackgroundExecutor>) linker.requestBinding("com.aldero.toolkit.utils.concurrent.BackgroundExecutor", TransactionApi.class);
    // The "members/" key asks only for a way to inject the fields of JsApiService into an existing
    // object, not for a way to construct a JsApiService.
    supertype            = (Binding<JsApiService>) linker.requestBinding("members/com.aldero.toolkit.jsapi.JsApiService", TransactionApi.class, false, true);
  }

  /**
   * Reports each binding that attach requested, so the graph can check and link all of them before
   * get is called.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> dependencies) {
    dependencies.add(_libraryOperationFactory);
    dependencies.add(_authenticationProvider);
    dependencies.add(_libraryModel);
    dependencies.add(_operationManager);
    dependencies.add(_executor);
    dependencies.add(supertype);
  }

  @Override public TransactionApi get() {
    TransactionApi result = new TransactionApi();
    // Construction goes through injectMembers, so an object from get and one injected later
    // receive the same fields.
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(TransactionApi object) {
    object._libraryOperationFactory = _libraryOperationFactory.get();
    object._authenticationProvider  = _authenticationProvider.get();
    object._libraryModel            = _libraryModel.get();
    object._operationManager        = _operationManager.get();
    object._executor                = _executor.get();
    // The subclass fields are assigned first; the superclass fields are then injected into the
    // same object.
    supertype.injectMembers(object);
  }
}
