/*
 * Fills a preview cache by walking the folio list once in the starting orientation and once in the
 * other, loading each preview not already cached and storing it. The work is a chain of background
 * tasks: trim the cache to the folio list, find the next uncached descriptor, submit a load, cache
 * the result, then find the next again. Each task schedules the next from its completion callback,
 * so the steps run one after another. The iterator, current orientation and switch flag are shared
 * state guarded by the instance lock. The done signal fires when no uncached descriptor remains,
 * when a lookup fails, or when a task or load is cancelled.
 */
package com.aldero.toolkit.library.preview;

import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.image.RefCountedBitmap;
import com.aldero.toolkit.model.Folio;
import com.aldero.toolkit.model.Orientation;
import com.aldero.toolkit.signal.Signal;
import com.aldero.toolkit.signal.SignalFactory;
import com.aldero.toolkit.utils.concurrent.BackgroundExecutor;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Ensures that the full contents of a preview cache are filled up with
 * precached previews at all specially given widths.
 * 
 */
class PreviewPrefetcher
{

    private final PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator;

    private final PreviewCache _cache;
    private final FolioPreviewProvider _previewProvider;
    private final int _portraitWidth;
    private final int _landscapeWidth;
    private final Collection<Folio> _foliosToCache;
    /**
     * Replaced with a fresh iterator when the walk switches orientation.
     */
    private Iterator<Folio> _folioIterator;
    private Orientation _currentOrientationToFetch;
    /**
     * Starts true and is cleared by the single switch, so the second orientation is walked at most
     * once.
     */
    private boolean _shouldCacheOtherOrientation;
    private final SignalFactory.SignalImpl<Void> _doneSignal;

    /**
     * Volatile because cancel sets it without the lock, while executor threads read it.
     */
    private volatile boolean _cancelled = false;
    BackgroundExecutor _executor;

    PreviewPrefetcher(PreviewCache cache,
                      FolioPreviewProvider previewProvider,
                      PreviewLoadPriority.PreviewLoadPriorityGenerator loadPriorityGenerator,
                      int portraitWidth,
                      int landscapeWidth,
                      List<Folio> foliosToCache,
                      Orientation startingOrientation,
                      SignalFactory signalFactory,
                      BackgroundExecutor executor)
    {
        _cache = cache;
        _previewProvider = previewProvider;
        _loadPriorityGenerator = loadPriorityGenerator;
        _portraitWidth = portraitWidth;
        _landscapeWidth = landscapeWidth;
        _foliosToCache = foliosToCache;
        _currentOrientationToFetch = startingOrientation;
        _doneSignal = signalFactory.createSignal();
        _executor = executor;
        _shouldCacheOtherOrientation = true;
        _folioIterator = _foliosToCache.iterator();
    }

    /**
     * Starts the prefetcher. Should only be called once.
     */
    public synchronized void start()
    {
        // Only a cancelled prefetcher is rejected. The trim runs first, so previews of folios
        // outside the list are released before new ones are added.
        if (_cancelled)
        {
            throw new IllegalStateException("Cannot restart a stopped prefetcher!");
        }

        Callable<Void> trimCacheCallable = new Callable<Void>()
        {
            @Override
            public Void call() throws Exception
            {
                _cache.trimCache(_foliosToCache);
                return null;
            }
        };

        FutureTask<Void> trimCacheTask = new FutureTask<Void>(trimCacheCallable)
        {
            @Override
            protected void done()
            {
                super.done();
                // isCancelled reports FutureTask cancellation. The _cancelled flag is checked
                // inside scheduleGetNextPreviewTask instead.
                if (!isCancelled())
                {
                    scheduleGetNextPreviewTask();
                }
                else
                {
                    _doneSignal.dispatch(null);
                }
            }
        };

        _executor.execute(trimCacheTask);
    }

    /**
     * Cancel this prefetcher from continuing to schedule more tasks.
     */
    public void cancel()
    {
        _cancelled = true;
    }

    private synchronized boolean hasNextDescriptor()
    {
        // A width of 0 or less turns an orientation off. For example, with portraitWidth 0 and a
        // LANDSCAPE start, only the landscape pass runs.
        return (_folioIterator.hasNext() && (getCurrentWidth() > 0)) ||
                (_shouldCacheOtherOrientation && !_foliosToCache.isEmpty() && (getOtherWidth() > 0));
    }

    private synchronized PreviewDescriptor getNextDescriptor()
    {
        PreviewDescriptor previewDescriptor = null;
        if (_folioIterator.hasNext() && (getCurrentWidth() > 0))
        {
            previewDescriptor = new PreviewDescriptor(_folioIterator.next(), _currentOrientationToFetch, getCurrentWidth());
        }
        else if (_shouldCacheOtherOrientation && !_foliosToCache.isEmpty()
                && (getOtherWidth() > 0))
        {
            // Recursion goes only one level deep, because the switch clears the flag. The new
            // current width is the former other width, already checked as positive, and the list
            // is non-empty, so next() yields a folio.
            switchToOtherOrientation();
            previewDescriptor = getNextDescriptor();
        }
        return previewDescriptor;
    }

    private synchronized void scheduleGetNextPreviewTask()
    {
        if (!_cancelled)
        {
            Callable<PreviewDescriptor> getNextPreviewCallable = new Callable<PreviewDescriptor>()
            {
                @Override
                public PreviewDescriptor call() throws Exception
                {
                    PreviewDescriptor nextDescriptor = null;
                    // Skips descriptors that are already cached. Thread.interrupted also clears
                    // the interrupt flag and ends the search.
                    while (hasNextDescriptor() && !Thread.interrupted())
                    {
                        nextDescriptor = getNextDescriptor();
                        if (!_cache.isCached(nextDescriptor))
                        {
                            break;
                        }
                        else
                        {
                            // Reset so that a tail where every descriptor is already cached
                            // returns null, which ends the chain with the done signal.
                            nextDescriptor = null;
                        }
                    }
                    return nextDescriptor;
                }
            };

            FutureTask<PreviewDescriptor> getNextPreviewTask = new FutureTask<PreviewDescriptor>(getNextPreviewCallable)
            {
                @Override
                protected void done()
                {
                    super.done();
                    // Runs on the executor thread. Holding the prefetcher lock keeps the
                    // scheduling that follows in step with the descriptor state.
                    synchronized (PreviewPrefetcher.this)
                    {
                        if (!isCancelled())
                        {

                            PreviewDescriptor nextDescriptor;
                            try
                            {
                                nextDescriptor = get();
                            }
                            catch (Exception e)
                            {
                                // An exception thrown by the search ends the chain, so no further
                                // descriptors are tried.
                                DpsLog.wtf(DpsLogCategory.PREVIEW_IMAGES, e, "Exception while getting next descriptor! " +
                                    "Precaching will stop prematurely.");
                                nextDescriptor = null;
                            }
                            if (nextDescriptor != null)
                            {
                                scheduleLoadTask(nextDescriptor);
                            }
                            else
                            {
                                _doneSignal.dispatch(null);
                            }
                        }
                        else
                        {
                            _doneSignal.dispatch(null);
                        }
                    }
                }
            };
            _executor.execute(getNextPreviewTask);
        }
    }

    private synchronized void scheduleLoadTask(PreviewDescriptor descriptor)
    {
        if (! _cancelled)
        {
            // Each prefetch gets the next tie-breaker from the generator, so loads with the same
            // reason are ordered by when they were scheduled.
            FolioPreviewProvider.RequestFuture loadRequest = _previewProvider.getPreviewFuture(descriptor,
                    	_loadPriorityGenerator.getNext());
            // The handler is attached before submit, so it is in place before the load can finish.
            loadRequest.getDoneSignal().add(_loadDoneHandler);
            DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Prefetcher] [%s] Scheduling prefetch.", android.os.Process.myTid(), descriptor);
            _previewProvider.submit(loadRequest);
        }
    }

    private synchronized void scheduleCacheTask(final RefCountedBitmap bitmap, final PreviewDescriptor descriptor)
    {
        if (!_cancelled)
        {
            // Keeps the bitmap alive until the cache task is done; the release in done balances
            // it, and cachePreview takes its own reference.
            bitmap.retain();
            Callable<Void> cachePreviewCallable = new Callable<Void>()
            {
                @Override
                public Void call() throws Exception
                {
                    _cache.cachePreview(bitmap, descriptor);
                    return null;
                }
            };

            FutureTask<Void> cachePreviewTask = new FutureTask<Void>(cachePreviewCallable)
            {
                @Override
                protected void done()
                {
                    super.done();
                    // Released whether the cache task finished normally, failed or was cancelled.
                    bitmap.release();
                    if (!isCancelled())
                    {
                        scheduleGetNextPreviewTask();
                    }
                    else
                    {
                        _doneSignal.dispatch(null);
                    }
                }
            };

            _executor.execute(cachePreviewTask);
        }
    }

    /**
     * PORTRAIT selects the portrait width, and any other orientation selects the landscape width.
     */
    private int getCurrentWidth()
    {
        return (_currentOrientationToFetch == Orientation.PORTRAIT) ?
            _portraitWidth : _landscapeWidth;
    }

    private int getOtherWidth()
    {
        return (_currentOrientationToFetch == Orientation.PORTRAIT) ?
            _landscapeWidth : _portraitWidth;
    }

    private void switchToOtherOrientation()
    {
        if (!_shouldCacheOtherOrientation)
        {
            throw new IllegalStateException("Should not cache other orientation!");
        }
        _currentOrientationToFetch = (_currentOrientationToFetch == Orientation.PORTRAIT) ?
                Orientation.LANDSCAPE : Orientation.PORTRAIT;
        // The walk restarts from the first folio in the new orientation.
        _folioIterator = _foliosToCache.iterator();
        _shouldCacheOtherOrientation = false;
    }

    /**
     * Shared by all load requests. It detaches itself first, then either caches the result or
     * moves on. A null bitmap, whether from an error, an interruption or a provider returning
     * null, skips that folio without stopping the chain.
     */
    private final Signal.Handler<FolioPreviewProvider.RequestFuture> _loadDoneHandler = new Signal.Handler<FolioPreviewProvider.RequestFuture>()
    {
        @Override
        public void onDispatch(FolioPreviewProvider.RequestFuture future){
            future.getDoneSignal().remove(this);
            if (!future.isCancelled())
            {

                RefCountedBitmap bitmap = null;
                try
                {
                    bitmap = future.get();
                }
                catch (InterruptedException e)
                {
                    DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, e, "Precaching [%s] failed due to interruption.", future.getDescriptor());
                }
                catch (ExecutionException e)
                {
                    DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, e, "Precaching [%s] failed due to an error.", future.getDescriptor());
                }

                if (bitmap == null)
                {
                    scheduleGetNextPreviewTask();
                }
                else
                {
                    scheduleCacheTask(bitmap, future.getDescriptor());
                }
            }
            else
            {
                _doneSignal.dispatch(null);
            }
        }
    };
}
