/*
 * Builds and fills FolioArchive instances for Dagger's linker-based object graph. attach must run
 * first. It asks the Linker for one binding per injected field, plus a members-only binding for
 * the Operation supertype. getDependencies reports those same eight bindings as members-injection
 * dependencies. get creates a FolioArchive through its no-argument constructor and hands it to
 * injectMembers. injectMembers copies each binding's value into the matching package-private
 * field, then lets the supertype binding fill the fields declared on Operation.
 */
package com.aldero.toolkit.library.operation;

import com.aldero.toolkit.auth.AuthenticationProvider;
import com.aldero.toolkit.configuration.SettingsService;
import com.aldero.toolkit.content.MediaPlaybackManager;
import com.aldero.toolkit.library.model.LibraryModel;
import com.aldero.toolkit.utils.FileUtils;
import com.aldero.toolkit.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code members/com.aldero.toolkit.library.operation.FolioArchive}
 */
public final class FolioArchive$$InjectAdapter extends Binding<FolioArchive>
    implements MembersInjector<FolioArchive>, Provider<FolioArchive> {
  private Binding<FileUtils> _fileUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<LibraryModel> _libraryModel;
  private Binding<BackgroundExecutor> _executor;
  private Binding<DownloadManager> _downloadManager;
  private Binding<MediaPlaybackManager> _mediaPlaybackManager;
  private Binding<Operation> supertype;

  public FolioArchive$$InjectAdapter() {
    // The first key names the provided type and the second the members injector. False marks the
    // binding as not a singleton, and FolioArchive.class is recorded as the class that requires
    // it.
    super("com.aldero.toolkit.library.operation.FolioArchive", "members/com.aldero.toolkit.library.operation.FolioArchive", false, FolioArchive.class);
  }

  /**
   * Requests the bindings needed to inject a {@link FolioArchive}.
   *
   * @param linker the linker
   */
  @SuppressWarnings("unchecked")  // Binding<Foo> holds instances of Foo.
  @Override public void attach(Linker linker) {
    _fileUtils = (Binding<FileUtils>)linker.requestBinding("com.aldero.toolkit.utils.FileUtils", FolioArchive.class);
    _settingsService = (Binding<SettingsService>)linker.requestBinding("com.aldero.toolkit.configuration.SettingsService", FolioArchive.class);
    _authenticationProvider = (Binding<AuthenticationProvider>)linker.requestBinding("com.aldero.toolkit.auth.AuthenticationProvider", FolioArchive.class);
    _libraryModel = (Binding<LibraryModel>)linker.requestBinding("com.aldero.toolkit.library.model.LibraryModel", FolioArchive.class);
    _executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.aldero.toolkit.utils.concurrent.BackgroundExecutor", FolioArchive.class);
    _downloadManager = (Binding<DownloadManager>)linker.requestBinding("com.aldero.toolkit.library.operation.DownloadManager", FolioArchive.class);
    _mediaPlaybackManager = (Binding<MediaPlaybackManager>)linker.requestBinding("com.aldero.toolkit.content.MediaPlaybackManager", FolioArchive.class);
    // The extra arguments request the Operation members binding with mustHaveInjections false and
    // library true, so linking does not demand that Operation declare injectable members.
    supertype = (Binding<Operation>)linker.requestBinding("members/com.aldero.toolkit.library.operation.Operation", FolioArchive.class, false, true);
  }

  /**
   * Adds the bindings used for member injection to {@code injectMembersBindings}.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only the members set is filled, because the instance comes from a plain constructor that
    // takes no injected arguments.
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_downloadManager);
    injectMembersBindings.add(_mediaPlaybackManager);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns a newly-created instance of the injection target type with its members injected.
   */
  @Override public FolioArchive get() {
    FolioArchive result = new FolioArchive();
    injectMembers(result);
    return result;
  }

  /**
   * Injects dependencies into the fields of {@code object}, including those of {@link Operation}.
   */
  @Override public void injectMembers(FolioArchive object) {
    // attach must have run before this, since every binding field read here is assigned only
    // there.
    object._fileUtils = _fileUtils.get();
    object._settingsService = _settingsService.get();
    object._authenticationProvider = _authenticationProvider.get();
    object._libraryModel = _libraryModel.get();
    object._executor = _executor.get();
    object._downloadManager = _downloadManager.get();
    object._mediaPlaybackManager = _mediaPlaybackManager.get();
    // Delegates to the Operation members binding so that fields declared on the superclass also
    // receive their values.
    supertype.injectMembers(object);
  }

}
