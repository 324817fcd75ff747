/*
 * Registers NativeLibraryFragment with the Dagger object graph so the graph can both build new
 * fragments and fill the sixteen @Inject fields of existing ones. The Linker first calls attach,
 * which looks up one Binding per dependency by its fully qualified type name. getDependencies then
 * reports those bindings so the graph can check and link them. After that, get and injectMembers
 * read each binding's value straight into the fragment's package-private fields. attach must run
 * before get or injectMembers, because until then every Binding field is null.
 */
package com.aldero.toolkit;

import com.aldero.toolkit.analytics.TrackerServiceUtils;
import com.aldero.toolkit.auth.AuthenticationProvider;
import com.aldero.toolkit.configuration.SettingsService;
import com.aldero.toolkit.image.BitmapFactory;
import com.aldero.toolkit.library.PreviewCachingStrategyFactory;
import com.aldero.toolkit.library.model.LibraryModel;
import com.aldero.toolkit.library.model.LibraryViewModel;
import com.aldero.toolkit.library.preview.FolioPreviewProvider;
import com.aldero.toolkit.purchasing.PurchasingServiceFactory;
import com.aldero.toolkit.utils.AlertUtils;
import com.aldero.toolkit.utils.DeviceUtils;
import com.aldero.toolkit.utils.ExternalIntentHandler;
import com.aldero.toolkit.utils.NetworkUtils;
import com.aldero.toolkit.utils.PreferencesService;
import com.aldero.toolkit.utils.concurrent.BackgroundExecutor;
import com.aldero.toolkit.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code NativeLibraryFragment}'s members injection and for providing new
 * instances.
 */
public final class NativeLibraryFragment$$InjectAdapter extends Binding<NativeLibraryFragment>
    implements MembersInjector<NativeLibraryFragment>, Provider<NativeLibraryFragment> {
  private Binding<PreviewCachingStrategyFactory> _cachingStrategyFactory;
  private Binding<LibraryModel> _libraryModel;
  private Binding<LibraryViewModel> _libraryViewModel;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
  private Binding<FolioPreviewProvider> _previewProvider;
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<BackgroundExecutor> _executor;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<PreferencesService> _preferencesService;
  private Binding<TrackerServiceUtils> _trackerServiceUtils;
  private Binding<AlertUtils> _alertUtils;

  /**
   * The provide key is the class name and the members key adds the "members/" prefix, so the graph
   * can find this adapter for either kind of request. Passing false marks the binding as not a
   * singleton, so every get() call builds a new fragment. The class object is passed as the
   * requiredBy value.
   */
  public NativeLibraryFragment$$InjectAdapter() {
    super("com.aldero.toolkit.NativeLibraryFragment", "members/com.aldero.toolkit.NativeLibraryFragment", false, NativeLibraryFragment.class);
  }

  /**
   * Keys are the dependencies' fully qualified class names with no qualifier annotation, so each
   * must match a binding the graph provides under exactly that name. NativeLibraryFragment.class
   * is passed as the requester for the linker's error reporting. The casts are unchecked because
   * requestBinding returns a Binding of unknown type.
   */
  @Override public void attach(Linker linker) {
    _cachingStrategyFactory = (Binding<PreviewCachingStrategyFactory>) linker.requestBinding("com.aldero.toolkit.library.PreviewCachingStrategyFactory", NativeLibraryFragment.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.aldero.toolkit.library.model.LibraryModel", NativeLibraryFragment.class);
    _libraryViewModel = (Binding<LibraryViewModel>) linker.requestBinding("com.aldero.toolkit.library.model.LibraryViewModel", NativeLibraryFragment.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.aldero.toolkit.utils.ExternalIntentHandler", NativeLibraryFragment.class);
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.aldero.toolkit.utils.DeviceUtils", NativeLibraryFragment.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.aldero.toolkit.configuration.SettingsService", NativeLibraryFragment.class);
    _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("com.aldero.toolkit.purchasing.PurchasingServiceFactory", NativeLibraryFragment.class);
    _previewProvider = (Binding<FolioPreviewProvider>) linker.requestBinding("com.aldero.toolkit.library.preview.FolioPreviewProvider", NativeLibraryFragment.class);
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.aldero.toolkit.auth.AuthenticationProvider", NativeLibraryFragment.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.aldero.toolkit.utils.concurrent.BackgroundExecutor", NativeLibraryFragment.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.aldero.toolkit.utils.NetworkUtils", NativeLibraryFragment.class);
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.aldero.toolkit.image.BitmapFactory", NativeLibraryFragment.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.aldero.toolkit.utils.concurrent.ThreadUtils", NativeLibraryFragment.class);
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.aldero.toolkit.utils.PreferencesService", NativeLibraryFragment.class);
    _trackerServiceUtils = (Binding<TrackerServiceUtils>) linker.requestBinding("com.aldero.toolkit.analytics.TrackerServiceUtils", NativeLibraryFragment.class);
    _alertUtils = (Binding<AlertUtils>) linker.requestBinding("com.aldero.toolkit.utils.AlertUtils", NativeLibraryFragment.class);
  }

  /**
   * Every dependency goes into injectMembersBindings and none into getBindings, because the
   * fragment is built with its no-argument constructor and needs these values only for field
   * injection.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_cachingStrategyFactory);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_libraryViewModel);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_purchasingServiceFactory);
    injectMembersBindings.add(_previewProvider);
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_trackerServiceUtils);
    injectMembersBindings.add(_alertUtils);
  }

  /**
   * Builds the fragment with its public no-argument constructor, then fills its fields. That
   * constructor also asks the application graph to inject the instance before this method's
   * injectMembers call runs.
   */
  @Override public NativeLibraryFragment get() {
    NativeLibraryFragment result = new NativeLibraryFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Assigns each field in the same order attach requested them. Direct assignment only compiles
   * because the fragment's fields are package-private and this adapter sits in the same package.
   * Making a field private, or renaming it, requires matching changes here.
   */
  @Override public void injectMembers(NativeLibraryFragment object) {
    object._cachingStrategyFactory = _cachingStrategyFactory.get();
    object._libraryModel = _libraryModel.get();
    object._libraryViewModel = _libraryViewModel.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._deviceUtils = _deviceUtils.get();
    object._settingsService = _settingsService.get();
    object._purchasingServiceFactory = _purchasingServiceFactory.get();
    object._previewProvider = _previewProvider.get();
    object._authenticationProvider = _authenticationProvider.get();
    object._executor = _executor.get();
    object._networkUtils = _networkUtils.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._threadUtils = _threadUtils.get();
    object._preferencesService = _preferencesService.get();
    object._trackerServiceUtils = _trackerServiceUtils.get();
    object._alertUtils = _alertUtils.get();
  }
}
