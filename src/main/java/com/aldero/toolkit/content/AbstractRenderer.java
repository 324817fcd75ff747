/*
 * Base for content renderers: subclasses implement a blocking render, and renderAsync wraps it in
 * a future task handed to a prioritized scheduler. At most one task is tracked as pending, repeat
 * calls return that same task, and the task is forgotten once it succeeds, fails or is cancelled.
 * setLoadPriority must be called before renderAsync, and a later priority change resubmits the
 * pending task. The remaining setters do nothing unless a subclass overrides them.
 */
package com.aldero.toolkit.content;

import android.graphics.Rect;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;
import com.aldero.toolkit.foliomodel.Dimension;
import com.aldero.toolkit.foliomodel.HorizontalJustification;
import com.aldero.toolkit.foliomodel.ScalingBehavior;
import com.aldero.toolkit.foliomodel.VerticalJustification;
import com.aldero.toolkit.image.RefCountedBitmap;
import com.aldero.toolkit.utils.concurrent.PrioritizedTaskScheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

public abstract class AbstractRenderer {

    /**
     * Null until setLoadPriority is called, and renderAsync throws IllegalStateException while it
     * is null.
     */
    private LoadPriority _loadPriority = null;
    /**
     * The pending render task, or null, read and written only under this object's lock.
     */
    private ListenableFutureTask<RefCountedBitmap> _renderTask = null;
    private final PrioritizedTaskScheduler<LoadPriority> _taskScheduler;

    public AbstractRenderer(PrioritizedTaskScheduler<LoadPriority> taskScheduler) {
        _taskScheduler = taskScheduler;
    }

    /**
     * Render the content and return a reference-counted Bitmap.
     * @throws InterruptedException
     * @throws ExecutionException
     * @throws OutOfMemoryError
     */
    public abstract RefCountedBitmap render() throws InterruptedException, ExecutionException, OutOfMemoryError;

    /**
     * Schedules rendering at the current load priority. If a render is already pending, its task is returned.
     * @param callback optional callback attached to a newly created task
     */
    public synchronized ListenableFuture<RefCountedBitmap> renderAsync(
            FutureCallback<RefCountedBitmap> callback) {
        if (_loadPriority == null) {
            throw new IllegalStateException("A LoadPriority was never set for this Renderer!");
        }
        ListenableFutureTask<RefCountedBitmap> task;
        // When the pending task is reused, the callback passed to this call is not attached, so
        // only the call that creates a task gets its callback registered.
        if (_renderTask != null) {
            // Reuse the pending task instead of rendering again
            task = _renderTask;
        } else {
            task = ListenableFutureTask.create(new Callable<RefCountedBitmap>() {
                @Override
                public RefCountedBitmap call() throws Exception {
                    return render();
                }
            });
            // When a RefCountedBitmap-returning task is complete, lose the reference to it
            Futures.addCallback(task, new FutureCallback<RefCountedBitmap>() {
                @Override
                public void onSuccess(RefCountedBitmap result) {
                    clearRenderTask();
                }

                @Override
                public void onFailure(Throwable t) {
                    clearRenderTask();
                }
            }, MoreExecutors.directExecutor());
            if (callback != null) {
                Futures.addCallback(task, callback, MoreExecutors.directExecutor());
            }
            _taskScheduler.schedule(task, _loadPriority);
            _renderTask = task;
        }
        return task;
    }

    public synchronized void setLoadPriority(LoadPriority priority) {
        if (priority != _loadPriority) {
            if (_renderTask != null) {
                // Hands the pending task to the scheduler again with the new priority, and an
                // unchanged priority does nothing.
                _taskScheduler.schedule(_renderTask, priority);
            }
            _loadPriority = priority;
        }
    }

    public synchronized void cancel() {
        if (_renderTask != null) {
            // Passing true lets a render that is already running be interrupted, and the failure
            // callback then also clears the slot.
            _renderTask.cancel(true);
        }
        _renderTask = null;
    }

    private synchronized void clearRenderTask() {
        _renderTask = null;
    }

    /**
     * Defaults to false, alongside the null viewport and the no-op setters below.
     */
    public boolean isViewportScalable() {
        return false;
    }

    // These next methods become no-ops in the default implementation

    public void setViewport(Rect viewport) {
    }

    public Rect getViewport() {
        return null;
    }

    public void setContentDeclaredSize(Dimension contentDeclaredSize) {
    }

    public void setScalingBehavior(ScalingBehavior scalingBehavior) {
    }

    public void setScalingFactor(float x, float y) {
    }

    public void unload() {
    }

    public void setWindowSize(Dimension windowSize) {
    }

    public void setHorizontalJustification(HorizontalJustification hJustification) {
    }

    public void setVerticalJustification(VerticalJustification vJustification) {
    }


}
