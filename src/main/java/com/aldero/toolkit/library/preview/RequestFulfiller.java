package com.aldero.toolkit.library.preview;

import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.image.RefCountedBitmap;
import com.aldero.toolkit.signal.Signal;
import com.aldero.toolkit.signal.SignalFactory;
import com.aldero.toolkit.utils.concurrent.PrioritizedTaskScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * I load one preview for every {@link FolioPreviewProvider.RequestFuture} asking for it: from the
 * memory cache, else from the disk cache on the disk scheduler, else from the remote provider on
 * the remote scheduler, at the best priority of the futures attached. Once done, the done signal is
 * dispatched, every future gets the preview (null if none was found), and no more futures are
 * taken. If every future is removed first, the load is dropped and I am done with no preview.
 */
class RequestFulfiller
{
    /**
     * What a fulfiller dispatches when done. The bitmap, null if none was found, is only borrowed
     * for the dispatch; a handler that keeps it retains it.
     */
    static class Result
    {
        public final RequestFulfiller fulfiller;
        public final RefCountedBitmap previewBitmap;

        Result(RequestFulfiller fulfiller, RefCountedBitmap previewBitmap)
        {
            this.fulfiller = fulfiller;
            this.previewBitmap = previewBitmap;
        }
    }

    private enum Stage
    {
        NOT_STARTED,
        DISK,
        REMOTE,
        FINISHED
    }

    private final PreviewDescriptor _descriptor;
    private final PreviewCache _memoryCache;
    private final PreviewCache _diskCache;
    private final PreviewProvider _remoteProvider;
    private final PrioritizedTaskScheduler<PreviewLoadPriority> _diskLoadScheduler;
    private final PrioritizedTaskScheduler<PreviewLoadPriority> _remoteLoadScheduler;
    private final SignalFactory.SignalImpl<Result> _doneSignal;

    private final List<FolioPreviewProvider.RequestFuture> _requestFutures = new ArrayList<FolioPreviewProvider.RequestFuture>();
    private Stage _stage = Stage.NOT_STARTED;
    /**
     * Set while a load runs. A preempted load is scheduled again while it may still be running;
     * the second run then leaves the work to the first.
     */
    private final AtomicBoolean _loading = new AtomicBoolean(false);

    private final Runnable _diskLoadTask = new Runnable()
    {
        @Override
        public void run()
        {
            load(Stage.DISK);
        }
    };

    private final Runnable _remoteLoadTask = new Runnable()
    {
        @Override
        public void run()
        {
            load(Stage.REMOTE);
        }
    };

    RequestFulfiller(PreviewDescriptor descriptor,
            PreviewCache memoryCache,
            PreviewCache diskCache,
            PreviewProvider remoteProvider,
            PrioritizedTaskScheduler<PreviewLoadPriority> diskLoadScheduler,
            PrioritizedTaskScheduler<PreviewLoadPriority> remoteLoadScheduler,
            SignalFactory signalFactory)
    {
        _descriptor = descriptor;
        _memoryCache = memoryCache;
        _diskCache = diskCache;
        _remoteProvider = remoteProvider;
        _diskLoadScheduler = diskLoadScheduler;
        _remoteLoadScheduler = remoteLoadScheduler;
        _doneSignal = signalFactory.createSignal();
    }

    public PreviewDescriptor getDescriptor()
    {
        return _descriptor;
    }

    /**
     * Dispatched once, on the thread that finishes the load.
     */
    public Signal<Result> getDoneSignal()
    {
        return _doneSignal;
    }

    /**
     * Attaches a future; the first one starts the load.
     *
     * @return false if I am already done, in which case the future is not attached
     */
    public boolean addRequestFuture(FolioPreviewProvider.RequestFuture future)
    {
        boolean start;
        synchronized (this)
        {
            if (_stage == Stage.FINISHED)
            {
                return false;
            }
            _requestFutures.add(future);
            start = (_stage == Stage.NOT_STARTED);
            if (start)
            {
                _stage = Stage.DISK;
            }
        }

        if (start)
        {
            // Checked on the caller's thread outside the lock. The stage is already DISK, so
            // futures added meanwhile only reschedule.
            RefCountedBitmap bitmap = getFromMemoryCache();
            if (bitmap != null)
            {
                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Fulfiller] [%s] Found in memory.",
                        android.os.Process.myTid(), _descriptor);
                finish(bitmap);
                return true;
            }
        }
        // Starts the disk load, or moves the current load to the best priority now attached.
        scheduleCurrentStage();
        return true;
    }

    /**
     * Detaches a future that is no longer wanted; without futures left, the load is dropped.
     */
    public void removeRequestFuture(FolioPreviewProvider.RequestFuture future)
    {
        boolean noneLeft;
        synchronized (this)
        {
            // remove returns false for a future never attached or already handed its result, so
            // the load is only dropped once the last attached future is removed.
            noneLeft = _requestFutures.remove(future) && _requestFutures.isEmpty();
        }
        if (noneLeft)
        {
            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Fulfiller] [%s] No requests left, dropping the load.",
                    android.os.Process.myTid(), _descriptor);
            // The list is empty, so the signal alone carries the null result.
            finish(null);
        }
        else
        {
            scheduleCurrentStage();
        }
    }

    /**
     * @return the memory cache's preview with a reference of my own, or null
     */
    private RefCountedBitmap getFromMemoryCache()
    {
        try
        {
            RefCountedBitmap bitmap = _memoryCache.getPreview(_descriptor);
            if (bitmap != null)
            {
                // The cache's reference stays the cache's.
                bitmap.retain();
            }
            return bitmap;
        }
        catch (IllegalStateException e)
        {
            // Trimmed from the cache and released in the meantime.
            return null;
        }
        catch (InterruptedException e)
        {
            // The flag is restored for the caller's thread.
            Thread.currentThread().interrupt();
            return null;
        }
    }

    private void scheduleCurrentStage()
    {
        Stage stage;
        PreviewLoadPriority priority;
        synchronized (this)
        {
            stage = _stage;
            priority = getBestPriority();
        }
        // In NOT_STARTED or FINISHED nothing is scheduled.
        if (stage == Stage.DISK)
        {
            _diskLoadScheduler.schedule(_diskLoadTask, priority);
        }
        else if (stage == Stage.REMOTE)
        {
            _remoteLoadScheduler.schedule(_remoteLoadTask, priority);
        }
    }

    /**
     * The smallest priority of the futures attached, which is the one to run first.
     */
    private synchronized PreviewLoadPriority getBestPriority()
    {
        PreviewLoadPriority best = null;
        for (FolioPreviewProvider.RequestFuture future : _requestFutures)
        {
            PreviewLoadPriority priority = future.getPriority();
            // Futures without a priority are skipped; null is returned when none has one.
            if (priority != null && (best == null || priority.compareTo(best) < 0))
            {
                best = priority;
            }
        }
        return best;
    }

    private void load(Stage stage)
    {
        synchronized (this)
        {
            // A task scheduled for an earlier stage, or after the load finished, does nothing.
            if (_stage != stage)
            {
                return;
            }
        }
        // Another run of the same task is still loading; it finishes or reschedules for both.
        if (!_loading.compareAndSet(false, true))
        {
            return;
        }

        RefCountedBitmap bitmap = null;
        boolean interrupted = false;
        try
        {
            bitmap = (stage == Stage.DISK) ? _diskCache.getPreview(_descriptor) : _remoteProvider.getPreview(_descriptor);
        }
        catch (InterruptedException e)
        {
            interrupted = true;
        }
        catch (Throwable t)
        {
            DpsLog.w(DpsLogCategory.PREVIEW_IMAGES, t, "[%s] [Request Fulfiller] [%s] Loading from %s failed.",
                    android.os.Process.myTid(), _descriptor, stage);
        }
        finally
        {
            // Cleared before finishing or rescheduling, so a run scheduled again can do the work.
            _loading.set(false);
        }

        if (bitmap != null)
        {
            finish(bitmap);
        }
        else if (interrupted)
        {
            // Preempted by a more urgent load: run again once it is this one's turn.
            scheduleCurrentStage();
        }
        else if (stage == Stage.DISK)
        {
            synchronized (this)
            {
                // Every future may have been removed while loading, finishing me.
                if (_stage != Stage.DISK)
                {
                    return;
                }
                _stage = Stage.REMOTE;
            }
            scheduleCurrentStage();
        }
        else
        {
            finish(null);
        }
    }

    /**
     * Dispatches the done signal, then hands the preview to every future and drops my reference.
     *
     * @param bitmap the preview with one reference of mine, or null
     */
    private void finish(RefCountedBitmap bitmap)
    {
        List<FolioPreviewProvider.RequestFuture> futures;
        // The signal's lock is held from the change of stage until its handlers have been
        // collected: a caller that finds me finished and stops listening to my done signal cannot
        // drop a handler before this dispatch reaches it.
        synchronized (_doneSignal)
        {
            synchronized (this)
            {
                // The load was already dropped or finished by another thread; the reference handed
                // in is released here, since no one else will take it.
                if (_stage == Stage.FINISHED)
                {
                    if (bitmap != null)
                    {
                        bitmap.release();
                    }
                    return;
                }
                _stage = Stage.FINISHED;
                // Copied so the futures are called outside both locks.
                futures = new ArrayList<FolioPreviewProvider.RequestFuture>(_requestFutures);
                _requestFutures.clear();
            }
            // The bitmap still holds my reference during the dispatch, so handlers can retain it
            // before the release below.
            _doneSignal.dispatch(new Result(this, bitmap));
        }

        for (FolioPreviewProvider.RequestFuture future : futures)
        {
            try
            {
                future.setFinalResult(bitmap);
            }
            catch (RuntimeException e)
            {
                DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "[%s] [Request Fulfiller] [%s] A request's handler failed.",
                        android.os.Process.myTid(), _descriptor);
            }
        }
        if (bitmap != null)
        {
            bitmap.release();
        }
    }
}
