/*
 * Dagger binding that creates the singleton LibraryViewModel and fills its injected fields. attach
 * must run first, because it resolves one binding per dependency by key, and get or injectMembers
 * would hit null bindings before it. getDependencies reports the two constructor bindings as
 * get-time needs and the five field bindings as member-injection needs. get builds the object with
 * SignalFactory and LibraryModel and then assigns the fields.
 */
package com.aldero.toolkit.library.model;

import com.aldero.toolkit.configuration.SettingsService;
import com.aldero.toolkit.library.operation.OperationManager;
import com.aldero.toolkit.signal.SignalFactory;
import com.aldero.toolkit.utils.RenditionUtils;
import com.aldero.toolkit.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class LibraryViewModel$$InjectAdapter extends Binding<LibraryViewModel> implements MembersInjector<LibraryViewModel>, Provider<LibraryViewModel> {
  private Binding<SignalFactory> signalFactory;
  private Binding<LibraryModel> libraryModel;
  private Binding<LibraryModel> libraryModel2;
  private Binding<BackgroundExecutor> executor;
  private Binding<RenditionUtils> renditionUtils;
  private Binding<SettingsService> settingsService;
  private Binding<OperationManager> operationManager;

  public LibraryViewModel$$InjectAdapter() {
    // The first key lets the graph provide the type and the second covers member injection. true
    // marks the binding as a singleton, matching the class's @Singleton annotation.
    super("com.aldero.toolkit.library.model.LibraryViewModel", "members/com.aldero.toolkit.library.model.LibraryViewModel", true, LibraryViewModel.class);
  }

  @Override
  public void attach(Linker linker) {
    signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.aldero.toolkit.signal.SignalFactory", LibraryViewModel.class);
    libraryModel = (Binding<LibraryModel>)linker.requestBinding("com.aldero.toolkit.library.model.LibraryModel", LibraryViewModel.class);
    // The LibraryModel key is requested a second time, so the constructor argument and the
    // _libraryModel field each have their own binding handle.
    libraryModel2 = (Binding<LibraryModel>)linker.requestBinding("com.aldero.toolkit.library.model.LibraryModel", LibraryViewModel.class);
    executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.aldero.toolkit.utils.concurrent.BackgroundExecutor", LibraryViewModel.class);
    renditionUtils = (Binding<RenditionUtils>)linker.requestBinding("com.aldero.toolkit.utils.RenditionUtils", LibraryViewModel.class);
    settingsService = (Binding<SettingsService>)linker.requestBinding("com.aldero.toolkit.configuration.SettingsService", LibraryViewModel.class);
    operationManager = (Binding<OperationManager>)linker.requestBinding("com.aldero.toolkit.library.operation.OperationManager", LibraryViewModel.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(signalFactory);
    getBindings.add(libraryModel);
    injectMembersBindings.add(libraryModel2);
    injectMembersBindings.add(executor);
    injectMembersBindings.add(renditionUtils);
    injectMembersBindings.add(settingsService);
    injectMembersBindings.add(operationManager);
  }

  @Override
  public LibraryViewModel get() {
    LibraryViewModel result = new LibraryViewModel(signalFactory.get(), libraryModel.get());
    // Fields are assigned only after the constructor returns, which is why the LibraryViewModel
    // constructor injects itself through the application graph before it uses _operationManager.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(LibraryViewModel object) {
    object._libraryModel = libraryModel2.get();
    object._executor = executor.get();
    object._renditionUtils = renditionUtils.get();
    object._settingsService = settingsService.get();
    object._operationManager = operationManager.get();
  }
}
