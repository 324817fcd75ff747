/*
 * Shows one raster frame of a sequence at a time, decoding only the requested frame on the
 * background executor and stretching it over the view. The lifecycle delegate drives memory: near
 * or in view turns loading on and starts a decode, while far, outside or exit-far turns it off and
 * recycles the bitmap on the UI thread. Playback is a self-reposting UI-thread runnable that moves
 * the requested frame forward and counts passes; taps toggle it and horizontal scrolls step frames
 * by distance. _frameLock guards the frame state that the UI thread, the decode worker and onDraw
 * share.
 */
package com.aldero.toolkit.content.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.analytics.overlays.ITrackableOverlay;
import com.aldero.toolkit.analytics.overlays.OverlayTracker;
import com.aldero.toolkit.content.delegates.IContentLifecycle;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.foliomodel.Asset;
import com.aldero.toolkit.foliomodel.ImageSequenceOverlay;
import com.aldero.toolkit.foliomodel.Overlay;
import com.aldero.toolkit.foliomodel.RasterAsset;
import com.aldero.toolkit.foliomodel.parser.OverlayType;
import com.aldero.toolkit.folioview.controller.WindowLocation;
import com.aldero.toolkit.folioview.gesture.HasOnDoubleTapListener;
import com.aldero.toolkit.folioview.gesture.HasOnGestureListener;
import com.aldero.toolkit.folioview.gesture.OnGestureListener;
import com.aldero.toolkit.model.Article;
import com.aldero.toolkit.model.Orientation;
import com.aldero.toolkit.signal.SignalFactory;
import com.aldero.toolkit.utils.ActivityLifecycleService;
import com.aldero.toolkit.utils.BitmapUtils;
import com.aldero.toolkit.utils.concurrent.BackgroundExecutor;
import com.aldero.toolkit.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * View of an image sequence overlay (a 360 view): shows one frame of the sequence at a time. It
 * plays at the overlay's frame rate (on tap or auto start) and follows horizontal swipes frame by
 * frame. Frames are decoded one at a time in the background while the overlay is near or in view.
 */
public class ImageSequenceOverlayView extends View implements IOverlayView, ITrackableOverlay,
        HasOnGestureListener, HasOnDoubleTapListener
{
    @Inject SignalFactory _signalFactory;
    @Inject BackgroundExecutor _executor;
    @Inject ThreadUtils _threadUtils;

    private final Article _article;
    private final ImageSequenceOverlay _overlay;
    private final BitmapUtils _bitmapUtils;
    private final List<Asset> _frames;
    private final OverlayTracker _tracker;
    private final OverlayLifecycleDelegate _lifecycleDelegate;
    /**
     * Sized from the first frame only, and 0 when there are no frames or the first has no size;
     * reported only for the IN_VIEW and NEAR states.
     */
    private final int _memoryEstimate;

    /**
     * Held for every read and write of the five fields below, and while drawing, so the decode
     * worker never swaps the bitmap during a draw.
     */
    private final Object _frameLock = new Object();
    /** The frame asked for, the frame decoded into _bitmap, and whether a decode runs. */
    private int _requestedFrame = 0;
    /**
     * -1 means no frame is held, so any valid request (0 or more) differs from it and triggers a
     * decode.
     */
    private int _decodedFrame = -1;
    /**
     * At most one decode task runs at a time; requests made meanwhile only move _requestedFrame,
     * and the running task picks up the latest one when it finishes.
     */
    private boolean _decoding = false;
    /**
     * Set only between a near or in-view event and the next unload; a decode that finishes while
     * this is false throws its bitmap away.
     */
    private boolean _loaded = false;
    private Bitmap _bitmap = null;
    private final Rect _drawRect = new Rect();

    private boolean _playing = false;
    /**
     * Remaining passes through the sequence before the ticker stops; set by play().
     */
    private int _passesLeft = 0;
    /**
     * Horizontal scroll, in pixels, not yet turned into whole frame steps; reset on each down
     * event.
     */
    private int _swipeDistance = 0;

    public ImageSequenceOverlayView(Article article, ImageSequenceOverlay overlay, Context context, Orientation orientation,
                                    BitmapUtils bitmapUtils, ActivityLifecycleService activityLifecycleService)
    {
        super(context);
        // Injection first: the lifecycle delegate below needs the signal factory and executor.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _overlay = overlay;
        _bitmapUtils = bitmapUtils;
        _tracker = new OverlayTracker(overlay, article, OverlayType.IMAGE_SEQUENCE);

        // A null asset list becomes an empty one so the size checks below work, and the copy lets
        // the reversal leave the overlay's own list in its original order.
        List<Asset> assets = orientation == Orientation.LANDSCAPE ? overlay.landscapeAssets : overlay.portraitAssets;
        _frames = assets != null ? new ArrayList<Asset>(assets) : new ArrayList<Asset>();
        if (overlay.reverseImageOrder) {
            Collections.reverse(_frames);
        }

        if (overlay.contentDescriptionForAutomation != null) {
            setContentDescription(overlay.contentDescriptionForAutomation);
        }

        Asset first = _frames.isEmpty() ? null : _frames.get(0);
        _memoryEstimate = first != null && first.size != null
                ? bitmapUtils.getEstimatedBitmapSizeInBytes(first.size.width, first.size.height) : 0;

        // Near and in-view events load frames; far, outside and exit-far events unload them before
        // handing on to the base class. Unfocus and auto start hop to the UI thread because
        // _playing and the ticker are only touched there without the lock.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, overlay.autoStart, overlay.autoStartDelay, _executor,
                activityLifecycleService, _signalFactory)
        {
            @Override
            public void onInView()
            {
                super.onInView();
                loadFrames();
                _tracker.trackView();
            }

            @Override
            public void onNear(int subPriority, WindowLocation location)
            {
                super.onNear(subPriority, location);
                loadFrames();
            }

            @Override
            public void onFar(int subPriority, WindowLocation location)
            {
                unloadFrames();
                super.onFar(subPriority, location);
            }

            @Override
            public void onOutside()
            {
                unloadFrames();
                super.onOutside();
            }

            @Override
            public void onExitFar()
            {
                unloadFrames();
                super.onExitFar();
            }

            @Override
            public void onUnfocus()
            {
                super.onUnfocus();
                _threadUtils.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        stop();
                    }
                });
            }

            @Override
            public void onAutoStart()
            {
                _threadUtils.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        _tracker.trackStart(true);
                        play();
                    }
                });
            }
        };
    }

    // <editor-fold desc="Playback">
    private final Runnable _frameTicker = new Runnable()
    {
        @Override
        public void run()
        {
            if (!_playing) {
                return;
            }
            // Steps from the requested frame, not the decoded one, so playback never waits on a
            // slow decode; frames requested while a decode runs are skipped over.
            int next = getRequestedFrame() + 1;
            if (next >= _frames.size()) {
                // Each time the end is passed one pass is used up; with loopCount 2 started at
                // frame 0, the first end leaves 1 and wraps, the second leaves 0 and stops.
                if (_passesLeft > 0) {
                    _passesLeft--;
                }
                if (_passesLeft == 0) {
                    // The sequence ends on its last frame or goes back to the first.
                    if (!_overlay.autoPlayStopAtLast) {
                        showFrame(0);
                    }
                    stop();
                    return;
                }
                next = 0;
            }
            showFrame(next);
            // Reschedules itself; stop() removes the pending post and the _playing check covers a
            // tick already under way.
            _threadUtils.postOnUiThread(this, frameDelay(), true);
        }
    };

    private long frameDelay()
    {
        // At 24 fps the delay is round(41.67) = 42 ms; a rate of 0 or less falls back to 1000 / 16
        // = 62 ms by integer division.
        return _overlay.framesPerSecond > 0 ? Math.round(1000f / _overlay.framesPerSecond) : 1000L / 16;
    }

    /**
     * Plays from the current frame; a loop count below 1 plays one pass.
     */
    void play()
    {
        // A single frame has nothing to animate, and a second call while playing would post a
        // second ticker.
        if (_frames.size() < 2 || _playing) {
            return;
        }
        _playing = true;
        // Starting mid-sequence adds a pass for the partial one: loopCount 1 from frame 3 gives 2,
        // so playback runs to the end, wraps, plays one full pass and stops.
        _passesLeft = Math.max(1, _overlay.loopCount) + (getRequestedFrame() > 0 ? 1 : 0);
        _threadUtils.postOnUiThread(_frameTicker, frameDelay(), true);
    }

    void stop()
    {
        _playing = false;
        _threadUtils.removeUiThreadRunnable(_frameTicker);
    }

    boolean isPlaying()
    {
        return _playing;
    }

    private int getRequestedFrame()
    {
        synchronized (_frameLock) {
            return _requestedFrame;
        }
    }

    /**
     * Asks for a frame; it is drawn once decoded.
     */
    void showFrame(int index)
    {
        if (_frames.isEmpty()) {
            return;
        }
        int count = _frames.size();
        // With 36 frames, circular mode maps -1 to 35 and 37 to 1; otherwise both are clamped, to
        // 0 and 35.
        int frame = _overlay.circularViewEnabled ? ((index % count) + count) % count : Math.max(0, Math.min(count - 1, index));
        synchronized (_frameLock) {
            _requestedFrame = frame;
        }
        decodeRequestedFrame();
    }
    // </editor-fold>

    // <editor-fold desc="Frames">
    private void loadFrames()
    {
        synchronized (_frameLock) {
            // _requestedFrame survives an unload while _decodedFrame is reset to -1, so reloading
            // decodes the frame that was showing before.
            _loaded = true;
        }
        decodeRequestedFrame();
    }

    private void unloadFrames()
    {
        Bitmap old;
        synchronized (_frameLock) {
            _loaded = false;
            _decodedFrame = -1;
            old = _bitmap;
            _bitmap = null;
        }
        // Marks the overlay as having no content ready until a later decode sets FULL again.
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
        if (old != null) {
            // The bitmap is dropped on the UI thread, after onDraw stops using it.
            final Bitmap toRecycle = old;
            _threadUtils.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    invalidate();
                    toRecycle.recycle();
                }
            });
        }
    }

    private void decodeRequestedFrame()
    {
        synchronized (_frameLock) {
            // Returns when unloaded, when a decode is already running (it will pick up the new
            // request), when the wanted frame is already held, or when there are no frames.
            if (!_loaded || _decoding || _decodedFrame == _requestedFrame || _frames.isEmpty()) {
                return;
            }
            _decoding = true;
        }
        _executor.execute(_decodeRunnable);
    }

    private final Runnable _decodeRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            int frame;
            synchronized (_frameLock) {
                // The request is read under the lock but decoded outside it, so showFrame and
                // onDraw are not blocked while the file is read.
                frame = _requestedFrame;
            }
            Bitmap decoded = decodeFrame(_frames.get(frame));
            Bitmap old = null;
            boolean again;
            synchronized (_frameLock) {
                _decoding = false;
                // A result that arrives after unloadFrames is recycled at once instead of being
                // kept.
                if (_loaded && decoded != null) {
                    old = _bitmap;
                    _bitmap = decoded;
                    _decodedFrame = frame;
                } else if (decoded != null) {
                    decoded.recycle();
                }
                // _decoding is cleared in the same locked step, so if the request moved during the
                // decode the call below can start the next one for the latest frame.
                again = _loaded && _requestedFrame != frame;
            }
            final Bitmap toRecycle = old;
            // The old bitmap is recycled on the UI thread after the swap, once no draw can still
            // be using it; invalidate runs even when decoding failed.
            _threadUtils.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    invalidate();
                    if (toRecycle != null) {
                        toRecycle.recycle();
                    }
                }
            });
            if (decoded != null) {
                // Content counts as ready as soon as any frame has decoded.
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
            }
            if (again) {
                decodeRequestedFrame();
            }
        }
    };

    private Bitmap decodeFrame(Asset asset)
    {
        // A failed frame leaves the previous bitmap on screen; _decodedFrame keeps its old value,
        // so asking for the same frame again retries it.
        if (!(asset instanceof RasterAsset) || asset.uri == null) {
            DpsLog.w(DpsLogCategory.OVERLAYS, "ImageSequenceOverlayView %s: cannot show frame %s", _overlay.id, asset);
            return null;
        }
        String path = asset.uri.getPath();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        BitmapFactory.decodeFile(path, bounds);
        int sampleSize = 1;
        int width = getWidth();
        int height = getHeight();
        // Frames larger than the view are decoded at a power-of-two fraction of their size.
        while (width > 0 && height > 0 && bounds.outWidth / (sampleSize * 2) >= width && bounds.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        Bitmap decoded = BitmapFactory.decodeFile(path, _bitmapUtils.createOptionsToRecycle(null, sampleSize));
        if (decoded == null) {
            DpsLog.e(DpsLogCategory.OVERLAYS, "ImageSequenceOverlayView %s: could not decode %s", _overlay.id, path);
        }
        return decoded;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        synchronized (_frameLock) {
            if (_bitmap != null && !_bitmap.isRecycled()) {
                _drawRect.set(0, 0, getWidth(), getHeight());
                // The whole bitmap is scaled to the view bounds without keeping its aspect ratio.
                canvas.drawBitmap(_bitmap, null, _drawRect, null);
            }
        }
    }
    // </editor-fold>

    // <editor-fold desc="Gestures">
    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener()
    {
        @Override
        public boolean onDown(MotionEvent e)
        {
            _swipeDistance = 0;
            // Answers whether this view takes the gesture: only when swiping or tapping is on and
            // the overlay is fully in view.
            return (_overlay.swipeEnabled || _overlay.tapEnabled)
                    && _lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            // A tap toggles playback and records the matching start or stop event.
            if (!_overlay.tapEnabled) {
                return false;
            }
            _lifecycleDelegate.manuallyStart();
            if (isPlaying()) {
                stop();
                _tracker.trackStop();
            } else {
                _tracker.trackStart(false);
                play();
            }
            return true;
        }

        @Override
        public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D delta)
        {
            // Only scrolls that are mostly horizontal are taken, and the returned vector drops the
            // vertical part.
            if (!_overlay.swipeEnabled || delta.x == 0 || Math.abs(delta.x) < Math.abs(delta.y)) {
                return null;
            }
            return new OnGestureListener.ScrollDescriptor(new OnGestureListener.Vector2D(delta.x, 0));
        }

        @Override
        public boolean onScroll(OnGestureListener.Vector2D delta)
        {
            _lifecycleDelegate.manuallyStart();
            stop();
            _swipeDistance += delta.x;
            // One frame per step of the view's width spread over the whole sequence.
            int step = Math.max(1, getWidth() / Math.max(1, _frames.size()));
            int frames = _swipeDistance / step;
            if (frames != 0) {
                _swipeDistance -= frames * step;
                showFrame(getRequestedFrame() + frames);
            }
            return true;
        }
    };

    /**
     * Tells the scroll views around this one that a horizontal swipe over it turns the sequence.
     */
    @Override
    public boolean canScrollHorizontally(int direction)
    {
        // A single frame gives nothing to turn, so the swipe is left to the surrounding scroll
        // views.
        return _overlay.swipeEnabled && _frames.size() > 1 && direction != 0;
    }

    @Override
    public OnGestureListener getOnGestureListener()
    {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener()
    {
        return _gestureListener;
    }
    // </editor-fold>

    @Override
    public IContentLifecycle getLifecycleDelegate()
    {
        return _lifecycleDelegate;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state)
    {
        return state == IContentLifecycle.LifecycleState.IN_VIEW || state == IContentLifecycle.LifecycleState.NEAR
                ? _memoryEstimate : 0;
    }

    @Override
    public View getView()
    {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType)
    {
        // Reports false and leaves the layer type unchanged.
        return false;
    }

    @Override
    public Overlay getData()
    {
        return _overlay;
    }

    @Override
    public Article getArticle()
    {
        return _article;
    }

    @Override
    public OverlayTracker getTracker()
    {
        return _tracker;
    }
}
