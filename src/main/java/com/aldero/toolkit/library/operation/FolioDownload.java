/*
 * Downloads a Folio section by section on top of BaseFolioDownload, adding article prioritization,
 * viewability marking and analytics tracking. Articles prioritized before the download starts wait
 * in a pending queue. preDownloadExtra sets _preDownloadComplete and flushes that queue into the
 * first active section's SectionDownload. watchOperation attaches the shared priority-done handler
 * to each watched SectionDownload. That handler marks the folio viewable and persists it on the
 * background executor. Rows use a lazily created static DAO, and postConstruct registers instances
 * that have an id in that DAO's object cache.
 */
package com.aldero.toolkit.library.operation;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;
import com.aldero.toolkit.ViewerException;
import com.aldero.toolkit.ViewerExceptionCode;
import com.aldero.toolkit.analytics.AnalyticsFolioDownloadErrorType;
import com.aldero.toolkit.analytics.AnalyticsFolioDownloadPathingState;
import com.aldero.toolkit.analytics.PurchaseType;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.library.operation.exceptions.FolioDownloadException;
import com.aldero.toolkit.library.operation.exceptions.ManifestRetrievalFailedException;
import com.aldero.toolkit.library.operation.exceptions.MetadataRetrievalFailedException;
import com.aldero.toolkit.library.operation.exceptions.SectionDownloadException;
import com.aldero.toolkit.model.Article;
import com.aldero.toolkit.model.Folio;
import com.aldero.toolkit.model.Section;
import com.aldero.toolkit.persistence.ModelObjectCache;
import com.aldero.toolkit.signal.Signal;

import java.sql.SQLException;
import java.util.ArrayDeque;

@DatabaseTable
public class FolioDownload extends BaseFolioDownload<FolioDownload> {
  /**
   * Shared by all instances and built on the first getDao call.
   */
  private static Dao<FolioDownload, String> _dao = null;
  /**
   * Last article handed to a SectionDownload, so a repeated request for the same article returns
   * true at once.
   */
  private Article _lastPrioritized = null;
  /**
   * Articles waiting for preDownloadExtra, kept in request order without duplicates. The queue
   * object is also the lock for the flush.
   */
  private ArrayDeque<Article> _pendingPrioritizedArticleQueue =
      new ArrayDeque<Article>();

  private Signal.Handler<Void> _priorityDownloadDoneSignalHandler = new Signal.Handler<Void>() {
    @Override public void onDispatch(Void aVoid) {
      // Only a dispatch that finds the folio not yet viewable does work; later dispatches find it
      // viewable and return.
      if (!_getFolio().isViewable()) {
        _getFolio().setViewable(FolioDownload.this._key, true);

        // Captured in a final local so the background task persists this exact folio object.
        final Folio folioToPersist = FolioDownload.this._getFolio();
        Runnable persistTask = new Runnable() {
          @Override public void run() {
            try {
              folioToPersist.persist();
            } catch (SQLException e) {
              DpsLog.e(DpsLogCategory.DATABASE, e,
                  "Error when trying to persist folio [%s] to database",
                  folioToPersist);
            }
          }};

        // Persisting runs on the executor instead of the dispatching thread; a SQLException there
        // is only logged.
        _executor.execute(persistTask);
      }
    }
  };

  public static Dao<FolioDownload, String> getDao() throws SQLException {
    if (_dao == null) {
      _dao = _persistenceManager.createDao(FolioDownload.class);
    }

    return _dao;
  }

  @SuppressWarnings("unchecked")
  @Override
  public void postConstruct() {
    // Only an instance with an id is registered in the DAO's object cache, and registration
    // happens before the base setup runs. The cast requires that cache to be a ModelObjectCache.
    if (getId() != null) {
      try {
        ModelObjectCache cache = (ModelObjectCache)(getDao().getObjectCache());
        cache.silentPut(FolioDownload.class, getId(), this);
      } catch (SQLException e) {
        DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a FolioDownload to the database cache", e);
      }
    }

    super.postConstruct();
  }

  /**
   * Prioritize the download of the given article. If the article belongs to a downloading section,
   * the associated section download will be notified immediately. If the section is not being
   * downloaded, the article is reserved in a pending queue. If a call is later made to
   * "preDownloadExtra()", it means this folio is being selected for download, and the pending
   * articles will be prioritized.
   *
   * @return true if the prioritizing succeeded or has been reserved for later prioritization, false otherwise.
   */

  public boolean prioritizeArticle(Article article) {
    // Check the most recently prioritized article first.
    if (article == _lastPrioritized) {
      return true;
    }

    // A folio that is not viewable rejects the request without queuing it.
    if (!_getFolio().isViewable()) {
      return false;
    }

    // Prioritize right away if the folio downloading has started.
    if (_preDownloadComplete) {
      // Immediate prioritization needs the article's section to be active and its current
      // operation to be an active SectionDownload. Every other case falls through to queuing.
      Section section = article.getSection();
      if (_getActiveSections().contains(section)) {
        Operation currentOperation = section.getCurrentStateChangingOperation();
        if ((currentOperation instanceof SectionDownload) &&
            (currentOperation.isActive())) {

          _lastPrioritized = article;
          ((SectionDownload)currentOperation).reprioritizeArticle(article);
          return true;
        }
      }
    }

    // Queue the prioritization for later if it cannot be done right away.
    _pendingPrioritizedArticleQueue.remove(article);
    // Removing before adding moves a repeated article to the tail. Example: queue [A, B] plus A
    // becomes [B, A].
    _pendingPrioritizedArticleQueue.add(article);

    // Also returned when the download has started but the section is not ready. Such an article
    // stays queued until preDownloadExtra next runs.
    return true;
  }

  @Override
  public Dao<FolioDownload, String> getInternalDao() throws SQLException {
    return getDao();
  }

  @Override
  protected void preDownloadExtra() {
    updateProgressState(FolioDownloadProgress.State.DOWNLOADING);

    // Set before the flush so later prioritizeArticle calls try the immediate path.
    _preDownloadComplete = true;

    // Prioritize the pending articles in the first downloading section.
    if (_getActiveSections().size() > 0) {
      // Takes the first element in the active-section collection's iteration order.
      Section section = (Section) _getActiveSections().toArray()[0];
      Operation currentOperation = section.getCurrentStateChangingOperation();
      // A null operation passes the cast; prioritizePendingArticles then skips reprioritizing but
      // still clears the queue.
      prioritizePendingArticles((SectionDownload)currentOperation);
    }
  }

  @Override
  protected boolean shouldDownloadSection(Section section) {
    // Already-installed sections are skipped.
    return !section.isInstalled();
  }

  @Override
  protected void downloadSection(Section section) {
    Operation op = _operationFactory.createSectionDownload(section);
    // Watching happens before start, so the priority handler is attached before the operation
    // runs.
    watchOperation(section);
    try {
      op.start(_executor);
    } catch (Operation.DoubleStartException e) {
      // A second start of the same operation is only logged.
      DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
    }
  }

  /**
   * Track sub-operation progress.
   *
   * @param section the section to track/watch.
   */
  @Override
  protected void watchOperation(Section section) {
    super.watchOperation(section);
    Operation currentOperation = section.getCurrentStateChangingOperation();

    // Only SectionDownload operations expose the priority-done signal; other operations get only
    // the base tracking.
    if (currentOperation instanceof SectionDownload) {
      ((SectionDownload)currentOperation).
          getPriorityDownloadDoneSignal().addOnce(_priorityDownloadDoneSignalHandler);
    }
  }

  @Override
  protected void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> subOperation) {
  }

  /**
   * Prioritize the pending articles.
   */
  private void prioritizePendingArticles(SectionDownload currentOperation) {
    // Locking the queue guards the iterate-then-clear sequence as one step.
    synchronized (_pendingPrioritizedArticleQueue) {
      if (!_pendingPrioritizedArticleQueue.isEmpty() &&
          (currentOperation != null)) {
        for (Article article : _pendingPrioritizedArticleQueue) {
          currentOperation.reprioritizeArticle(article);
        }

        // Example: queue [A, B, C] reprioritizes A, B, then C, and records C as the last
        // prioritized article.
        _lastPrioritized = _pendingPrioritizedArticleQueue.getLast();
      }

      // Cleared even when the operation is null, so queued requests are dropped in that case.
      _pendingPrioritizedArticleQueue.clear();
    }
  }

  @Override
  protected void trackStartResume() {
    Folio folio = _getFolio();
    // No active sections and zero bytes downloaded means a first start. The entitlement type is
    // computed and stored on the folio before the start is reported; otherwise a resume is
    // reported.
    if (_getActiveSections().isEmpty() &&
        _progress.getBytesDownloaded() == 0L){
      PurchaseType type = PurchaseType.calculateDownloadEntitlementType(folio);
      folio.setDownloadEntitlementType(_key, type.getViewerPurchaseTypeNotation());

      _trackerService.trackFolioDownloadStarted(folio.getId(), folio.getIssueId(), type, folio.getSubscriberId(), folio.getSubscriberType());
    } else {
      _trackerService.trackFolioDownloadResume(folio.getId());
    }
  }

  @Override
  protected void trackComplete() {
    Folio folio = _getFolio();
    // Reads back the entitlement type stored on the folio at start.
    _trackerService.trackFolioDownloadCompleted(folio.getId(), folio.getIssueId(), PurchaseType.getPurchaseType(folio.getDownloadEntitlementType()), folio.getSubscriberId(), folio.getSubscriberType());
  }

  @Override
  protected void trackFailure(Throwable e) {
    if (e instanceof MetadataRetrievalFailedException ||
        e instanceof ManifestRetrievalFailedException) {
      // The cast requires both exception types to be ViewerExceptions.
      ViewerException ve = (ViewerException)e;
      ViewerExceptionCode ec = ve.getErrorCode();
      // Network unavailability maps to network error, server or parse errors map to fulfillment
      // error, and any other code maps to viewer error.
      if (ec == ViewerExceptionCode.NETWORK_UNAVAILABLE) {
        _trackerService.trackFolioDownloadFailed(_getFolio(), AnalyticsFolioDownloadErrorType.NETWORK_ERROR);
      } else if ((ec == ViewerExceptionCode.INTERNAL_SERVER_ERROR) ||
                 (ec == ViewerExceptionCode.PARSE_ERROR)){
        _trackerService.trackFolioDownloadFailed(_getFolio(),AnalyticsFolioDownloadErrorType.FULFILLMENT_ERROR);
      } else {
        _trackerService.trackFolioDownloadFailed(_getFolio(),AnalyticsFolioDownloadErrorType.VIEWER_ERROR);
      }
    } else {
      _trackerService.trackFolioDownloadFailed(_getFolio(), AnalyticsFolioDownloadErrorType.VIEWER_ERROR);
    }
  }

  @Override
  protected void trackCancel() {
    // There are some folio downloads that fail or are cancelled before sections are attempted to be downloaded.
    // Don't bother tracking these, otherwise we get lots of zero-second folio downloads w/o the attempt.
    if (!_getActiveSections().isEmpty() || _progress.getBytesDownloaded() > 0L) {
      _trackerService.trackFolioDownloadCancelled(_getFolio());
    }
  }

  @Override
  protected void trackRecoverableError(Throwable error) {
    // Stays null for other throwables, which firstNonNull then logs as viewer error.
    AnalyticsFolioDownloadErrorType errorType = null;

    if (error instanceof SectionDownloadException) {
      SectionDownloadException sde = (SectionDownloadException)(error);
      switch (sde.getErrorCode()) {
      case NETWORK_UNAVAILABLE:
        errorType = AnalyticsFolioDownloadErrorType.NETWORK_ERROR;
        break;
      case UNKNOWN_ERROR:
        errorType = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
        break;
      case FULFILLMENT_ERROR:
        errorType = AnalyticsFolioDownloadErrorType.FULFILLMENT_ERROR;
        break;
      case SD_FILESYSTEM_ERROR:
      case NO_FREE_DISK_SPACE:
        errorType = AnalyticsFolioDownloadErrorType.DISK_ERROR;
        break;
      default:
        errorType = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
        break;
      }

    } else if (error instanceof FolioDownloadException) {
      FolioDownloadException fde = (FolioDownloadException)(error);
      // Example: DOWNLOAD_COMPLETE_NOT_ACCEPTED logs as viewer error, while any other
      // folio-download code returns without logging.
      if (fde.getErrorCode() != ViewerExceptionCode.DOWNLOAD_COMPLETE_NOT_ACCEPTED) {
        // log nothing for these cases
        return;
      }
      errorType = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
    }

    AnalyticsFolioDownloadErrorType errorTypeToLog =
        MoreObjects.firstNonNull(errorType, AnalyticsFolioDownloadErrorType.VIEWER_ERROR);

    _trackerService.trackFolioDownloadRecoverableError(getFolio(), errorTypeToLog);
  }

  @Override
  protected void trackPaused() {
    // The two pause trackers differ only in pathing state: paused by the user here, paused by
    // another download below.
    _trackerService.trackFolioDownloadPause(_getFolio(), AnalyticsFolioDownloadPathingState.PAUSED_BY_USER);
  }

  @Override
  protected void trackPausedByAnotherDownload() {
    _trackerService.trackFolioDownloadPause(_getFolio(), AnalyticsFolioDownloadPathingState.PAUSED_BY_DOWNLOAD);
  }
}
