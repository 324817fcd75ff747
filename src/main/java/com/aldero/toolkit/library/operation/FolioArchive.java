/*
 * Persistable operation that archives one Folio. When it runs, it saves itself to the database,
 * tells the download and playback managers about the archive, and resets the folio. When the
 * settings check passes and the user is not authenticated, it also removes the folio from the
 * library and deletes it from storage. After database loading, the folio field holds only its
 * foreign id until _getFolio queries the full row. Once unpersist has run, persist does nothing.
 * triggerCompletion deletes the row unless the operation failed non-terminally.
 */
package com.aldero.toolkit.library.operation;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.aldero.toolkit.auth.AuthenticationProvider;
import com.aldero.toolkit.configuration.SettingsService;
import com.aldero.toolkit.content.MediaPlaybackManager;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.library.model.LibraryModel;
import com.aldero.toolkit.library.operation.exceptions.OperationException;
import com.aldero.toolkit.model.Folio;
import com.aldero.toolkit.persistence.Persistable;
import com.aldero.toolkit.persistence.PersistenceManager;
import com.aldero.toolkit.utils.FileUtils;
import com.aldero.toolkit.utils.concurrent.BackgroundExecutor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

@DatabaseTable
public class FolioArchive extends Operation<Void> implements Persistable {

  @DatabaseField(foreign = true, columnName = "folioId")
  private Folio _folio;

  @Inject
  AuthenticationProvider _authenticationProvider;
  @Inject
  DownloadManager _downloadManager;
  @Inject
  BackgroundExecutor _executor;
  @Inject
  FileUtils _fileUtils;
  @Inject
  LibraryModel _libraryModel;
  @Inject
  MediaPlaybackManager _mediaPlaybackManager;
  @Inject
  SettingsService _settingsService;
  /**
   * Set by setFolio, and also claimed and locked on by _getFolio, so the folio is queried from its
   * table at most once.
   */
  private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);
  @Inject
  static PersistenceManager _persistenceManager;
  private final Object _persistenceLock = new Object();
  /**
   * Set once by unpersist and never cleared, so a deleted archive is not written again by a later
   * persist.
   */
  private final AtomicBoolean _unpersisted = new AtomicBoolean(false);


  /**
   * Shared by every FolioArchive and created lazily by getDao.
   */
  private static Dao<FolioArchive, String> _dao = null;

  public static Dao<FolioArchive, String> getDao() throws SQLException {
    // Requires the static _persistenceManager to have been injected first.
    if (_dao == null) {
      _dao = _persistenceManager.createDao(FolioArchive.class);
    }

    return _dao;
  }


  protected FolioArchive() {
    super(true);
  }

  @Override
  public void postConstruct() {
    super.postConstruct();

    // An archive restored in the PAUSED state is resumed right after the base setup finishes.
    if (getState().equals(OperationState.PAUSED)) {
      resume();
    }
  }

  public void setFolio(Folio folio) {
    this._folio = folio;
    _haveLoadedFolio.set(true);
    setOwner(folio);
  }


  public void persist() throws SQLException {
    if (!_unpersisted.get()) {
      DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting FolioArchive w/id: %s and folio: %s",
          getId(), _getFolio());
      synchronized (_persistenceLock) {
        getDao().createOrUpdate(this);
      }
    }
  }

  public void unpersist() throws SQLException {
    if (!_unpersisted.getAndSet(true)) {
      synchronized (_persistenceLock) {
        getDao().delete(this);
      }
    }
  }

  protected Folio _getFolio() {
    synchronized (_haveLoadedFolio) {
      // If the query throws, the flag still stays true, so the id-only folio is returned from then
      // on without a retry.
      if (!_haveLoadedFolio.getAndSet(true)) {
        try {
          // Only the foreign id is populated after ORM loading, so the full row is fetched by that
          // id. setFolio then marks it loaded and sets the owner.
          setFolio(Folio.getDao().queryForId(_folio.getLocalStorageId()));
        } catch (SQLException e) {
          DpsLog.e(DpsLogCategory.DOWNLOAD,
              "Database exception when getting folio, folioId = %s", _folio.getLocalStorageId());
        }
      }
    }

    return _folio;
  }

  @Override
  protected void doWork() throws Throwable {
    // The archive row is written before the managers are told, so it exists in the database while
    // the rest of the work runs.
    persist();
    _downloadManager.informOfArchive(_folio);
    _mediaPlaybackManager.informOfArchive(_folio);
    _folio.reset(_key);
    if (_settingsService.isAdobeContentViewer()) {
      if (!_authenticationProvider.isAuthenticated()) {
        List<Folio> folios = new ArrayList<Folio>();
        folios.add(_folio);
        // Removal takes a list, so the single folio is wrapped in one.
        _libraryModel.removeFolios(_key, folios);

        _folio.unpersist();
        _libraryModel.persist();
      }
    }
  }

  @Override
  protected void triggerCompletion(boolean success) throws OperationException {
    super.triggerCompletion(success);
    // Example: success false, state FAILED and isFailureTerminal false keeps the row. Success, any
    // other state, or a terminal failure removes it.
    if (success || getState() != OperationState.FAILED || isFailureTerminal()) {
      try {
        unpersist();
      } catch (SQLException e) {
        DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the Database", this);
      }
    }
  }

}
