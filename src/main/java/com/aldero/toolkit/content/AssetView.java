package com.aldero.toolkit.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.content.delegates.ContentLifecycleDelegate;
import com.aldero.toolkit.content.delegates.IContentLifecycle;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.foliomodel.Asset;
import com.aldero.toolkit.foliomodel.PdfAsset;
import com.aldero.toolkit.folioview.controller.WindowLocation;
import com.aldero.toolkit.folioview.model.FolioViewModel;
import com.aldero.toolkit.image.RefCountedBitmap;
import com.aldero.toolkit.signal.SignalFactory;
import com.aldero.toolkit.utils.BitmapUtils;
import com.aldero.toolkit.utils.UiUtils;
import com.aldero.toolkit.utils.concurrent.CalledFromWrongThreadException;
import com.aldero.toolkit.utils.concurrent.ThreadUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

/**
 * Base View class for all assets.
 *
 * Subclasses can override {@link #onDraw(android.graphics.Canvas)} and
 * other View methods to implement View specific behavior.
 *
 */
public class AssetView extends View implements IContent, IScalableContent,
        OnImmediateScreenChangeListener {

    /**
     * Filled by the application graph's inject call in the constructor, so these fields are null
     * until that call returns and must not be read by anything running inside super(context).
     */
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    MemoryManager _memoryManager;
    @Inject
    BitmapUtils _bitmapUtils;
    @Inject
    FolioViewModel _folioViewModel;

    /**
     * Viewport most recently requested for this view.
     */
    protected final Rect _currentViewport = new Rect();

    /**
     * Pending async render. Null or done means a new renderAsync may be started; postBitmap and
     * cancelAndReset clear it.
     */
    private ListenableFuture<RefCountedBitmap> _future = null;
    // Most recent bitmap posted by renderer. Should be drawn to canvas as soon as possible.
    protected RefCountedBitmap _postedBitmap = null;
    // Bitmap currently drawn to the canvas.
    protected RefCountedBitmap _canvasBitmap = null;
    protected final Asset _asset;
    protected final AbstractRenderer _renderer;
    protected final LoadPriority.ContentType _contentType;
    /**
     * Fixed at construction. A PdfAsset uses the folio anchor scale read at that moment, so later
     * anchor changes do not update it.
     */
    private final int _memoryEstimate;

    protected float _scalingFactor = 1f;

    /**
     * Multiplies both incoming scale factors in setScalingFactor. At 1 the caller's factors pass
     * through unchanged.
     */
    protected float _scalingFactorAdjuster = 1f;

    protected float _anchorScalingFactor = 1f;
    /**
     * While true, setViewportWhenScaled cancels instead of posting a load, so no render starts
     * mid-gesture.
     */
    private boolean _scaleActive = false; // True if scale gesture is active, false if not

    protected boolean _isBitmapRendered = false;
    protected final ContentLifecycleDelegate _lifecycleDelegate;

    protected final Rect _canvasBitmapRect = new Rect();

    /**
     * Read by the load/unload runnable when it finally runs. It decides between loading and
     * cancelAndReset, so the last lifecycle callback before the runnable fires wins.
     */
    private boolean _shouldRenderAsset = false;
    /**
     * Guards non-immediate posts so only one delayed runnable is pending at a time. The runnable's
     * finally block sets it back to true.
     */
    private boolean _loadRunnableCompleted = true;

    public static enum ThreadPreference {
        MAIN, BACKGROUND
    }

    /**
     * Creates an IContent to show the passed in asset.
     *
     * @param context Current application context
     * @param asset The Asset to display.
     * @param renderer The AbstractRenderer which actually handles the rendering and memory
     * of this IContent.
     * @param contentType Whether background, foreground, etc
     * @param signalFactory used in constructor of ContentLifecycleDelegate
     * @throws IllegalArgumentException if renderer, asset, or asset.size are null
     */
    public AssetView(Context context, Asset asset, AbstractRenderer renderer, LoadPriority.ContentType contentType,
                     SignalFactory signalFactory) {
        super(context);

        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);

        if (renderer == null) {
            throw new IllegalArgumentException("Renderer is null");
        }

        if (asset == null) {
            throw new IllegalArgumentException("Asset is null");
        }

        if (asset.size == null) {
            throw new IllegalArgumentException("Asset size is null");
        }

        _asset = asset;
        _renderer = renderer;
        _contentType = contentType;

        // Special handling for Asset sizes for PdfAssets.
        // Pdf assets are rendered at the current folio anchor scale,
        // so the memory estimate for these assets must account for that.
        float scale;
        // A PDF rendered at anchor scale 2 with size 100x50 is estimated as a 200x100 bitmap.
        if (_asset instanceof PdfAsset) {
            scale = _folioViewModel.getCurrentFolioAnchorScale();
        } else {
            scale = 1f;
        }

        // Reduce memory consumption for PDF foreground tiles.
        Bitmap.Config bitmapConfig;
        // RGB_565 uses 2 bytes per pixel against 4 for ARGB_8888, so the estimate halves for PDF
        // foreground tiles.
        if ((_asset instanceof PdfAsset && contentType == LoadPriority.ContentType.TILE_FOREGROUND)) {
            bitmapConfig = Bitmap.Config.RGB_565;
        } else {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }

        // Math.round keeps the scaled size integral. For example, 100.4 becomes 100 and 100.5
        // becomes 101.
        _memoryEstimate = _bitmapUtils.getEstimatedBitmapSizeInBytes(Math.round(_asset.size.width * scale),
                Math.round(_asset.size.height * scale), bitmapConfig);

        _lifecycleDelegate = new ContentLifecycleDelegate(this, contentType, signalFactory) {

            @Override
            public void onNear(int screenDistance, WindowLocation anchorLocation) {
                super.onNear(screenDistance, anchorLocation);
                _renderer.setLoadPriority(new LoadPriority(contentType, IContentLifecycle.LifecycleState.NEAR,
                        screenDistance));
                // Each lifecycle callback first drops any pending delayed runnable so it cannot
                // later reverse the action taken here.
                _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                _loadRunnableCompleted = true;
                _shouldRenderAsset = true;
                loadContent(ThreadPreference.BACKGROUND);
            }

            @Override
            public void onInView() {
                super.onInView();
                _renderer.setLoadPriority(new LoadPriority(contentType,
                        IContentLifecycle.LifecycleState.IN_VIEW, 0));
                _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                _loadRunnableCompleted = true;
                _shouldRenderAsset = true;
                loadContent(ThreadPreference.BACKGROUND);
            }

            @Override
            public void onFar(int screenDistance, WindowLocation anchorLocation) {
                super.onFar(screenDistance, anchorLocation);

                switch (contentType) {
                    case TILE_BACKGROUND:
                    case OVERLAY_BACKGROUND:
                        // Background tiles and overlays stay loaded in the FAR range.
                        _renderer.setLoadPriority(new LoadPriority(contentType,
                                IContentLifecycle.LifecycleState.FAR, screenDistance));
                        _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                        _loadRunnableCompleted = true;
                        _shouldRenderAsset = true;
                        loadContent(ThreadPreference.BACKGROUND);
                        break;
                    case TILE_FOREGROUND:
                    case OVERLAY_VIEWPORT:
                    case TILE_VIEWPORT:
                    default:
                        // Foreground and viewport content are unloaded at FAR, which matches
                        // getMemoryEstimate returning 0 for them in FAR.
                        _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                        _loadRunnableCompleted = true;
                        _shouldRenderAsset = false;
                        unloadInternal();
                }
            }

            @Override
            public void onOutside() {
                super.onOutside();
                _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                _loadRunnableCompleted = true;
                _shouldRenderAsset = false;
                unloadInternal();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                _loadRunnableCompleted = true;
                _shouldRenderAsset = false;
                unloadInternal();
            }
        };

        // The view starts blocked from visibility until a bitmap is posted and setReadyState(FULL)
        // removes the blocker.
        _lifecycleDelegate.addVisibilityBlocker(this);
    }

    @Override
    public ContentLifecycleDelegate getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    /**
     * Render bitmap immediately on the main thread for background content when
     * transitioning to IImmediateScreen
     */
    public void onImmediateScreenEnter() {
        switch (_contentType) {
            case TILE_FOREGROUND:
            case OVERLAY_VIEWPORT:
            case TILE_VIEWPORT:
                // No action for these content types
                break;
            case OVERLAY_BACKGROUND:
            case TILE_BACKGROUND:
                // Only background types render synchronously on the main thread. This blocks the
                // UI thread for the duration of the render.
                loadContent(ThreadPreference.MAIN);
                break;
        }
    }

    public void onImmediateScreenExit() {
    }

    /**
     * Starts the process of loading bitmap content for this AssetView. Posts loadAndUnloadRunnable
     * so that image can be loaded or unloaded at proper time for given lifecycle state transition.
     * The loadRunnableCompleted flag is set when the loadRunnable completes to signify if additional
     * load runnables can be posted.
     *
     * @param immediate if the process should be done immediately or not
     */
    private void postLoadContent(boolean immediate) {
        // The flags and _future have no synchronization, so this method and the runnable must both
        // run on the main thread.
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must call on main thread. Variables not protected");
        }
        if (immediate) {
            // Immediate running posts should only happen in scaled states so set these flags
            _isBitmapRendered = false;
            _loadRunnableCompleted = false;
            // An immediate post supersedes any in-flight render, so it is cancelled before the
            // runnable is queued with no delay.
            if (_future != null) {
                _future.cancel(true);
            }
            _threadUtils.postOnUiThread(_loadAndUnloadRunnable, 0l, true);
        } else if (_loadRunnableCompleted) {
            _loadRunnableCompleted = false;
            _isBitmapRendered = false;
            // A 500 ms delay collapses a burst of non-immediate requests into a single load.
            _threadUtils.postOnUiThread(_loadAndUnloadRunnable, 500l, true);
        }
    }

    /**
     * The runnable that loads or unloads the asset content. When completed, it will set the
     * _loadRunnableCompleted to true;
     */
    private final Runnable _loadAndUnloadRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (_shouldRenderAsset) { // If the asset should be rendered, see if the render call needs to be made
                    loadContent(ThreadPreference.BACKGROUND);
                } else {
                    cancelAndReset();
                }
            } finally {
                // Regardless of the exit code, indicate load is completed
                _loadRunnableCompleted = true;
            }
        }
    };

    /**
     * This load method will run on the main thread or background thread and will
     * render the asset.
     *
     * @param thread  Thread to render on
     */
    private void loadContent(final ThreadPreference thread) {
        // Check if bitmap is already rendered, if so don't bother rendering again. Viewport
        // scalable content is only rendered when _scalingFactor differs from _anchorScalingFactor.
        if (!_isBitmapRendered &&
                (!_renderer.isViewportScalable() || _scalingFactor != _anchorScalingFactor)) {
            // The synchronous path cancels any async render first so a stale async result cannot
            // later overwrite this bitmap.
            if (thread == ThreadPreference.MAIN) {
                DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AssetView.loadContent render()",
                        SystemClock.uptimeMillis(), hashCode());
                if (_future != null) {
                    _future.cancel(true);
                }

                try {
                    DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Rendering on ui thread: %s : %d : %s "
                                    + " : %s", getClass().getSimpleName(), hashCode(), _contentType, _asset.uri
                    );
                    postBitmap(_renderer.render());
                } catch (InterruptedException e) {
                    DpsLog.e(DpsLogCategory.FOLIO_VIEW, e,
                            "Interrupted while synchronously displaying poster!");
                    // A failed synchronous render resets the view to no bitmap and to ReadyState
                    // NONE, which keeps it blocked from visibility.
                    cancelAndReset();
                } catch (ExecutionException e) {
                    DpsLog.e(DpsLogCategory.FOLIO_VIEW, e,
                            "Exception thrown while synchronously displaying poster!");
                    cancelAndReset();
                } catch (OutOfMemoryError error) {
                    DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemoryError - thread: %s, lifecycle " +
                                    "state: %s, Asset: %s", thread,
                            _lifecycleDelegate.getLifecycleState(), _asset.uri);
                    cancelAndReset();
                    _memoryManager.onOutOfMemory(_asset, _lifecycleDelegate.getLifecycleState());
                }
            } else {
                DpsLog.v(DpsLogCategory.PERFORMANCE,
                        "%d %d AssetView.loadContent renderAsync() %s", SystemClock.uptimeMillis(), hashCode(),
                        _asset.uri);
                // Starts at most one async render at a time, and never when the view is OUTSIDE.
                if ((_future == null || _future.isDone()) &&
                        _lifecycleDelegate.getLifecycleState() != IContentLifecycle.LifecycleState.OUTSIDE) {
                    _future = _renderer.renderAsync(new FutureCallback<RefCountedBitmap>() {
                        @Override
                        public void onSuccess(RefCountedBitmap bitmap) {
                            postBitmap(bitmap);
                        }

                        @Override
                        public void onFailure(Throwable exception) {
                            if (exception instanceof OutOfMemoryError) {
                                DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemoryError - thread: %s, " +
                                                "lifecycle state: %s, Asset: %s", thread,
                                        _lifecycleDelegate.getLifecycleState(),
                                        _asset.uri);
                                _memoryManager.onOutOfMemory(_asset, _lifecycleDelegate.getLifecycleState());
                            } else if (!(exception instanceof CancellationException)) {
                                DpsLog.w(DpsLogCategory.FOLIO_VIEW, exception, "Failed to render Asset, " +
                                        "lifecycle state: %s, Asset: %s",
                                        _lifecycleDelegate.getLifecycleState(),
                                        _asset.uri);
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType) {
        // AssetView will never need a layer
        return false;
    }

    /**
     * Estimates the amount of bitmap memory required by this IContent in the given
     * lifecycle state.
     *
     * @param currentState The lifecycle state to estimate for
     * @return Memory requirement of the asset associated with the given state
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState currentState) {
        int memory;

        // Throws for any state not listed here, so a new lifecycle state must be added explicitly.
        switch (currentState) {
            default:
                throw new IllegalArgumentException("Unhandled state: " + currentState);
            case FAR:
                switch (_contentType) {
                    case TILE_BACKGROUND:
                    case OVERLAY_BACKGROUND:
                        memory = _memoryEstimate;
                        break;
                    default:
                        memory = 0;
                        break;
                }
                break;
            case NEAR:
                switch (_contentType) {
                    case OVERLAY_VIEWPORT:
                    case TILE_VIEWPORT:
                        memory = 0;
                        break;
                    default:
                        memory = _memoryEstimate;
                        break;
                }
                break;
            case IN_VIEW:
                memory = _memoryEstimate;
                break;
            case OUTSIDE:
            case EXIT_FAR:
                memory = 0;
                break;
        }

        return memory;
    }

    @Override
    public void setScalingFactor(float anchorScalingFactor, float scalingFactor, Rect viewport,
                                 boolean scalingComplete) {
        // Both factors are adjusted before any comparison with _scalingFactor, which holds
        // adjusted values.
        scalingFactor *= _scalingFactorAdjuster;
        anchorScalingFactor = _scalingFactorAdjuster * anchorScalingFactor;
        _anchorScalingFactor = anchorScalingFactor;
        _scaleActive = !scalingComplete;
        // Check to see if the scale has changed
        if (_renderer.isViewportScalable()) {
            // Checked only for viewport-scalable renderers. The else branch accepts any value.
            if (scalingFactor <= 0) {
                throw new IllegalArgumentException("Scaling factor must be greater than 0");
            }
            // Change when scaling factor changes and always pass in anchor scalingFactor
            if (scalingFactor != _scalingFactor) {
                _scalingFactor = scalingFactor;
                _renderer.setScalingFactor(_anchorScalingFactor, _scalingFactor);
            }

            // Check to see if viewport has changed
            if (!_currentViewport.equals(viewport)) {
                if (viewport != null) {
                    _currentViewport.set(viewport);
                } else {
                    _currentViewport.setEmpty();
                }
                _renderer.setViewport(viewport);
            }

            if (scalingComplete) {
                // At scale end the current bitmap is discarded. Back at the anchor scale the
                // overlay is hidden, otherwise it re-renders at the new scale if visible.
                cancelAndReset();
                // Block visibility if factor is equal to anchor scale, otherwise render
                // if the viewport is inside of the view
                if (_scalingFactor == _anchorScalingFactor) {
                    _lifecycleDelegate.addVisibilityBlocker(this);
                } else if (isRelativeRectInViewBounds(viewport) &&
                        _lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW) {
                    postLoadContent(true);
                }
            }
        } else {
            // Load asset once using anchorScalingFactor.
            // Anchor scaling factor is passed in twice
            _scalingFactor = scalingFactor;
            _renderer.setScalingFactor(_anchorScalingFactor, _anchorScalingFactor);
        }
    }

    @Override
    public void setViewportWhenScaled(final Rect viewport, boolean immediate) {

        // Call setViewport only when viewport changed or when it needs to be immediately set
        if (_renderer.isViewportScalable() && (!_currentViewport.equals(viewport) || !immediate)) {
            if (viewport != null) {
                _currentViewport.set(viewport);
            } else {
                _currentViewport.setEmpty();
            }

            // While a render is running, only _currentViewport is updated. postBitmap then
            // compares it to the result and re-renders if they differ.
            if (_future == null || _future.isDone()) {
                _renderer.setViewport(viewport);
                if (!_scaleActive
                        && _lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW
                        && isRelativeRectInViewBounds(viewport)) {
                    // The argument is inverted: immediate true posts a delayed load, false posts
                    // at once.
                    postLoadContent(!immediate);
                } else {
                    cancelAndReset();
                }
            }
        }
    }

    private void postBitmap(final RefCountedBitmap bitmap) {
        // Callbacks can arrive on any thread, so the work is re-posted to the UI thread where the
        // bitmap fields are owned.
        if (!_threadUtils.isMainThread()) {
            _threadUtils.postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    postBitmap(bitmap);
                }
            }, 0L, false);
        } else {
            DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AssetView.postBitmap", SystemClock.uptimeMillis(),
                    hashCode());
            _isBitmapRendered = true;
            _future = null;
            // Reposting the same instance must not release it, because that would free the bitmap
            // still held in _postedBitmap.
            if (_postedBitmap == bitmap) {
                // posted the same bitmap twice
                setReadyState(IContentLifecycle.ReadyState.FULL);
            } else if (bitmap != null) {
                if (_postedBitmap != null) {
                    // Each bitmap held here owns one reference. Replacing it releases the old
                    // reference.
                    _postedBitmap.release();
                    _postedBitmap = null;
                }

                _postedBitmap = bitmap;
                setReadyState(IContentLifecycle.ReadyState.FULL);
                UiUtils.postInvalidateWithCompatibility(this);

                boolean rendererViewportEmtpy = _renderer.getViewport() == null ||
                        _renderer.getViewport().isEmpty();
                boolean currentViewportEmtpy = _currentViewport == null ||
                        _currentViewport.isEmpty();

                // If asset viewport has changed from the one returned by the renderer, re-render
                // asset.
                if (_renderer.isViewportScalable() && !rendererViewportEmtpy
                        && !currentViewportEmtpy &&
                        !equalRectWithinThreshold(_currentViewport, bitmap.getViewport())) {
                    _renderer.setViewport(_currentViewport);
                    postLoadContent(false);
                }
            }
        }
    }

    /**
     * Determines if the given rect is within the bounds of this view, given
     * that the given rect is positioned relative to this view.
     *
     * @param rect Rect to check bounds of
     * @return True if rectangle is non-empty and at least partially within the bounds of this view.
     */
    protected boolean isRelativeRectInViewBounds(Rect rect) {
        return rect != null
                && !rect.isEmpty()
                && rect.right > 0
                && rect.bottom > 0
                && rect.left < getWidth()
                && rect.top < getHeight();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " - " + _asset.uri;
    }

    private void cancelAndReset() {
        _isBitmapRendered = false;
        setReadyState(IContentLifecycle.ReadyState.NONE);
        if (_future != null) {
            _future.cancel(true);
            _future = null;
        }
        _renderer.cancel();
        if (_postedBitmap != null) {
            _postedBitmap.release();
            _postedBitmap = null;
        }
        if (_canvasBitmap != null) {
            _canvasBitmap.release();
            _canvasBitmap = null;
            // This gets rid of the ghost view
            setBackgroundColor(Color.TRANSPARENT);
            // Toggling visibility forces the stale bitmap content off screen after the canvas
            // bitmap is released.
            if (getVisibility() == View.VISIBLE) {
                // Workaround to actually clear the ghosts
                setVisibility(View.INVISIBLE);
                setVisibility(View.VISIBLE);
            }
        }
    }

    private void unloadInternal() {
        cancelAndReset();
        // Renderer unload comes after cancel so no in-flight render repopulates the view after
        // unloading.
        _renderer.unload();
    }

    private void setReadyState(IContentLifecycle.ReadyState state) {
        _lifecycleDelegate.setReadyState(state);
        if (state == IContentLifecycle.ReadyState.FULL) {
            _lifecycleDelegate.removeVisibilityBlocker(this);
        } else {
            _lifecycleDelegate.addVisibilityBlocker(this);
        }
    }

    /**
     * A difference of 3 or more on left, top, width or height counts as unequal.
     */
    private boolean equalRectWithinThreshold(Rect rect1, Rect rect2) {
        return Math.abs(rect1.left - rect2.left) < 3 &&
                Math.abs(rect1.top - rect2.top) < 3 &&
                Math.abs(rect1.width() - rect2.width()) < 3 &&
                Math.abs(rect1.height() - rect2.height()) < 3;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Move the latest posted bitmap to the canvas bitmap, releasing the previous one.
        if (_postedBitmap != null) {
            // Ownership moves from posted to canvas here. The previous canvas bitmap's reference
            // is released first so it is not leaked.
            if (_canvasBitmap != null) {
                _canvasBitmap.release();
                _canvasBitmap = null;
            }
            _canvasBitmap = _postedBitmap;
            _postedBitmap = null;
        }
        if (_canvasBitmap != null && _canvasBitmap.getBitmap() != null) {
            if (_renderer.isViewportScalable() && _canvasBitmap.getViewport() != null) {
                // Only draw the bitmap if it was rendered at the current scaling factor.
                if (_canvasBitmap.getScalingFactor() == _scalingFactor) {
                    canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmap.getViewport(), null);
                    DpsLog.v(DpsLogCategory.FOLIO_VIEW, "AssetView.onDraw() - viewport: %s - asset: %s",
                            _canvasBitmap.getViewport(), _asset.uri);
                } else {
                    // Clears viewport image when scale factor does not match.
                    canvas.drawColor(Color.TRANSPARENT);
                    DpsLog.v(DpsLogCategory.FOLIO_VIEW, "AssetView.onDraw() - scaling factor " +
                            "mismatch, clearing viewport canvas - asset: %s", _asset.uri);
                }
            } else {
                final int width = getWidth();
                final int height = getHeight();
                // Non-scalable content is stretched to the view's full current size.
                _canvasBitmapRect.set(0, 0, width, height);

                canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
                DpsLog.v(DpsLogCategory.FOLIO_VIEW, "AssetView.onDraw() - draw to view " +
                        "dimensions: %s - asset: %s",
                        _canvasBitmapRect, _asset.uri);
            }
        } else {
            canvas.drawColor(Color.TRANSPARENT);
            DpsLog.v(DpsLogCategory.FOLIO_VIEW, "AssetView.onDraw() - null bitmap, clearing " +
                    "canvas - asset: %s", _asset.uri);
        }
    }
}
