/*
 * Tracks an update to a section that is already installed. Parts whose installed copy is replaced
 * or removed are kept as orphans, and their replacements and never-installed parts are kept as new
 * parts; getSectionBackupInfo exposes both lists. When the operation is already ACTIVE,
 * createQueuesAndProgress sorts the section's parts into these lists, queues the new parts and
 * rebuilds progress. preDownloadSection then persists and records the section's installed version.
 * Both lists are saved into one serialized string column and read back lazily, once, so every
 * access goes through _getOrphanedParts or _getNewParts.
 */
package com.aldero.toolkit.library.operation;

import android.util.Base64;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.model.Article;
import com.aldero.toolkit.model.Folio;
import com.aldero.toolkit.model.FolioFactory;
import com.aldero.toolkit.model.FolioPart;
import com.aldero.toolkit.model.OtherFolioPart;
import com.aldero.toolkit.model.vo.ArticleInstallationDescriptor;
import com.aldero.toolkit.persistence.ModelObjectCache;
import com.aldero.toolkit.signal.collection.SignalingMap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * this class handles updating a section, keeping track of the replaced and the new parts
 */
@DatabaseTable
public class SectionUpdate extends BaseSectionDownload<SectionUpdate>
{
    /**
     * Created on the first getDao call through the shared persistence manager and reused after
     * that.
     */
    private static Dao<SectionUpdate, String> _dao = null;

    public static Dao<SectionUpdate, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(SectionUpdate.class);
        }
        return _dao;
    }

    /**
     * Used only in the ACTIVE branch of createQueuesAndProgress to build replacement Article and
     * OtherFolioPart objects; the inject adapter sets it.
     */
    @Inject FolioFactory _folioFactory;

    /**
     * The serialized collections of orphaned and new parts.
     */
    @DatabaseField(columnName = "serializedUpdatedParts")
    protected String _serializedUpdatedParts;

    /**
     * Make sure we only load our serialized data once.
     */
    private AtomicBoolean _haveLoadedSerializedData = new AtomicBoolean(false);

    /**
     * All existing parts that have changed or are going to be removed will go in here.
     */
    private ArrayList<FolioPart<?>> _orphanedParts = new ArrayList<FolioPart<?>>();
    /**
     * Holds the replacements made for orphaned installed parts plus parts that were never
     * installed. Like _orphanedParts, it is read only through its getter, so the persisted copy is
     * loaded first.
     */
    private ArrayList<FolioPart<?>> _newParts = new ArrayList<FolioPart<?>>();

    /**
     * A simple data structure that holds information relating to a SectionUpdate object.
     */
    public static class SectionBackupInfo {
        /**
         * These are the live lists of the SectionUpdate, not copies, so later changes to that
         * update show through here.
         */
        private ArrayList<FolioPart<?>> _orphanedParts;
        private ArrayList<FolioPart<?>> _newParts;

        SectionBackupInfo(ArrayList<FolioPart<?>> orphaned, ArrayList<FolioPart<?>> newParts) {
            _orphanedParts = orphaned;
            _newParts = newParts;
        }

        public ArrayList<FolioPart<?>> getOrphanedParts() {
            return _orphanedParts;
        }

        public ArrayList<FolioPart<?>> getNewParts() {
            return _newParts;
        }
    }

    /**
     * Package protected.
     */
    SectionUpdate() {}

    /**
     * Puts this instance into the DAO's object cache under its id before the base setup runs. An
     * instance without an id is not cached, and a cache failure is only logged.
     */
    @Override
    public void postConstruct() {
        //Preload dao cache with current instance for future access.
        if (getId() != null)
            try {
                ((ModelObjectCache) getDao().getObjectCache()).silentPut(SectionUpdate.class, getId(), this);
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a SectionUpdate to the database cache", e);
            }
        super.postConstruct();
    }

    @Override
    public void persist() throws SQLException
    {
        // Going through the getters loads any persisted lists first, so saving never replaces
        // stored parts with lists that were never read. Serialization happens only when at least
        // one list is non-empty; otherwise the column keeps its earlier value.
        if (_getOrphanedParts().size() > 0 || _getNewParts().size() > 0) {
            DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting SectionDownload w/id: %s and section: %s", getId(), getSection());
            ArrayList<ArrayList<? extends FolioPart<?>>> collections = new ArrayList<ArrayList<? extends FolioPart<?>>>(2);
            // Index 0 holds orphans and index 1 new parts, the order in which loadSerializedData
            // reads them back.
            collections.add(0, _getOrphanedParts());
            collections.add(1, _getNewParts());
            try {
                _serializedUpdatedParts = _persistenceUtils.writeObjectCollectionsForPersistence(collections);
            } catch (IOException e) {
                // A serialization failure is only logged; the row is still saved below with the
                // previous string.
                DpsLog.e(DpsLogCategory.DOWNLOAD, e, "There was a problem serializing the FolioPart collections for sectionupdate [%s]", this);
            }
        }

        super.persist();
    }

    public SectionBackupInfo getSectionBackupInfo() {
        return new SectionBackupInfo(_getOrphanedParts(), _getNewParts());
    }

    @Override
    public Dao<SectionUpdate, String> getInternalDao() throws SQLException {
        return getDao();
    }

    /**
     * When the operation is not yet ACTIVE, the base class builds the queues and progress. When it
     * is ACTIVE, every part in the section's map is classified again and progress is computed from
     * scratch.
     */
    @Override
    protected void createQueuesAndProgress()
    {
        DpsLog.d(DpsLogCategory.DOWNLOAD, "SectionUpdate.createQueuesAndProgress: getState=%s", getState().toString());

        if (getState() != OperationState.ACTIVE) {
            super.createQueuesAndProgress();
        } else {
            //already active, so rebuild the queues and re-calculate the progress

            long totalSize = 0;
            long downloaded = 0;
            long validated = 0;
            long extracted = 0;

            SignalingMap<?, FolioPart<?>> partsMap = getSection().getPartsMap();
            synchronized(_downloadQueue) {
                ArrayList<FolioPart<?>> alreadyOrphanedParts = new ArrayList<FolioPart<?>>();
                ArrayList<FolioPart<?>> alreadyAddedParts = new ArrayList<FolioPart<?>>();
                for (FolioPart<?> part : partsMap.values()) {
                    // A current server version of -1 marks a part that is no longer offered; it is
                    // orphaned and left out of totalSize.
                    if (part.getCurrentServerVersion() == -1) {
                        alreadyOrphanedParts.add(part);
                        continue;
                    }

                    totalSize += part.getDownloadSize();
                    // Installed parts without an update count as fully downloaded, validated and
                    // extracted. For example, parts of 10, 20 and 30 bytes where only the 30-byte
                    // one needs downloading give totalSize 60 and 30 for each counter.
                    if (part.isInstalled() && !part.canUpdate()) {
                        //we don't download this part so add in the download size immediately
                        downloaded += part.getDownloadSize();
                        validated += part.getDownloadSize();
                        extracted += part.getDownloadSize();
                        continue;
                    }

                    //the part is uninstalled or has an update
                    if (part.getInstalledVersion() > -1) {
                        //If any articles exist and are updateable, we need to replace those entries in the progress map and on disk.
                        Progress._partProgressMap.remove(part);
                        // An installed version above -1 means an older copy exists. A replacement
                        // part is built from the old part's installation descriptor and the old
                        // part is orphaned, while parts that were never installed are queued as
                        // they are.
                        FolioPart<?> newPart = null;
                        ArticleInstallationDescriptor descriptor = part.createArticleInstallationDescriptor(false);
                        if (part instanceof Article) {
                            newPart = _folioFactory.createArticle(descriptor, _getSection().getFolio());
                        } else if (part instanceof OtherFolioPart) {
                            //move the old directory aside before creating the replacement
                            backupOtherFolioPartDir(part);
                            // The old directory is moved aside first, so the old and new parts do
                            // not share the same files.
                            newPart = _folioFactory.createOtherFolioPart(descriptor, _getSection().getFolio());
                        }
                        DpsLog.d(
                                DpsLogCategory.DOWNLOAD, "FolioUpdate.createQueuesAndProgress: replace article, old=%s, new=%s", part.getLocalStorageId(), newPart.getLocalStorageId());

                        //Add this into our list of known orphans.
                        alreadyOrphanedParts.add(part);

                        //Now add the new part.
                        alreadyAddedParts.add(newPart);
                    } else {
                        alreadyAddedParts.add(part);
                    }
                }

                //orphan and persist the replaced or removed parts.
                for (FolioPart<?> part : alreadyOrphanedParts) {
                    // Each orphan is marked and persisted inside the queue lock. A failed persist
                    // is logged and the loop continues, and the part's progress entry is dropped.
                    part.orphan();
                    try {
                        part.persist();
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e);
                    }
                    Progress._partProgressMap.remove(part);
                }
                // The orphans are appended to the list the getter loaded, so earlier orphans are
                // kept.
                _getOrphanedParts().addAll(alreadyOrphanedParts);

                //associate the new parts with the section and folio and queue them for download.
                for (FolioPart<?> part : alreadyAddedParts) {
                    // Each new part is linked to the section and folio, then queued unless it is
                    // already queued or downloading, which keeps a part from being downloaded
                    // twice.
                    part.associateSection(_getSection(), true);
                    part.associateFolio(_getSection().getFolio());
                    if (!_getDownloadQueue().contains(part) && !_activeDownloads.contains(part))
                        _getDownloadQueue().add(part);
                    try {
                        part.persist();
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e);
                    }
                    Progress._partProgressMap.remove(part);
                }
                _getNewParts().addAll(alreadyAddedParts);

                //With new articles added, re-sort Folio's article collection.
                Collections.sort(_getSection().getFolio().getArticles(), new Folio.ArticleComparatorByIndex(_getSection().getFolio().isRightBinding()));
            }

            // Progress is replaced with the totals counted above rather than carried over from the
            // previous progress object.
            Progress progress = new Progress(_getSection(), totalSize);
            progress._bytesDownloaded = downloaded;
            progress._bytesValidated = validated;
            progress._bytesExtracted = extracted;
            updateProgress(progress);
        }
    }

    /**
     * Persists first so the two lists survive a reload, then marks the section as installed at its
     * current server version. Unlike SectionDownload, it does not rebuild the download queue;
     * createQueuesAndProgress fills it. An SQLException from persist skips the version update and
     * is only logged.
     */
    @Override
    protected void preDownloadSection() {
        try {
            persist(); //for future loads

            //set the installed version to the latest
            _getSection().setInstalledVersion(_key, _getSection().getCurrentServerVersion());
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DOWNLOAD, "SQLException in SectionDownload.preDownloadSection, err=%s", e.toString());
        }
    }

    /**
     * Every read of the list goes through this getter, so the persisted data is loaded before
     * first use.
     */
    private ArrayList<FolioPart<?>> _getOrphanedParts() {
        loadSerializedData();
        return _orphanedParts;
    }

    private ArrayList<FolioPart<?>> _getNewParts() {
        loadSerializedData();
        return _newParts;
    }

    /**
     * Reads the serialized object collections into the orphaned and new parts lists, once.
     */
    private void loadSerializedData() {
        // The AtomicBoolean is both lock and flag. getAndSet(true) lets only the first caller
        // load, and because the flag is set before reading, a failed read is never retried and
        // leaves the lists as far as they were filled.
        synchronized (_haveLoadedSerializedData) {
            if (!_haveLoadedSerializedData.getAndSet(true)) {
                try {
                    synchronized (_orphanedParts) {
                        synchronized (_newParts) {
                            // The stored string is read only if both lists are still empty; if
                            // either already has entries, the stored data is skipped rather than
                            // merged.
                            if (_serializedUpdatedParts != null && _serializedUpdatedParts.length() > 0 && _orphanedParts.size() == 0 && _newParts.size() == 0) {
                                byte data[] = Base64.decode(_serializedUpdatedParts, Base64.DEFAULT);
                                ObjectInputStream objectStream = new ObjectInputStream(new ByteArrayInputStream(data));

                                //Get the orphaned parts.
                                Queryable<FolioPart<?>> queriable = new Queryable<FolioPart<?>>() {
                                    // Each persisted entry is turned back into a part by looking
                                    // up its id.
                                    @Override
                                    public FolioPart<?> queryForId(String id) throws SQLException {
                                        return (FolioPart<?>) FolioPart.queryForId(id);
                                    }
                                };
                                // Orphans are read first and new parts second from the same
                                // stream, matching the order persist writes them.
                                _persistenceUtils.readPersistedObjectCollection(objectStream, _orphanedParts, queriable);

                                //Now get the newly added parts.
                                _persistenceUtils.readPersistedObjectCollection(objectStream, _newParts, queriable);

                                objectStream.close();
                            }
                        }
                    }
                } catch (SQLException e) {
                    DpsLog.w(DpsLogCategory.DATABASE, e, "Unable to read persisted data for sectionupdate [%s]", this);
                } catch (IOException e) {
                    DpsLog.w(DpsLogCategory.DOWNLOAD, e, "Unable to read persisted data for sectionupdate [%s]", this);
                }
            }
        }
    }

    /**
     * This method is used to backup the other folio parts' dir filename name. In case it might
     * confuse old and new file name.
     */
    private void backupOtherFolioPartDir(FolioPart<?> part){
        // Only an existing directory is moved. It is renamed to its own path plus the TEMP_BACKUP
        // suffix, so /a/part becomes /a/partTEMP_BACKUP, and the part's root is pointed at the new
        // path. If the rename fails, the root stays unchanged and only a warning is logged.
        if(part instanceof  OtherFolioPart){
            File oldFile = part.getRoot();
            if(oldFile != null){
                try {
                    if(oldFile.isDirectory()){
                        File tmpNewFile = new File(oldFile.getAbsolutePath() + "TEMP_BACKUP");
                        DpsLog.d(DpsLogCategory.DOWNLOAD, "create new directory for non artilce. old filename=%s, new filename=%s", part.getRoot().getAbsolutePath(), tmpNewFile.getAbsolutePath());
                        if(oldFile.renameTo(tmpNewFile)){
                            ((OtherFolioPart)part).setRoot(_key, tmpNewFile);
                        }else{
                            DpsLog.w(DpsLogCategory.DOWNLOAD, "rename part to new file[%s] failed", tmpNewFile.getAbsolutePath());
                        }
                    }

                } catch (SecurityException e) {
                    DpsLog.w(DpsLogCategory.DOWNLOAD, "rename file [%s] to new file failed because of SecurityException", oldFile.getAbsolutePath());
                } catch (NullPointerException e) {
                    DpsLog.w(DpsLogCategory.DOWNLOAD, "rename file [%s] to new file failed because of NullPointerException", oldFile.getAbsolutePath());
                }
            }
        }

    }

}
