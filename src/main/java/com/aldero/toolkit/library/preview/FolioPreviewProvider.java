package com.aldero.toolkit.library.preview;

import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.image.RefCountedBitmap;
import com.aldero.toolkit.model.Folio;
import com.aldero.toolkit.model.Orientation;
import com.aldero.toolkit.signal.Signal;
import com.aldero.toolkit.signal.SignalFactory;
import com.aldero.toolkit.utils.concurrent.BackgroundExecutor;
import com.aldero.toolkit.utils.concurrent.PrioritizedTaskScheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * I deliver folio preview images to any callers requesting them, using a memory cache,
 * a disk cache and a remote provider, and I prefetch previews into those caches.
 */
@Singleton
public class FolioPreviewProvider
{
    /**
     * A future for a preview, carrying the descriptor and the load priority it was requested with.
     */
    public static class RequestFuture extends FutureTask<RefCountedBitmap>
    {

        /** 
         * The callable only hands back the result given to setFinalResult;
         * run() then completes this future with that result.
         */
        private volatile RequestCallable _callable;
        /**
         * The descriptor this future was requested for; the cleanup handler uses it to find the
         * fulfiller to detach from.
         */
        private final PreviewDescriptor _descriptor;
        private final PreviewLoadPriority _priority;
        /**
         * Created per future, so listeners on one request never hear about another.
         */
        private final SignalFactory.SignalImpl<RequestFuture> _doneSignal;

        /**
         * Futures are built through getPreviewFuture and only start loading once passed to submit.
         */
        RequestFuture(
                RequestCallable callable,
                PreviewDescriptor descriptor,
                PreviewLoadPriority priority,
                SignalFactory signalFactory)
        {
            super(callable);
            _callable = callable;
            _descriptor = descriptor;
            _priority = priority;
            _doneSignal = signalFactory.createSignal();
        }

        /**
         * Completes the future by having the callable return the given result and running it here,
         * so done() and the done signal fire on the caller's thread. A second call has no effect
         * on the result because FutureTask runs only once; the callable is dropped after the
         * first, so a second call throws.
         */
        public void setFinalResult(RefCountedBitmap result)
        {
            _callable.setFinalResult(result);
            run();
            _callable = null;
        }

        public PreviewLoadPriority getPriority()
        {
            return _priority;
        }

        public PreviewDescriptor getDescriptor()
        {
            return _descriptor;
        }

        /**
         * Please note, this Signal is dispatched from done().
         */
        public Signal<RequestFuture> getDoneSignal()
        {
            return _doneSignal;
        }

        /**
         * Dispatching after super.done() means listeners see the future already completed or
         * cancelled.
         */
        @Override
        protected void done()
        {
            super.done();
            _doneSignal.dispatch(this);
        }
    }

    /**
     * Performs no work of its own: call() returns whatever was last stored by setFinalResult, or
     * null if nothing was stored.
     */
    static class RequestCallable implements Callable<RefCountedBitmap>
    {
        /**
         * Volatile because the result may be set on one thread and read by run() on another.
         */
        private volatile RefCountedBitmap _refCountedBitmap = null;

        @Override
        public RefCountedBitmap call() throws Exception
        {
            return _refCountedBitmap;
        }

        public void setFinalResult(RefCountedBitmap result)
        {
            this._refCountedBitmap = result;
        }
    }

    private PreviewPrefetcher _memoryCachePrefetcher;

    private PreviewPrefetcher _diskCachePrefetcher;
    /**
     * Null until the caller sets a list; the done handler and prefetchers then treat null as
     * "cache nothing".
     */
    private List<Folio> _foliosToCacheInMemory = null;
    private List<Folio> _foliosToCacheOnDisk = null;
    /**
     * Zero means no width is known yet; prefetchers only start once a width is above zero.
     */
    private int _portraitWidth = 0;
    /**
     * Never assigned here, so it stays zero and landscape descriptors match only at width zero.
     */
    private int _landscapeWidth = 0;
    private Orientation _highPriorityOrientation = null;

    /**
     * I respond to requestFulfiller instances finishing the requests they were given.
     */
    private Signal.Handler<RequestFulfiller.Result> _fulfillerDoneHandler = new Signal.Handler<RequestFulfiller.Result>()
    {
        // Runs on whatever thread the fulfiller finishes on.
        @Override
        public void onDispatch(RequestFulfiller.Result result)
        {
            RequestFulfiller fulfiller = result.fulfiller;
            PreviewDescriptor descriptor = fulfiller.getDescriptor();

            // Unregisters first so this handler never runs twice for the same fulfiller.
            fulfiller.getDoneSignal().remove(this);
            // Two-argument remove only drops the entry if it still maps to this fulfiller, so a
            // newer fulfiller for the same descriptor is left alone.
            _descriptorToFulfillerMap.remove(descriptor, fulfiller);

            RefCountedBitmap previewBmp = result.previewBitmap;
            // If the fulfiller didn't have a bitmap, there is nothing to cache.
            if (previewBmp != null)
            {
                // Holds the bitmap while deciding where to cache it, so it stays valid across the
                // lock even if the fulfiller releases its own reference.
                previewBmp.retain();
                // Locks the provider so the configuration and folio lists cannot change between
                // the match check and scheduling the cache writes.
                synchronized (FolioPreviewProvider.this)
                {
                    // Only cache if the descriptor still matches the current configuration.
                    if (FolioPreviewProvider.this.descriptorMatchesCurrentConfiguration(descriptor))
                    {
                        // A folio may be in both lists and then gets cached in memory and on disk.
                        if (_foliosToCacheInMemory != null && _foliosToCacheInMemory.contains(descriptor.folio))
                        {
                            cacheInBackgroundThread(
                                previewBmp,
                                descriptor,
                                _memoryCache);
                        }
                        if (_foliosToCacheOnDisk != null && _foliosToCacheOnDisk.contains(descriptor.folio))
                        {
                            cacheInBackgroundThread(
                                previewBmp,
                                descriptor,
                                _diskCache);
                        }
                    }
                }
                // cacheInBackgroundThread retains the bitmap for its own use.
                previewBmp.release();
            }

        }
    };

    /**
     * I remove futures from fulfillers whenever futures are completed.
     */
    private Signal.Handler<RequestFuture> _requestFutureCleanupHandler = new Signal.Handler<RequestFuture>()
    {
        // Completed futures that were not cancelled need nothing here; the fulfiller has already
        // finished with them.
        @Override
        public void onDispatch(RequestFuture requestFuture)
        {
            // if the future was cancelled, it means it is no longer of any interest,
            // so we can tell the fulfiller to forget about the callback.
            if (requestFuture.isCancelled())
            {
                RequestFulfiller fulfiller = _descriptorToFulfillerMap.get(requestFuture.getDescriptor());
                if (fulfiller != null)
                {
                    fulfiller.removeRequestFuture(requestFuture);
                }
            }
        }
    };

    /**
     * Holds at most one fulfiller per descriptor, so concurrent requests for the same preview
     * share one load.
     */
    private final ConcurrentHashMap<PreviewDescriptor, RequestFulfiller> _descriptorToFulfillerMap = new ConcurrentHashMap<PreviewDescriptor, RequestFulfiller>();
    FolioPreviewProviderDependencyFactory _dependencyFactory;
    SignalFactory _signalFactory;
    BackgroundExecutor _executor;
    private final PreviewCache _memoryCache;
    private final PreviewCache _diskCache;
    private final PreviewProvider _remoteProvider;
    private PrioritizedTaskScheduler<PreviewLoadPriority> _remoteLoadScheduler;
    private PrioritizedTaskScheduler<PreviewLoadPriority> _diskLoadScheduler;

    @Inject
    FolioPreviewProvider(FolioPreviewProviderDependencyFactory dependencyFactory,
            SignalFactory signalFactory,
            BackgroundExecutor executor)
    {
        _dependencyFactory = dependencyFactory;
        _signalFactory = signalFactory;
        _executor = executor;
        _memoryCache = dependencyFactory.createMemoryCache();
        _diskCache = dependencyFactory.createDiskCache();
        _remoteProvider = dependencyFactory.createRemotePreviewProvider();
        // Two slots per scheduler, with preemption allowed, so higher-priority loads can displace
        // lower ones.
        _remoteLoadScheduler = new PrioritizedTaskScheduler<PreviewLoadPriority>(
                _executor,
                2,
                PrioritizedTaskScheduler.PreemptionOptions.ALLOWED);
        _diskLoadScheduler = new PrioritizedTaskScheduler<PreviewLoadPriority>(
                _executor,
                2,
                PrioritizedTaskScheduler.PreemptionOptions.ALLOWED);
    }

    /**
     * Only creates the future; nothing loads until it is submitted.
     */
    public RequestFuture getPreviewFuture(
                PreviewDescriptor descriptor,
                PreviewLoadPriority priority)
    {
        return new RequestFuture(new RequestCallable(), descriptor, priority, _signalFactory);
    }

    /**
     * Attaches the future to the single fulfiller for its descriptor, creating one if needed.
     * Loops until the add succeeds, because another thread may insert a fulfiller first or the
     * found fulfiller may finish before the future is added.
     */
    public void submit(RequestFuture future)
    {
        // Registered before any fulfiller is chosen so a cancellation at any point is still seen.
        future.getDoneSignal().add(_requestFutureCleanupHandler);

        PreviewDescriptor descriptor = future.getDescriptor();
        boolean futureAdded = false;
        RequestFulfiller fulfiller = null;

        while (futureAdded == false)
        {
            // The first step is to get a fulfiller for the given future.
            // The code here doesn't care if the fulfiller is new or not. It either works,
            // or the future triggers the need to create a new fulfiller.
            while (fulfiller == null)
            {
                // Attempt #1 to get a fulfiller: try and use an existing one.
                fulfiller = _descriptorToFulfillerMap.get(descriptor);

                // If that didn't work out, create a new one, try to insert it, and react
                // to it being inserted if it was.
                if (fulfiller == null)
                {
                    fulfiller = new RequestFulfiller(
                            descriptor,
                            _memoryCache,
                            _diskCache,
                            _remoteProvider,
                            _diskLoadScheduler,
                            _remoteLoadScheduler,
                            _signalFactory);

                    DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
                            "[%s] [Preview Provider] [%s] No fulfiller found, creating new one [%s].",
                            android.os.Process.myTid(),
                            descriptor,
                            System.identityHashCode(fulfiller));

                    // The handler is added before insertion so a fulfiller that finishes right
                    // after being published is still removed from the map.
                    fulfiller.getDoneSignal().add(_fulfillerDoneHandler);
                    // putIfAbsent makes insertion atomic; only one thread's fulfiller wins for a
                    // descriptor.
                    RequestFulfiller existingFulfiller = _descriptorToFulfillerMap.putIfAbsent(descriptor, fulfiller);

                    // If the fulfiller was already in the map, then we have to back out and start
                    // over again.
                    if (null != existingFulfiller)
                    {
                        DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
                                "[%s] [Preview Provider] [%s] Failed to add fulfiller since current fulfiller [%s] was found. Starting over.",
                                android.os.Process.myTid(),
                                descriptor,
                                System.identityHashCode(existingFulfiller));
                        fulfiller.getDoneSignal().remove(_fulfillerDoneHandler);
                        fulfiller = null;
                    }
                } else
                {
                    DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
                            "[%s] [Preview Provider] [%s] Existing fulfiller [%s] found.",
                            android.os.Process.myTid(),
                            descriptor,
                            System.identityHashCode(fulfiller));
                }
            }

            // Slam in the future we have to fulfill, and verify if that worked or not.
            // If that didn't work, then we need to run the loop again and try and repair things.
            futureAdded = fulfiller.addRequestFuture(future);
            // False means the fulfiller already finished and will not deliver to new futures, so a
            // fresh one is needed.
            if (!futureAdded)
            {
                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
                        "[%s] [Preview Provider] [%s] Failed to add future since fulfiller [%s] already finished. Starting over.",
                        android.os.Process.myTid(),
                        descriptor,
                        System.identityHashCode(fulfiller));

                // Since we didn't get the future in there, stop listening to this fulfiller
                // and look for another one.
                fulfiller.getDoneSignal().remove(_fulfillerDoneHandler);
                // Clearing this forces the inner loop to look the descriptor up again or create a
                // new fulfiller.
                fulfiller = null;
            } else
            {
                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
                        "[%s] [Preview Provider] [%s] Future added to fulfiller [%s].",
                        android.os.Process.myTid(),
                        descriptor,
                        System.identityHashCode(fulfiller));
            }
        }

    }

    /**
     * Folios requested for a particular orientation will be given high priority
     * for pre-caching by both the memory and disk prefetchers.
     */
    public synchronized void setHighPriorityPrefetchingOrientation(Orientation orientation)
    {
        this._highPriorityOrientation = orientation;
        resetBothPrefetchers();
    }
    
    public synchronized void setPortraitWidthToCache(int width)
    {
        // The zero check is redundant with the inequality unless width is zero; either way an
        // unchanged nonzero width skips the reset.
        if (_portraitWidth == 0 || _portraitWidth != width)
        {
            _portraitWidth = width;
            resetBothPrefetchers();
        }
    }
 
    public synchronized void setFoliosToCacheInMemory(List<Folio> folios)
    {
        // Wraps the caller's list without copying, so later changes by the caller show through.
        _foliosToCacheInMemory = Collections.synchronizedList(folios);
        resetMemoryPrefetcher();
    }


    public synchronized void setFoliosToCacheOnDisk(List<Folio> folios)
    {
        _foliosToCacheOnDisk = Collections.synchronizedList(folios);
        resetDiskPrefetcher();
    }

    /**
     * Empties the memory folio list and stops both prefetchers, but leaves the disk folio list in
     * place.
     */
    public synchronized void stopCachingAndClearMemoryCache()
    {
        _foliosToCacheInMemory = Collections.synchronizedList(new ArrayList<Folio>());
        
        if(_memoryCachePrefetcher != null)
        {
            _memoryCachePrefetcher.cancel();
        }
        
        if(_diskCachePrefetcher != null)
        {
            _diskCachePrefetcher.cancel();
        }
        try
        {
            // Trimming to an empty list leaves the memory cache with no folios to keep. An
            // interrupt ends the trim early without re-setting the interrupt flag.
            _memoryCache.trimCache(_foliosToCacheInMemory);
        }
        catch (InterruptedException e)
        {
            //ignore
        }
    }
    
    
    /**
     * Always cancels the old prefetcher, even when no new one is started.
     */
    private synchronized void resetMemoryPrefetcher()
    {
        if (_memoryCachePrefetcher != null)
        {
            _memoryCachePrefetcher.cancel();
        }

        // Don't want to start a new prefetcher if we don't have enough information.
        if (_highPriorityOrientation != null &&
                _foliosToCacheInMemory != null &&
                !_foliosToCacheInMemory.isEmpty() &&
                (_portraitWidth > 0 || _landscapeWidth > 0))
        {
        // Passes this provider so the prefetcher can submit its own requests through it.
        _memoryCachePrefetcher = _dependencyFactory.createPreviewPrefetcher(
                _memoryCache,
                this,
                new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.MEMORY_PRE_CACHE),
                _portraitWidth,
                _landscapeWidth,
                _foliosToCacheInMemory,
                _highPriorityOrientation);

        _memoryCachePrefetcher.start();
    }
    }

    private synchronized void resetDiskPrefetcher()
    {
        if (_diskCachePrefetcher != null)
        {
            _diskCachePrefetcher.cancel();
        }
        // Don't want to start a new prefetcher if we don't have enough information.
        if (_highPriorityOrientation != null &&
                _foliosToCacheOnDisk != null &&
                !_foliosToCacheOnDisk.isEmpty() &&
                (_portraitWidth > 0 || _landscapeWidth > 0))
        {
        _diskCachePrefetcher = _dependencyFactory.createPreviewPrefetcher(
                _diskCache,
                this,
                new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.DISK_PRE_CACHE),
                _portraitWidth,
                _landscapeWidth,
                _foliosToCacheOnDisk,
                _highPriorityOrientation);

        _diskCachePrefetcher.start();
    }
    }

    /**
     * Memory is reset before disk, so the memory prefetcher starts first.
     */
    private synchronized void resetBothPrefetchers()
        {
        resetMemoryPrefetcher();
        resetDiskPrefetcher();
                }

    /**
     * Compares only orientation and width; other orientations never match.
     */
    private synchronized boolean descriptorMatchesCurrentConfiguration(PreviewDescriptor descriptor)
    {
        return (descriptor.orientation == Orientation.PORTRAIT && descriptor.dimensions.width == _portraitWidth) ||
              (descriptor.orientation == Orientation.LANDSCAPE && descriptor.dimensions.width == _landscapeWidth);
            }

    /**
     * Some care should be given to what we pass into this method: it MUST be safe to cache in the
     * background. The bitmap is retained until the background caching is done.
     */
    private synchronized void cacheInBackgroundThread(
        final RefCountedBitmap bitmap,
            final PreviewDescriptor descriptor,
            final PreviewCache cache)
    {
        // The extra retain keeps the bitmap alive until the background write ends; done() releases
        // it on success, failure or cancellation alike.
        bitmap.retain();
        _executor.execute(new FutureTask<Void>(new Callable<Void>()
                {
            @Override
            public Void call() throws Exception
            {
                cache.cachePreview(bitmap, descriptor);
                return null;
            }
        })
            {
            @Override
            protected void done()
                {
                bitmap.release();
            }
        });
    }
}
