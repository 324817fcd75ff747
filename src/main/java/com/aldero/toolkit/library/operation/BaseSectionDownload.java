package com.aldero.toolkit.library.operation;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.library.operation.exceptions.SectionDownloadException;
import com.aldero.toolkit.model.Article;
import com.aldero.toolkit.model.FolioPart;
import com.aldero.toolkit.model.OtherFolioPart;
import com.aldero.toolkit.model.Section;
import com.aldero.toolkit.model.vo.DownloadPriority;
import com.aldero.toolkit.persistence.Persistable;
import com.aldero.toolkit.persistence.PersistenceManager;
import com.aldero.toolkit.persistence.PostConstruct;
import com.aldero.toolkit.signal.Signal;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Downloads the parts of one section, a few at a time, through PartDownload operations. Subclasses
 * supply the DAO, the work done before the parts are fetched and the building of the download
 * queue. Part failures are collected and thrown together as a SectionDownloadException once the
 * queue is empty; such a failure is recoverable, so the owning folio download can resume the
 * section later. Only the section is persisted: the queue is rebuilt from the parts' installation
 * state on every run.
 */
public abstract class BaseSectionDownload<T> extends Operation<BaseSectionDownload.Progress> implements Persistable, PostConstruct
{
    /**
     * Byte counters of a section download. All three counters are measured against the
     * (compressed) download size of the parts, so a finished part adds its download size to each.
     */
    public static class Progress implements Cloneable
    {
        /**
         * The last part progress counted in its section's progress, per part. Progress signals of a
         * part add only the difference to this value; an entry is removed once the part is done or
         * no longer counted.
         */
        static final Map<FolioPart<?>, PartDownload.Progress> _partProgressMap = new ConcurrentHashMap<FolioPart<?>, PartDownload.Progress>();

        private final Section _section;
        private final long _totalBytes;
        long _bytesDownloaded = 0;
        long _bytesValidated = 0;
        long _bytesExtracted = 0;

        public Progress(Section section, long totalSize)
        {
            _section = section;
            _totalBytes = totalSize;
        }

        public Section getSection()
        {
            return _section;
        }

        public long getTotalBytes()
        {
            return _totalBytes;
        }

        public long getBytesDownloaded()
        {
            return _bytesDownloaded;
        }

        public long getBytesValidated()
        {
            return _bytesValidated;
        }

        public long getBytesExtracted()
        {
            return _bytesExtracted;
        }

        @Override
        public Progress clone()
        {
            try
            {
                // A shallow copy is enough: the counters are longs, and the section is shared as
                // it stands.
                return (Progress) super.clone();
            }
            catch (CloneNotSupportedException e)
            {
                throw new AssertionError(e);
            }
        }

        @Override
        public String toString()
        {
            return "[Progress " + _section + " " + _bytesDownloaded + "/" + _bytesValidated + "/" + _bytesExtracted + " of " + _totalBytes + "]";
        }
    }

    /**
     * Static, so every section download shares one instance.
     */
    @Inject
    static PersistenceManager _persistenceManager;

    @Inject
    PersistenceUtils _persistenceUtils;
    @Inject
    OperationFactory _operationFactory;

    /**
     * As an ORMLite foreign field, a loaded row holds only the section's id until _getSection()
     * fetches the rest.
     */
    @DatabaseField(columnName = "sectionId", foreign = true)
    private Section _section;

    /**
     * False after loading from the database, so that _getSection() refetches the full section row
     * the first time it is used. setSection() sets it to true.
     */
    private final AtomicBoolean _haveLoadedSection = new AtomicBoolean(false);

    /**
     * How many parts download at the same time. SectionDownload lowers it to 1 while an article is
     * prioritized.
     */
    int NUM_SIMULTANEOUS_PART_DOWNLOADS = 2;

    /**
     * The article that goes to the head of the queue, ahead of every other part.
     */
    Article _prioritizedArticle = null;

    /**
     * Order of the queue: the prioritized article, then by download priority (high first), then
     * the other folio parts before the articles, then the articles by index.
     */
    private final Comparator<FolioPart<?>> _partComparator = new Comparator<FolioPart<?>>()
    {
        @Override
        public int compare(FolioPart<?> lhs, FolioPart<?> rhs)
        {
            if (lhs == rhs)
                return 0;
            // Read once so both checks compare against the same article if the field changes
            // meanwhile.
            Article prioritized = _prioritizedArticle;
            if (lhs == prioritized)
                return -1;
            if (rhs == prioritized)
                return 1;
            // HIGH ranks 0, LOW ranks 2 and anything else ranks 1. HIGH against LOW gives 0 − 2 =
            // −2, so HIGH goes first.
            int result = rank(lhs.getDownloadPriority()) - rank(rhs.getDownloadPriority());
            if (result != 0)
                return result;
            return index(lhs) - index(rhs);
        }

        private int rank(DownloadPriority priority)
        {
            if (priority == DownloadPriority.HIGH)
                return 0;
            if (priority == DownloadPriority.LOW)
                return 2;
            return 1;
        }

        private int index(FolioPart<?> part)
        {
            // Non-article parts get −1, so they come before articles with an index of 0 or more.
            return part instanceof Article ? ((Article) part).getIndex() : -1;
        }
    };

    /**
     * 11 is only the starting capacity, and the queue grows. poll() returns the head in
     * _partComparator's order.
     */
    final Queue<FolioPart<?>> _downloadQueue = new PriorityBlockingQueue<FolioPart<?>>(11, _partComparator);

    /**
     * The parts whose PartDownload is running.
     */
    final Collection<FolioPart<?>> _activeDownloads = new HashSet<FolioPart<?>>();

    /**
     * The PartDownload started for each active part, so that a late done signal of a replaced
     * (suspended) download is told apart from the current one.
     */
    private final Map<FolioPart<?>, PartDownload> _partOperations = new ConcurrentHashMap<FolioPart<?>, PartDownload>();

    /**
     * Failures of the parts of the current run.
     */
    private final List<Throwable> _partFailures = new ArrayList<Throwable>();

    /**
     * The work loop waits on this lock; finished parts, cancel, pause and resume wake it.
     */
    private final Object _workLock = new Object();
    private final Object _persistenceLock = new Object();
    private final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    public BaseSectionDownload()
    {
        super(true);

        _isCancelable = true;
        _isPausable = true;
        _isDeterminate = true;
    }

    public Section getSection()
    {
        return _getSection();
    }

    public void setSection(Section section)
    {
        // Uses the same lock as _getSection(), so a refetch in progress cannot overwrite a section
        // set here.
        synchronized (_haveLoadedSection)
        {
            _section = section;
            _haveLoadedSection.set(true);
        }
        setOwner(section);
    }

    protected Section _getSection()
    {
        synchronized (_haveLoadedSection)
        {
            // The first access replaces the foreign-key stub loaded by ORMLite with the full
            // section row. If the query fails, the stub is kept.
            if (!_haveLoadedSection.getAndSet(true) && _section != null)
            {
                try
                {
                    // Queried by the stub's local storage id, the only field the stub carries.
                    Section section = Section.getDao().queryForId(_section.getLocalStorageId());
                    if (section != null)
                    {
                        _section = section;
                    }
                }
                catch (SQLException e)
                {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Database exception when getting section, sectionId = %s", _section.getLocalStorageId());
                }
            }
            return _section;
        }
    }

    protected Queue<FolioPart<?>> _getDownloadQueue()
    {
        return _downloadQueue;
    }

    @Override
    public Progress getProgress()
    {
        synchronized (_progressLock)
        {
            // Built lazily, so a download restored from the database reports the share of the
            // section already on disk.
            if (super.getProgress() == null && _getSection() != null)
            {
                // Built under _progressLock, so two callers cannot both compute it and set it.
                setProgress(calculateProgress());
            }
            return super.getProgress();
        }
    }

    /**
     * The progress of the section as it is on disk: installed parts that need no update count as
     * done, parts still downloading count with their last reported progress.
     */
    private Progress calculateProgress()
    {
        List<FolioPart<?>> active;
        // Lock order is _activeDownloads, then _downloadQueue, as in createQueuesAndProgress() and
        // doWork(); taking them the other way round could deadlock. Only a copy is taken here, so
        // the loops below run unlocked.
        synchronized (_activeDownloads)
        {
            active = new ArrayList<FolioPart<?>>(_activeDownloads);
        }
        long totalSize = 0;
        long done = 0;
        for (FolioPart<?> part : _getSection().getPartsMap().values())
        {
            totalSize += part.getDownloadSize();
            // Active parts are left out here and added from their last part progress below, so
            // none counts twice. Example: parts of 100, 200 and 300 bytes, the first installed and
            // the second active at 50 bytes, give 150 of 600 downloaded.
            if (part.isInstalled() && !part.canUpdate() && !active.contains(part))
            {
                done += part.getDownloadSize();
            }
        }
        Progress progress = new Progress(_getSection(), totalSize);
        progress._bytesDownloaded = done;
        progress._bytesValidated = done;
        progress._bytesExtracted = done;
        for (FolioPart<?> part : active)
        {
            PartDownload.Progress partProgress = Progress._partProgressMap.get(part);
            if (partProgress != null)
            {
                progress._bytesDownloaded += partProgress.getBytesDownloaded();
                progress._bytesValidated += partProgress.getBytesValidated();
                progress._bytesExtracted += partProgress.getBytesExtracted();
            }
        }
        return progress;
    }

    /**
     * Queues every part of the section that is not installed, or that has an update, and is not
     * downloading already, and restarts the progress from what is on disk.
     */
    protected void createQueuesAndProgress()
    {
        synchronized (_activeDownloads)
        {
            synchronized (_downloadQueue)
            {
                _downloadQueue.clear();
                for (FolioPart<?> part : _getSection().getPartsMap().values())
                {
                    // Parts already downloading are not queued again, so no part gets two
                    // downloads.
                    if ((!part.isInstalled() || part.canUpdate()) && !_activeDownloads.contains(part))
                    {
                        _downloadQueue.add(part);
                    }
                }
            }
        }

        // Replaces any progress of an earlier run with the state on disk.
        updateProgress(calculateProgress());
    }

    /**
     * Runs once the queues are built, before the first part is fetched.
     */
    protected abstract void preDownloadSection();

    /**
     * Called each time a part finished downloading.
     */
    protected void notifyOthersPartDone()
    {
    }

    @Override
    protected void doWork() throws Throwable
    {
        synchronized (_isFailureTerminalLock)
        {
            // A failed part leaves the section resumable.
            _isFailureTerminal = false;
        }
        synchronized (_partFailures)
        {
            _partFailures.clear();
        }

        Section section = _getSection();
        if (section == null)
        {
            throw new IllegalStateException("setSection was never called for " + getClass().getSimpleName());
        }

        DpsLog.d(DpsLogCategory.DOWNLOAD, "%s starting for %s", getClass().getSimpleName(), section);

        // A download cancelled before it began stops before touching the queues or the database.
        checkForInterruption();
        createQueuesAndProgress();
        preDownloadSection();

        while (true)
        {
            checkForInterruption();

            synchronized (_activeDownloads)
            {
                synchronized (_downloadQueue)
                {
                    if (_downloadQueue.isEmpty() && _activeDownloads.isEmpty())
                    {
                        break;
                    }

                    List<FolioPart<?>> deferred = new ArrayList<FolioPart<?>>();
                    // Fills free slots only, so at most NUM_SIMULTANEOUS_PART_DOWNLOADS parts run
                    // at once.
                    while (_activeDownloads.size() < NUM_SIMULTANEOUS_PART_DOWNLOADS && !_downloadQueue.isEmpty())
                    {
                        FolioPart<?> part = _downloadQueue.poll();
                        // Checked again at poll time, since the queue was built from an older
                        // state of the part.
                        if (part.isInstalled() && part.getInstalledVersion() == part.getCurrentServerVersion())
                        {
                            continue;
                        }
                        // Added before starting, so a done signal from the new download always
                        // finds the part to remove.
                        _activeDownloads.add(part);
                        if (!startPartDownload(part))
                        {
                            _activeDownloads.remove(part);
                            deferred.add(part);
                        }
                    }
                    // Parts whose previous operation hasn't let go of them yet are tried again on
                    // the next pass.
                    _downloadQueue.addAll(deferred);
                }
            }

            synchronized (_workLock)
            {
                // Bounded wait: a part that finished between the check above and this wait is
                // seen on the next pass at the latest.
                _workLock.wait(500);
            }
        }

        checkForInterruption();

        synchronized (_partFailures)
        {
            // Failures are thrown only after every part has ended, and the section is then not
            // marked installed.
            if (!_partFailures.isEmpty())
            {
                throw new SectionDownloadException("Failed to download " + _partFailures.size() + " part(s) of " + section,
                        new ArrayList<Throwable>(_partFailures));
            }
        }

        section.setInstalled(_key, true);
        try
        {
            section.persist();
        }
        catch (SQLException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist %s after its download", section);
        }

        DpsLog.d(DpsLogCategory.DOWNLOAD, "%s done for %s", getClass().getSimpleName(), section);
    }

    /**
     * Starts the download of a part, or picks up the paused download the part still holds.
     */
    private boolean startPartDownload(FolioPart<?> part)
    {
        Operation<?> current = part.getCurrentStateChangingOperation();
        PartDownload partDownload;
        // A PartDownload the part still holds, paused or running, is taken over instead of
        // starting a second one.
        if (current instanceof PartDownload && !current.isDone())
        {
            partDownload = (PartDownload) current;
        }
        else if (current == null)
        {
            partDownload = _operationFactory.createPartDownload(part);
        }
        else
        {
            // Another operation still holds the part, e.g. a suspended download whose completion
            // is pending.
            return false;
        }

        // Recorded before the handlers are added, so the done handler's remove(part, partDownload)
        // matches this operation.
        _partOperations.put(part, partDownload);
        partDownload.getProgressSignal().add(_partProgressHandler);
        partDownload.getWorkDoneSignal().add(_partDoneHandler);

        // Paused downloads resume, running ones are left alone, and new ones start on the shared
        // executor.
        if (partDownload.isPaused())
        {
            partDownload.resume();
        }
        else if (!partDownload.isActive())
        {
            try
            {
                partDownload.start(_executor);
            }
            catch (Operation.DoubleStartException e)
            {
                DpsLog.e(DpsLogCategory.DOWNLOAD, e);
            }
        }
        return true;
    }

    private void wakeUp()
    {
        synchronized (_workLock)
        {
            _workLock.notifyAll();
        }
    }

    private final Signal.Handler<Operation<PartDownload.Progress>> _partProgressHandler = new Signal.Handler<Operation<PartDownload.Progress>>()
    {
        @Override
        public void onDispatch(Operation<PartDownload.Progress> data)
        {
            PartDownload.Progress partProgress = data.getProgress();
            FolioPart<?> part = ((PartDownload) data).getPart();
            // Ignores progress from any download this section no longer tracks for the part.
            if (partProgress == null || _partOperations.get(part) != data)
                return;
            // Cloned, so later changes to the part's own progress object leave unchanged the
            // baseline the next difference is taken from.
            addPartProgress(part, partProgress.clone());
        }
    };

    private final Signal.Handler<Operation<PartDownload.Progress>> _partDoneHandler = new Signal.Handler<Operation<PartDownload.Progress>>()
    {
        @Override
        public void onDispatch(Operation<PartDownload.Progress> data)
        {
            PartDownload partDownload = (PartDownload) data;
            FolioPart<?> part = partDownload.getPart();

            // Handlers are removed first, so the operation sends nothing more to this section.
            partDownload.getProgressSignal().remove(_partProgressHandler);
            partDownload.getWorkDoneSignal().remove(_partDoneHandler);

            // A download that was replaced (a suspended one whose part is queued again) no longer
            // counts for this section.
            if (!_partOperations.remove(part, partDownload))
            {
                return;
            }

            if (partDownload.getState() == OperationState.COMPLETED)
            {
                // A completed part counts its full download size, whatever it reported last. For a
                // 1000-byte part last reported at 800, each counter gains 200.
                long size = part.getDownloadSize();
                PartDownload.Progress complete = new PartDownload.Progress(size);
                complete._bytesDownloaded = size;
                complete._bytesValidated = size;
                complete._bytesExtracted = size;
                addPartProgress(part, complete);
            }
            else
            {
                // The bytes of an unfinished part are taken out again; a later download of the
                // part counts them anew.
                addPartProgress(part, new PartDownload.Progress(part.getDownloadSize()));
                // Collected under their own lock; doWork() reads them only after every part has
                // ended.
                if (partDownload.getThrowable() != null)
                {
                    synchronized (_partFailures)
                    {
                        _partFailures.add(partDownload.getThrowable());
                    }
                }
            }
            // Removed after the final difference is added, so a later download of the part starts
            // from zero.
            Progress._partProgressMap.remove(part);

            synchronized (_activeDownloads)
            {
                _activeDownloads.remove(part);
            }

            notifyOthersPartDone();
            // Wakes the work loop now instead of after its wait, so the freed slot is filled.
            wakeUp();
        }
    };

    /**
     * Adds the difference between the part's new progress and the last one counted to the
     * section's progress.
     */
    private void addPartProgress(FolioPart<?> part, PartDownload.Progress partProgress)
    {
        synchronized (_progressLock)
        {
            // put() returns the last counted value, so the difference and the new baseline come
            // from one step under _progressLock.
            PartDownload.Progress old = Progress._partProgressMap.put(part, partProgress);
            Progress current = getProgress();
            if (current == null)
                return;
            // Cloned rather than changed in place, so a Progress already handed out keeps its
            // values.
            Progress progress = current.clone();
            progress._bytesDownloaded += partProgress.getBytesDownloaded() - (old == null ? 0 : old.getBytesDownloaded());
            progress._bytesValidated += partProgress.getBytesValidated() - (old == null ? 0 : old.getBytesValidated());
            progress._bytesExtracted += partProgress.getBytesExtracted() - (old == null ? 0 : old.getBytesExtracted());
            updateProgress(progress);
        }
    }

    private List<PartDownload> getActivePartDownloads()
    {
        // A copy, so the loops below are not affected by parts finishing meanwhile.
        return new ArrayList<PartDownload>(_partOperations.values());
    }

    @Override
    public boolean pause()
    {
        boolean success = super.pause();
        if (success)
        {
            for (PartDownload partDownload : getActivePartDownloads())
            {
                partDownload.pause();
            }
            // Saves the row so the paused section can be resumed later. A download that never
            // started has no row to save.
            persistIfStarted();
        }
        return success;
    }

    @Override
    public boolean resume()
    {
        boolean success = super.resume();
        if (success)
        {
            for (PartDownload partDownload : getActivePartDownloads())
            {
                if (partDownload.isPaused())
                {
                    partDownload.resume();
                }
            }
            wakeUp();
        }
        return success;
    }

    @Override
    public boolean cancel()
    {
        boolean success = super.cancel();
        if (success)
        {
            for (PartDownload partDownload : getActivePartDownloads())
            {
                partDownload.cancel();
            }
            // Wakes the loop so it sees the cancel without waiting out its timeout.
            wakeUp();
        }
        return success;
    }

    @Override
    public boolean suspend()
    {
        boolean success = super.suspend();
        for (PartDownload partDownload : getActivePartDownloads())
        {
            partDownload.suspend();
        }
        wakeUp();
        return success;
    }

    @Override
    protected void cleanUp()
    {
        // Any part download still running when the section ends is cancelled.
        for (PartDownload partDownload : getActivePartDownloads())
        {
            partDownload.cancel();
        }
    }

    private void persistIfStarted()
    {
        if (_started.get())
        {
            try
            {
                persist();
            }
            catch (SQLException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist [%s]", this);
            }
        }
    }

    @Override
    protected void triggerCompletion(boolean force) throws com.aldero.toolkit.library.operation.exceptions.OperationException
    {
        super.triggerCompletion(force);

        // The row is kept only for a failure that is both non-terminal and not forced, so the
        // folio download can resume the section. Every other outcome removes it.
        if (force || getState() != OperationState.FAILED || isFailureTerminal())
        {
            try
            {
                unpersist();
            }
            catch (SQLException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the Database", this);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public void persist() throws SQLException
    {
        // After unpersist() this does nothing, so a late pause cannot write back a deleted row.
        if (!_unpersisted.get())
        {
            synchronized (_persistenceLock)
            {
                DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting %s w/id: %s and section: %s", getClass().getSimpleName(), getId(), _section);
                getInternalDao().createOrUpdate((T) this);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public void unpersist() throws SQLException
    {
        // getAndSet makes the delete run at most once.
        if (!_unpersisted.getAndSet(true))
        {
            synchronized (_persistenceLock)
            {
                getInternalDao().delete((T) this);
            }
        }
    }

    /** Obtains a reference to the internal DAO object used by the business object */
    public abstract Dao<T, String> getInternalDao() throws SQLException;

    @Override
    public String toString()
    {
        return "[" + getClass().getSimpleName() + " " + getId() + " " + _section + "]";
    }
}
