/*
 * Turns a folio update into a persisted, resumable download operation. shouldDownloadSection
 * compares each section and its parts with the server versions. downloadSection starts and watches
 * a section update for each section that differs. onSectionDownloadDone merges the parts each
 * completed section update left behind into one map, keyed by section local storage id. Every read
 * or write of that map synchronizes on the map itself. persist and the lazy loader move the map to
 * and from a text column, and postDownload runs the base completion before deleting those parts.
 * The track methods turn lifecycle events and errors into analytics calls.
 */
package com.aldero.toolkit.library.operation;

import android.util.Base64;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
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
import com.aldero.toolkit.model.Folio;
import com.aldero.toolkit.model.FolioPart;
import com.aldero.toolkit.model.Section;
import com.aldero.toolkit.persistence.ModelObjectCache;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Updates an installed folio to the version on the server. Each section that changed goes through
 * a SectionUpdate, which replaces the changed parts by new ones and downloads them. The parts
 * that were replaced or removed stay on disk, so the old content keeps working, until the whole
 * update is done; then their files and rows are deleted. They are kept per section in
 * _serializedOrphanedParts, so an update resumed after a restart still cleans them up.
 */
@DatabaseTable
public class FolioUpdate extends BaseFolioDownload<FolioUpdate>
{
    /**
     * Created on the first getDao call and reused by every instance afterwards.
     */
    private static Dao<FolioUpdate, String> _dao = null;

    public static Dao<FolioUpdate, String> getDao() throws SQLException
    {
        if (_dao == null)
        {
            _dao = _persistenceManager.createDao(FolioUpdate.class);
        }
        return _dao;
    }

    /**
     * Base64 text of the orphaned parts per section local storage id, written by persist() and
     * read lazily by _getOrphanedParts().
     */
    @DatabaseField(columnName = "serializedOrphanedParts")
    protected String _serializedOrphanedParts;

    /**
     * Live map from section local storage id to the orphaned parts of that section. Obtain it only
     * through _getOrphanedParts, so the persisted text is decoded into it before any use.
     */
    private final Map<String, ArrayList<FolioPart<?>>> _orphanedParts = new HashMap<String, ArrayList<FolioPart<?>>>();
    /**
     * Flips to true on the first _getOrphanedParts call, so the column text is decoded at most
     * once per instance, even when decoding fails.
     */
    private final AtomicBoolean _haveLoadedOrphanedParts = new AtomicBoolean(false);

    /**
     * Package protected.
     */
    FolioUpdate() {}

    @Override
    public void postConstruct()
    {
        // Only an instance that already has an id is registered under that id in the DAO's object
        // cache. The cast requires that cache to be a ModelObjectCache.
        if (getId() != null)
        {
            try
            {
                ((ModelObjectCache) getDao().getObjectCache()).silentPut(FolioUpdate.class, getId(), this);
            }
            catch (SQLException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a FolioUpdate to the database cache", e);
            }
        }

        super.postConstruct();
    }

    @Override
    public Dao<FolioUpdate, String> getInternalDao() throws SQLException
    {
        return getDao();
    }

    /**
     * Encodes the orphan map into the column before the base class writes the row, so the stored
     * text matches the map at that moment.
     */
    @Override
    public void persist() throws SQLException
    {
        // Loading through _getOrphanedParts first decodes any earlier column text, so persisting
        // can't replace it with a map that was never read.
        Map<String, ArrayList<FolioPart<?>>> orphanedParts = _getOrphanedParts();
        synchronized (orphanedParts)
        {
            if (!orphanedParts.isEmpty())
            {
                try
                {
                    _serializedOrphanedParts = _persistenceUtils.writeObjectMapForPersistence(orphanedParts);
                }
                catch (IOException e)
                {
                    // On a serialization failure the column keeps its previous text and the row is
                    // still written by super.persist.
                    DpsLog.e(DpsLogCategory.DOWNLOAD, e, "There was a problem serializing the orphaned parts for folioupdate [%s]", this);
                }
            }
            else
            {
                // An empty map clears the column, so once removeOrphanedParts has run the row
                // holds no stale orphan list.
                _serializedOrphanedParts = null;
            }
        }

        super.persist();
    }

    /**
     * A section needs the update when it isn't installed at the server's version, or when any of
     * its parts is missing, outdated or gone from the server.
     */
    @Override
    protected boolean shouldDownloadSection(Section section)
    {
        // Example: a section installed at version 3 while the server has version 4 returns true
        // without looking at its parts.
        if (!section.isInstalled() || section.getInstalledVersion() != section.getCurrentServerVersion())
        {
            return true;
        }
        for (FolioPart<?> part : section.getPartsMap().values())
        {
            // A part whose server version is -1 always triggers the update, whatever its installed
            // version.
            if (!part.isInstalled() || part.getCurrentServerVersion() == -1
                    || part.getInstalledVersion() != part.getCurrentServerVersion())
            {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void downloadSection(Section section)
    {
        // The factory's section update is what later reports back through onSectionDownloadDone.
        Operation op = _operationFactory.createSectionUpdate(section);
        // Watched before it starts, so no progress or done signal is missed.
        watchOperation(section);
        try
        {
            op.start(_executor);
        }
        catch (Operation.DoubleStartException e)
        {
            // A second start of the same operation is only logged. The section stays watched.
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
        }
    }

    /**
     * Keeps the parts that a finished section update replaced or removed, for deletion once the
     * whole folio is updated.
     */
    @Override
    protected void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> data)
    {
        // Failed or cancelled section operations, and any that are not SectionUpdates, contribute
        // nothing, so their parts are never marked for deletion.
        if (!(data instanceof SectionUpdate) || data.getState() != OperationState.COMPLETED)
        {
            return;
        }

        SectionUpdate sectionUpdate = (SectionUpdate) data;
        ArrayList<FolioPart<?>> orphaned = sectionUpdate.getSectionBackupInfo().getOrphanedParts();
        Section section = sectionUpdate.getSection();
        if (section == null || orphaned.isEmpty())
        {
            return;
        }

        Map<String, ArrayList<FolioPart<?>>> orphanedParts = _getOrphanedParts();
        synchronized (orphanedParts)
        {
            // Merges into the section's existing list and skips parts already present, so a
            // section reported done twice doesn't list a part twice. The check relies on FolioPart
            // equality.
            ArrayList<FolioPart<?>> parts = orphanedParts.get(section.getLocalStorageId());
            if (parts == null)
            {
                parts = new ArrayList<FolioPart<?>>();
                orphanedParts.put(section.getLocalStorageId(), parts);
            }
            for (FolioPart<?> part : orphaned)
            {
                if (!parts.contains(part))
                {
                    parts.add(part);
                }
            }
        }

        // Saves the grown map when persistIfStarted writes the row, so a restart before
        // postDownload still knows these parts.
        persistIfStarted();
    }

    @Override
    protected void postDownload() throws FolioDownloadException
    {
        // The base completion runs first. If it throws, removeOrphanedParts is skipped and the
        // orphans stay recorded.
        super.postDownload();
        removeOrphanedParts();
    }

    /**
     * Deletes the files and rows of the parts the update replaced or removed.
     */
    private void removeOrphanedParts()
    {
        // The lists are copied out and the map is cleared under its lock. The disk and database
        // work then runs outside the lock, so persist and onSectionDownloadDone are not held up by
        // it.
        Map<String, ArrayList<FolioPart<?>>> orphanedParts = _getOrphanedParts();
        ArrayList<FolioPart<?>> parts = new ArrayList<FolioPart<?>>();
        synchronized (orphanedParts)
        {
            for (ArrayList<FolioPart<?>> sectionParts : orphanedParts.values())
            {
                parts.addAll(sectionParts);
            }
            // Clearing here gives each recorded part one deletion attempt. A part whose files or
            // row can't be deleted is only logged.
            orphanedParts.clear();
        }

        for (FolioPart<?> part : parts)
        {
            // A part still in a section (e.g. an orphan that came back) is kept.
            if (part.getSection() != null)
            {
                continue;
            }

            // A null or already missing root skips the file step, but the row is still removed
            // below.
            File root = part.getRoot();
            if (root != null && root.exists() && !_fileUtils.recursiveDelete(root, null))
            {
                DpsLog.w(DpsLogCategory.DOWNLOAD, "Unable to delete the files of the replaced part %s", part);
            }
            try
            {
                part.unpersist();
            }
            catch (SQLException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to delete the replaced part %s", part);
            }
        }

        // Persists the now empty map, which sets the column to null.
        persistIfStarted();
    }

    /**
     * Returns the live map, not a copy, so callers must synchronize on it.
     */
    private Map<String, ArrayList<FolioPart<?>>> _getOrphanedParts()
    {
        synchronized (_haveLoadedOrphanedParts)
        {
            // Decoded once; a failure is logged and leaves the map empty.
            if (!_haveLoadedOrphanedParts.getAndSet(true))
            {
                if (_serializedOrphanedParts != null && _serializedOrphanedParts.length() > 0)
                {
                    try
                    {
                        byte[] data = Base64.decode(_serializedOrphanedParts, Base64.DEFAULT);
                        ObjectInputStream stream = new ObjectInputStream(new ByteArrayInputStream(data));
                        // Lets readPersistedObjectMap turn each stored part id back into a
                        // FolioPart through FolioPart.queryForId.
                        Queryable<FolioPart<?>> queryable = new Queryable<FolioPart<?>>()
                        {
                            @Override
                            public FolioPart<?> queryForId(String id) throws SQLException
                            {
                                return FolioPart.queryForId(id);
                            }
                        };
                        synchronized (_orphanedParts)
                        {
                            _persistenceUtils.readPersistedObjectMap(stream, _orphanedParts, queryable);
                        }
                        stream.close();
                    }
                    catch (IOException e)
                    {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to read persisted data for [%s]", this);
                    }
                    catch (SQLException e)
                    {
                        DpsLog.w(DpsLogCategory.DATABASE, e, "Unable to read persisted data for [%s]", this);
                    }
                }
            }
        }
        return _orphanedParts;
    }

    @Override
    protected void trackStartResume()
    {
        Folio folio = _getFolio();
        // No active section and zero bytes downloaded count as a fresh start. Example: an update
        // resumed after 2 MB is reported as a resume instead.
        if (_getActiveSections().isEmpty() && _progress.getBytesDownloaded() == 0L)
        {
            _trackerService.trackFolioDownloadStarted(folio.getId(), folio.getIssueId(),
                    PurchaseType.getPurchaseType(folio.getDownloadEntitlementType()), folio.getSubscriberId(), folio.getSubscriberType());
        }
        else
        {
            _trackerService.trackFolioDownloadResume(folio.getId());
        }
    }

    @Override
    protected void trackComplete()
    {
        Folio folio = _getFolio();
        _trackerService.trackFolioDownloadCompleted(folio.getId(), folio.getIssueId(),
                PurchaseType.getPurchaseType(folio.getDownloadEntitlementType()), folio.getSubscriberId(), folio.getSubscriberType());
    }

    @Override
    protected void trackFailure(Throwable e)
    {
        // Starts at VIEWER_ERROR. Only metadata or manifest failures are refined by their code:
        // NETWORK_UNAVAILABLE becomes NETWORK_ERROR, INTERNAL_SERVER_ERROR or PARSE_ERROR becomes
        // FULFILLMENT_ERROR, and any other code stays VIEWER_ERROR.
        AnalyticsFolioDownloadErrorType errorType = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
        if (e instanceof MetadataRetrievalFailedException || e instanceof ManifestRetrievalFailedException)
        {
            // The cast requires both of these exception types to be ViewerExceptions.
            ViewerExceptionCode ec = ((ViewerException) e).getErrorCode();
            if (ec == ViewerExceptionCode.NETWORK_UNAVAILABLE)
            {
                errorType = AnalyticsFolioDownloadErrorType.NETWORK_ERROR;
            }
            else if (ec == ViewerExceptionCode.INTERNAL_SERVER_ERROR || ec == ViewerExceptionCode.PARSE_ERROR)
            {
                errorType = AnalyticsFolioDownloadErrorType.FULFILLMENT_ERROR;
            }
        }
        _trackerService.trackFolioDownloadFailed(_getFolio(), errorType);
    }

    @Override
    protected void trackCancel()
    {
        // Updates cancelled before any section started are not worth tracking.
        if (!_getActiveSections().isEmpty() || _progress.getBytesDownloaded() > 0L)
        {
            _trackerService.trackFolioDownloadCancelled(_getFolio());
        }
    }

    @Override
    protected void trackRecoverableError(Throwable error)
    {
        // Section errors are mapped by their code. A FolioDownloadException is tracked only with
        // DOWNLOAD_COMPLETE_NOT_ACCEPTED, as VIEWER_ERROR. Any other error falls through to
        // VIEWER_ERROR by way of firstNonNull.
        AnalyticsFolioDownloadErrorType errorType = null;
        if (error instanceof SectionDownloadException)
        {
            switch (((SectionDownloadException) error).getErrorCode())
            {
            case NETWORK_UNAVAILABLE:
                errorType = AnalyticsFolioDownloadErrorType.NETWORK_ERROR;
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
        }
        else if (error instanceof FolioDownloadException
                && ((FolioDownloadException) error).getErrorCode() != ViewerExceptionCode.DOWNLOAD_COMPLETE_NOT_ACCEPTED)
        {
            // Other folio-level errors are not reported as recoverable.
            return;
        }

        _trackerService.trackFolioDownloadRecoverableError(_getFolio(),
                MoreObjects.firstNonNull(errorType, AnalyticsFolioDownloadErrorType.VIEWER_ERROR));
    }

    @Override
    protected void trackPaused()
    {
        // A pause through this path counts as user-initiated. A pause forced by another download
        // goes through trackPausedByAnotherDownload.
        _trackerService.trackFolioDownloadPause(_getFolio(), AnalyticsFolioDownloadPathingState.PAUSED_BY_USER);
    }

    @Override
    protected void trackPausedByAnotherDownload()
    {
        _trackerService.trackFolioDownloadPause(_getFolio(), AnalyticsFolioDownloadPathingState.PAUSED_BY_DOWNLOAD);
    }
}
