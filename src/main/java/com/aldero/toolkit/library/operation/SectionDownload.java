package com.aldero.toolkit.library.operation;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.model.Article;
import com.aldero.toolkit.model.FolioPart;
import com.aldero.toolkit.model.OtherFolioPart;
import com.aldero.toolkit.model.vo.DownloadPriority;
import com.aldero.toolkit.persistence.ModelObjectCache;
import com.aldero.toolkit.persistence.Persistable;
import com.aldero.toolkit.persistence.PostConstruct;
import com.aldero.toolkit.signal.SignalFactory;

import java.sql.SQLException;

/**
 * this class handles downloading a section and persisting its download state
 */
@DatabaseTable
public class SectionDownload extends BaseSectionDownload<SectionDownload> implements Persistable, PostConstruct
{
    /**
     * Shared by every SectionDownload instance; created on the first getDao() call and reused
     * after that.
     */
    private static Dao<SectionDownload, String> _dao = null;

    public static Dao<SectionDownload, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(SectionDownload.class);
        }
        return _dao;
    }

    private SignalFactory.SignalImpl<Void> _highPriorityDoneSignal;

    /**
     * the signal dispatched to when we are done downloading any prioritized articles. We only
     * dispatch when all prioritized articles have downloaded
     */
    public SignalFactory.SignalImpl<Void> getPriorityDownloadDoneSignal() {
        return _highPriorityDoneSignal;
    }

    /**
     * Package protected.
     */
    SectionDownload() {}

    /**
     * If the given article is uninstalled, and it isn't the next article in the download queue,
     * suspend the other active downloads, rebuild the download queue and continue with
     * NUM_SIMULTANEOUS_PART_DOWNLOADS=1, so that we prioritize this article
     *
     * @param article the article to prioritize
     * @return false if the folio isn't viewable, true otherwise
     */
    boolean reprioritizeArticle(Article article) {
        // A folio that isn't viewable is never reprioritized. The caller gets false and the queues
        // are left untouched.
        if (!_getSection().getFolio().isViewable()) {
            return false;
        } else if (article.isInstalled() || _downloadQueue.peek() == article) //if this article is installed or already next on the download queue
        {
            return true;
        }

        // Recorded before the other downloads are suspended, so the article is known as the
        // prioritized one while the queues are rebuilt.
        _prioritizedArticle = article;

        //find the article among the active downloads and suspend all the others
        synchronized(_activeDownloads) {
            boolean foundArticle = false;
            // Only the given article keeps running, and only if its operation is neither cancelled
            // nor suspended. Every other active part that has an operation is suspended.
            for (FolioPart<?> part : _activeDownloads) {
                Operation currentStateChangingOperation = part.getCurrentStateChangingOperation();
                if (part.equals(article) && currentStateChangingOperation != null && !currentStateChangingOperation.isCancelled() && !currentStateChangingOperation.isSuspended()) {
                    foundArticle = true;
                } else {
                    if (currentStateChangingOperation != null) {
                        //pause all other articles for now
                        currentStateChangingOperation.suspend();
                    }
                }
            }

            // After this the active set holds at most the prioritized article, and only if it was
            // found still running.
            _activeDownloads.clear(); //clear all the active downloads

            if (foundArticle) //we found the article, keep it downloading
            {
                // Resumed only when not already active.
                if (!article.getCurrentStateChangingOperation().isActive()) {
                    article.getCurrentStateChangingOperation().resume();
                }

                _activeDownloads.add(article); //add the article
            }
        }

        //rebuild the download queue from the parts that are still uninstalled
        synchronized(_activeDownloads) {
            synchronized(_downloadQueue) {
                //update the state to paused, we will resume below
                setState(OperationState.PAUSED);

                _downloadQueue.clear();
                for (FolioPart<?> part : getSection().getPartsMap().values()) {
                    if (!part.isInstalled()) {
                        // Parts still in the active set are left out so they aren't downloaded
                        // twice.
                        if (!_activeDownloads.contains(part)) {
                            _downloadQueue.add(part);
                        }
                    }
                }
            }
        }

        // One part at a time, so queued parts don't compete with the prioritized article. The
        // limit stays at 1 after this call.
        NUM_SIMULTANEOUS_PART_DOWNLOADS = 1;
        resume();

        return true;
    }

    /**
     * Puts this instance in the DAO object cache so lookups by id return this same object. Skipped
     * when the id is null. A cache failure is only logged, and construction continues.
     */
    @Override
    public void postConstruct() {
        //Preload dao cache with current instance for future access.
        if (getId() != null)
            try {
                ((ModelObjectCache) getDao().getObjectCache()).silentPut(SectionDownload.class, getId(), this);
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a SectionDownload to the database cache", e);
            }
        super.postConstruct();
        // Created after super.postConstruct(). Until then getPriorityDownloadDoneSignal() returns
        // null.
        _highPriorityDoneSignal = _signalFactory.createSignal();
    }

    @Override
    public Dao<SectionDownload, String> getInternalDao() throws SQLException {
        return getDao();
    }

    @Override
    protected void preDownloadSection() {
        try {
            // Persisted first so an interrupted download can be reloaded.
            persist(); //for future loads

            //set the installed version to the latest
            _getSection().setInstalledVersion(_key, _getSection().getCurrentServerVersion());

            //rebuild the download queue from the parts that are still uninstalled
            synchronized(_activeDownloads) {
                synchronized(_downloadQueue) {
                    _downloadQueue.clear();
                    for (FolioPart<?> part : getSection().getPartsMap().values()) {
                        if (!part.isInstalled() && !_activeDownloads.contains(part)) {
                            _downloadQueue.add(part);
                        }
                    }
                    // Set only if high-priority work is pending when the download starts, so the
                    // done signal never fires for a section without any.
                    _shouldNotifyHighPriorityDone = this.hasHighPriorityPart();
                }
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DOWNLOAD, "SQLException in SectionDownload.preDownloadSection, err=%s", e.toString());
        }
    }



    private boolean _shouldNotifyHighPriorityDone = false;


    @Override
    protected void notifyOthersPartDone() {
        if (_shouldNotifyHighPriorityDone) {
            if (!this.hasHighPriorityPart()) {//no more priority parts to download
                // Cleared before dispatch, so the signal fires at most once per
                // preDownloadSection.
                _shouldNotifyHighPriorityDone = false;
                _highPriorityDoneSignal.dispatch(null);
            }
        }
    }

    /**
     * Every active download is checked, but only the head of the queue. A high-priority part
     * further back does not count.
     */
    private boolean hasHighPriorityPart() {
        synchronized (_activeDownloads) {
            for (FolioPart<?> part : _activeDownloads) {
                if (isHighPriorityPart(part)) {
                    return true;
                }
            }
        }


            synchronized (_downloadQueue) {
                FolioPart<?> part =  _getDownloadQueue().peek();
                return part!= null && isHighPriorityPart(part);
            }
    }

    private boolean isHighPriorityPart(FolioPart<?> part) {
        // && binds tighter than ||, so the cast applies only to Articles. A part is high priority
        // if it is HIGH, is any OtherFolioPart, or is the article at index 0.
        return part.getDownloadPriority().equals(DownloadPriority.HIGH) || part instanceof OtherFolioPart || part instanceof Article && ((Article) part).getIndex() == 0;
    }


}
