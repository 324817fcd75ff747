/*
 * Injects dependencies into a BaseFolioDownload that already exists, inside Dagger's runtime
 * graph. attach asks the Linker for one binding per injected field, plus a members binding for the
 * Operation superclass. getDependencies reports all of these as members-injection dependencies.
 * injectMembers copies each binding's value into the matching package-private field, then passes
 * the object to the superclass binding. attach must run before injectMembers, because every
 * binding field stays null until then; the "members/" key means this binding only fills in objects
 * and never creates them.
 */
package com.aldero.toolkit.library.operation;

import com.aldero.toolkit.analytics.TrackerService;
import com.aldero.toolkit.configuration.SettingsService;
import com.aldero.toolkit.distribution.DistributionService;
import com.aldero.toolkit.foliomodel.parser.FolioXmlReader;
import com.aldero.toolkit.image.BitmapFactory;
import com.aldero.toolkit.library.preview.FolioPreviewProvider;
import com.aldero.toolkit.logging.LoggingService;
import com.aldero.toolkit.utils.AlertUtils;
import com.aldero.toolkit.utils.FileUtils;
import com.aldero.toolkit.utils.NetworkUtils;
import com.aldero.toolkit.utils.NotificationHelper;
import com.aldero.toolkit.utils.PreferencesService;
import com.aldero.toolkit.utils.StorageUtils;
import com.aldero.toolkit.utils.concurrent.BackgroundExecutor;
import com.aldero.toolkit.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Serves as both the Binding registered under the members key and the MembersInjector the graph
 * calls with each instance to fill.
 */
public final class BaseFolioDownload$$InjectAdapter extends Binding<BaseFolioDownload> implements MembersInjector<BaseFolioDownload> {
  private Binding<PersistenceUtils> _persistenceUtils;
  private Binding<OperationFactory> _operationFactory;
  private Binding<DownloadManager> _downloadManager;
  private Binding<DistributionService> _distributionService;
  private Binding<NotificationHelper> _notificationHelper;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<TrackerService> _trackerService;
  private Binding<BackgroundExecutor> _executor;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<AlertUtils> _alertUtils;
  private Binding<FileUtils> _fileUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<StreamFactory> _streamFactory;
  private Binding<FolioXmlReader> _folioXmlReader;
  private Binding<StorageUtils> _storageUtils;
  private Binding<LoggingService> _loggingService;
  private Binding<PreferencesService> _preferencesService;
  private Binding<FolioPreviewProvider> _folioPreviewProvider;
  /**
   * Binding for the injected members of the Operation superclass; injectMembers passes the object
   * on to it after the fields here are set.
   */
  private Binding<Operation> supertype;

  /**
   * Passes no provider key (null) because this binding cannot construct the class, which is
   * abstract; it registers only the members key, the non-singleton flag and the class object.
   */
  public BaseFolioDownload$$InjectAdapter() {
    super(null, "members/com.aldero.toolkit.library.operation.BaseFolioDownload", NOT_SINGLETON, BaseFolioDownload.class);
  }

  @Override public void attach(Linker linker) {
    // Each key is the fully qualified name of the field's type with no qualifier, and
    // BaseFolioDownload.class is given as the requester. The casts are unchecked because
    // requestBinding returns a wildcard Binding.
    _persistenceUtils = (Binding<PersistenceUtils>) linker.requestBinding("com.aldero.toolkit.library.operation.PersistenceUtils", BaseFolioDownload.class);
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.aldero.toolkit.library.operation.OperationFactory", BaseFolioDownload.class);
    _downloadManager = (Binding<DownloadManager>) linker.requestBinding("com.aldero.toolkit.library.operation.DownloadManager", BaseFolioDownload.class);
    _distributionService = (Binding<DistributionService>) linker.requestBinding("com.aldero.toolkit.distribution.DistributionService", BaseFolioDownload.class);
    _notificationHelper = (Binding<NotificationHelper>) linker.requestBinding("com.aldero.toolkit.utils.NotificationHelper", BaseFolioDownload.class);
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.aldero.toolkit.image.BitmapFactory", BaseFolioDownload.class);
    _trackerService = (Binding<TrackerService>) linker.requestBinding("com.aldero.toolkit.analytics.TrackerService", BaseFolioDownload.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.aldero.toolkit.utils.concurrent.BackgroundExecutor", BaseFolioDownload.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.aldero.toolkit.utils.NetworkUtils", BaseFolioDownload.class);
    _alertUtils = (Binding<AlertUtils>) linker.requestBinding("com.aldero.toolkit.utils.AlertUtils", BaseFolioDownload.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.aldero.toolkit.utils.FileUtils", BaseFolioDownload.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.aldero.toolkit.configuration.SettingsService", BaseFolioDownload.class);
    _streamFactory = (Binding<StreamFactory>) linker.requestBinding("com.aldero.toolkit.utils.factories.StreamFactory", BaseFolioDownload.class);
    _folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding("com.aldero.toolkit.foliomodel.parser.FolioXmlReader", BaseFolioDownload.class);
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.aldero.toolkit.utils.StorageUtils", BaseFolioDownload.class);
    _loggingService = (Binding<LoggingService>) linker.requestBinding("com.aldero.toolkit.logging.LoggingService", BaseFolioDownload.class);
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.aldero.toolkit.utils.PreferencesService", BaseFolioDownload.class);
    _folioPreviewProvider = (Binding<FolioPreviewProvider>) linker.requestBinding("com.aldero.toolkit.library.preview.FolioPreviewProvider", BaseFolioDownload.class);
    // The superclass is looked up by its members key, and the two flags relax the lookup: it is
    // not required to have injectable members, and it is marked as a library binding.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.aldero.toolkit.library.operation.Operation", BaseFolioDownload.class, false, true);
  }

  /**
   * All nineteen bindings, the eighteen fields plus the superclass, go into the members-injection
   * set and none into getBindings, since none is used to construct the object.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_persistenceUtils);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_downloadManager);
    injectMembersBindings.add(_distributionService);
    injectMembersBindings.add(_notificationHelper);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_trackerService);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_alertUtils);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_streamFactory);
    injectMembersBindings.add(_folioXmlReader);
    injectMembersBindings.add(_storageUtils);
    injectMembersBindings.add(_loggingService);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_folioPreviewProvider);
    injectMembersBindings.add(supertype);
  }

  /**
   * Fills this class's fields first, then has the superclass binding fill Operation's own injected
   * fields on the same object. Each get() returns whatever its binding provides, shared or new
   * according to that binding's scope.
   */
  @Override public void injectMembers(BaseFolioDownload object) {
    object._persistenceUtils = _persistenceUtils.get();
    object._operationFactory = _operationFactory.get();
    object._downloadManager = _downloadManager.get();
    object._distributionService = _distributionService.get();
    object._notificationHelper = _notificationHelper.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._trackerService = _trackerService.get();
    object._executor = _executor.get();
    object._networkUtils = _networkUtils.get();
    object._alertUtils = _alertUtils.get();
    object._fileUtils = _fileUtils.get();
    object._settingsService = _settingsService.get();
    object._streamFactory = _streamFactory.get();
    object._folioXmlReader = _folioXmlReader.get();
    object._storageUtils = _storageUtils.get();
    object._loggingService = _loggingService.get();
    object._preferencesService = _preferencesService.get();
    object._folioPreviewProvider = _folioPreviewProvider.get();
    supertype.injectMembers(object);
  }
}
