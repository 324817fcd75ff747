/*
 * Shows an audio overlay as a single image frame picked from a list of assets according to how far
 * playback has progressed, and toggles play or pause when tapped. Playback itself lives in an
 * AudioPlayable, which is reused from the media playback manager when it already belongs to this
 * article and overlay. Progress callbacks pick the next asset, a background executor decodes it,
 * and onDraw swaps it in. All of these hand off frames through the current, next and swap option
 * slots guarded by _swapLock. The lifecycle delegate turns progress updates on when the view is in
 * view or near and off otherwise, freeing the decoded bitmaps.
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

import com.aldero.toolkit.analytics.overlays.ITrackableOverlay;
import com.aldero.toolkit.analytics.overlays.OverlayTracker;
import com.aldero.toolkit.content.IPlayableContent;
import com.aldero.toolkit.content.MediaPlaybackManager;
import com.aldero.toolkit.content.delegates.IContentLifecycle;
import com.aldero.toolkit.content.delegates.IPlayable;
import com.aldero.toolkit.content.overlays.binding.IOverlayActionTarget;
import com.aldero.toolkit.content.overlays.binding.OverlayBindingActionService;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.foliomodel.Asset;
import com.aldero.toolkit.foliomodel.AudioOverlay;
import com.aldero.toolkit.foliomodel.Dimension;
import com.aldero.toolkit.foliomodel.OnEventOverlayBinding;
import com.aldero.toolkit.foliomodel.Overlay;
import com.aldero.toolkit.foliomodel.OverlayAction;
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
import com.aldero.toolkit.utils.MediaUtils;
import com.aldero.toolkit.utils.UiUtils;
import com.aldero.toolkit.utils.concurrent.BackgroundExecutor;
import com.aldero.toolkit.utils.concurrent.ThreadUtils;

import java.util.List;

/**
 * Audio overlay which displays a series of images based on how far the audio has progressed.
 */
public class AudioOverlayView extends View implements
        ITrackableOverlay,
        IPlayableContent,
        IOverlayView,
        IOverlayActionTarget,
        HasOnDoubleTapListener,
        HasOnGestureListener {

    private final ThreadUtils _threadUtils;
    private final Article _article;
    private final AudioOverlay _overlay;
    private final com.aldero.toolkit.image.BitmapFactory _bitmapFactory;
    private final OverlayLifecycleDelegate _lifecycle;
    private final OnGestureListener.SimpleOnGestureListener _gestureListener;
    private final BackgroundExecutor _executor;
    /**
     * Asset lists for the orientation given at construction, chosen once; either may be null or
     * empty, and the progress listener is only attached when at least one has entries.
     */
    private final List<Asset> _playAssets;
    private final List<Asset> _pauseAssets;
    /**
     * Bytes reported to the lifecycle while IN_VIEW or NEAR; fixed at construction.
     */
    private final int _memoryEstimate;
    /**
     * The frame being painted; its inBitmap is what onDraw draws when no newer frame is waiting.
     */
    private BitmapFactory.Options _currentOptions = null;
    private Asset _currentAsset = null;
    /**
     * A decoded frame waiting for onDraw to swap it in; non-null means the progress listener
     * buffers updates instead of starting another decode.
     */
    private BitmapFactory.Options _nextOptions = null;
    private Asset _nextAsset = null;
    /**
     * The frame displaced by the last swap, handed to the next decode as reusable options.
     */
    private BitmapFactory.Options _swapOptions = null;
    /**
     * Guards the asset and options slots and the pending update, which are touched from the UI
     * thread, progress callbacks and the decode thread.
     */
    private final Object _swapLock = new Object();
    private final Rect _canvasRect = new Rect();
    /**
     * Holds only the latest progress that arrived while a frame was in flight; each new one
     * overwrites the previous values.
     */
    private PendingProgressUpdate _pendingProgressUpdate = null;

    /**
     * Set in the constructor, either reused from the playback manager or newly created, and never
     * replaced afterwards.
     */
    private AudioPlayable _audioPlayable = null;
    /**
     * Tracks whether the listener is attached, so enable and disable calls that repeat the current
     * state do nothing.
     */
    private boolean _progressUpdatesEnabled = false;

    public AudioOverlayView(
            final Context context,
            final Article article,
            final AudioOverlay overlay,
            final Orientation orientation,
            final OverlayBindingActionService overlayBindingActionService,
            final BackgroundExecutor executor,
            final ActivityLifecycleService activityLifecycleService,
            final ThreadUtils threadUtils,
            final MediaUtils mediaUtils,
            final MediaPlaybackManager mediaPlaybackManager,
            final com.aldero.toolkit.image.BitmapFactory bitmapFactory,
            final BitmapUtils bitmapUtils,
            final SignalFactory signalFactory) {
        super(context);
        _article = article;
        _overlay = overlay;
        _threadUtils = threadUtils;
        _bitmapFactory = bitmapFactory;
        _executor = executor;
        setContentDescription(_overlay.contentDescriptionForAutomation);

        // Only PORTRAIT and LANDSCAPE are accepted; any other orientation makes construction fail.
        switch (orientation) {
            case PORTRAIT:
                _playAssets = _overlay.portraitPlayAssets;
                _pauseAssets = _overlay.portraitPauseAssets;
                break;
            case LANDSCAPE:
                _playAssets = _overlay.landscapePlayAssets;
                _pauseAssets = _overlay.landscapePauseAssets;
                break;
            default:
                throw new IllegalArgumentException("Unsupported orientation " + orientation + " for overlay " + _overlay.id);
        }
        // Try to predict views which may use this asset, based on how large it is (assume two
        // instances at a time).
        if (_pauseAssets == null || _pauseAssets.isEmpty()) {
            _memoryEstimate = 0;
        } else {
            Dimension dimensions = _pauseAssets.get(0).size;
            if (dimensions == null) {
                _memoryEstimate = 0;
            } else {
                // At most two bitmaps of the first pause asset's size are counted; with five pause
                // assets and a per-bitmap estimate E, the result is 2 × E, and with one asset it
                // is E.
                int numPossibleInstances = Math.min(_pauseAssets.size(), 2);
                int singleOverlayMemEstimate = bitmapUtils.getEstimatedBitmapSizeInBytes(dimensions.width, dimensions.height);
                _memoryEstimate = numPossibleInstances * singleOverlayMemEstimate;
            }
        }

        // Picks up a playable that is already running for the same article id and overlay id, so a
        // new view resumes the existing playback instead of starting a second one. Background
        // overlays look at the manager's background playable, the others at its focus content.
        if (_overlay.continuePlayingInBackground) {
            AudioPlayable playingElement = mediaPlaybackManager.getBackgroundAudioPlayable();
            if (playingElement != null &&
                    playingElement.getArticle().getId().equals(_article.getId()) &&
                    playingElement.getAudioOverlay().id.equals(_overlay.id)) {
                _audioPlayable = playingElement;
            }
        } else {
            IPlayableContent playingElement = mediaPlaybackManager.getFocusContent();
            if (playingElement instanceof AudioPlayable &&
                    ((AudioPlayable)playingElement).getArticle().getId().equals(_article.getId()) &&
                    ((AudioPlayable)playingElement).getAudioOverlay().id.equals(_overlay.id)) {
                _audioPlayable = (AudioPlayable)playingElement;
            }
        }

        // No matching playable was found, so a fresh one is created with its own tracker and the
        // pause asset count (0 when that list is null).
        if (_audioPlayable == null) {
            OverlayTracker tracker = new OverlayTracker(overlay, article, OverlayType.AUDIO);
            _audioPlayable = new AudioPlayable(_article, _overlay,
                    _pauseAssets == null ? 0 : _pauseAssets.size(),
                    tracker,
                    threadUtils, mediaUtils, mediaPlaybackManager);
        }

        // Lifecycle subclass that ties progress updates to visibility: in-view and near states
        // turn them on, while far, outside and exit-far turn them off and free the decoded frames.
        _lifecycle = new OverlayLifecycleDelegate(
                this, overlayBindingActionService, _overlay.autoStart, _overlay.autoStartDelay, executor, activityLifecycleService, signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                enableProgressUpdates(true);
            }

            @Override
            public void onNear(int previousPosition, final WindowLocation previousWindowLocation) {
                super.onNear(previousPosition, previousWindowLocation);
                enableProgressUpdates(true);
            }

            @Override
            public void onFar(final int previousPosition, final WindowLocation previousWindowLocation) {
                super.onFar(previousPosition, previousWindowLocation);
                enableProgressUpdates(false);
            }

            @Override
            public void onOutside() {
                super.onOutside();
                enableProgressUpdates(false);
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                enableProgressUpdates(false);
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                if (!_overlay.continuePlayingInBackground) {
                    // This overlay doesn't keep playing in the background, so release it.
                    _audioPlayable.getPlayDelegate().reset();
                    _audioPlayable.getPlayDelegate().release();
                }
            }

            @Override
            public void onAutoStart() {
                super.onAutoStart();

                if (_audioPlayable.getProgress() > 0) {
                    // Do nothing if progress has already been made.
                    return;
                }

                Runnable playRunnable = new Runnable() {

                    @Override
                    public void run() {
                        // The flag is raised only for the duration of play(), letting the playable
                        // tell an automatic start from a user one; it is cleared again right
                        // after.
                        _audioPlayable._autoStarting = true;
                        _audioPlayable.getPlayDelegate().play();
                        _audioPlayable._autoStarting = false;
                    }
                };
                if (!_threadUtils.isMainThread()) {
                    // Audio operations have to be done on the main thread.
                    _threadUtils.postOnUiThread(playRunnable, 0L, false);
                } else {
                    playRunnable.run();
                }
            }

            @Override
            public ReadyState getReadyState() {
                return ReadyState.FULL;
            }

            /**
             * Never block visibility while the audio is playing.
             */
            @Override
            public boolean addVisibilityBlocker(final Object visibilityBlocker) {
                // Returning false while PLAYING keeps the overlay visible during playback; in any
                // other state the normal blocker handling applies.
                if (_audioPlayable.getPlayDelegate().getPlayState() == IPlayable.PlayState.PLAYING) {
                    return false;
                }
                return super.addVisibilityBlocker(visibilityBlocker);
            }
        };

        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
            /**
             * We need to override this and return true or certain events, such as
             * onSingleTapConfirmed() will not be called.
             */
            @Override
            public boolean onDown(final MotionEvent e) {
                return _lifecycle.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW;
            }

            @Override
            public boolean onSingleTapConfirmed(final MotionEvent e) {
                if (_lifecycle.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW) {
                    _lifecycle.manuallyStart();
                    IPlayable audioPlayable = _audioPlayable.getPlayDelegate();
                    switch (audioPlayable.getPlayState()) {
                        case PAUSED:
                            // fall through
                        case RESET:
                            DpsLog.d(DpsLogCategory.AUDIO,
                                    "onSingleTapConfirmed: playing audio overlay %s", _overlay.id);
                            audioPlayable.play();
                            break;
                        case PLAYING:
                            DpsLog.d(DpsLogCategory.AUDIO,
                                    "onSingleTapConfirmed: pausing audio overlay %s", _overlay.id);
                            audioPlayable.pause();
                            break;
                        default:
                            throw new IllegalStateException(
                                    "Unhandled play state: " + audioPlayable.getPlayState());
                    }
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * On enable, removes this view as a visibility blocker and attaches the progress listener when
     * there are assets to show. On disable, it adds the blocker back, detaches the listener and,
     * under the swap lock, drops the next and current assets and recycles the bitmaps in all three
     * option slots, so the next enable starts from an empty display.
     */
    private void enableProgressUpdates(boolean enable) {
        if (enable) {
            if (!_progressUpdatesEnabled) {
                _progressUpdatesEnabled = true;
                _lifecycle.removeVisibilityBlocker(this);
                if ((_playAssets != null && _playAssets.size() > 0) ||
                        (_pauseAssets != null && _pauseAssets.size() > 0)) {
                    _audioPlayable.setProgressListener(_progressListener);
                }
            }
        } else {
            if (_progressUpdatesEnabled) {
                _progressUpdatesEnabled = false;
                _lifecycle.addVisibilityBlocker(this);
                _audioPlayable.setProgressListener(null);
                // The lock keeps a concurrent decode or onDraw from reading a slot while its
                // bitmap is being recycled; a decode that finishes afterwards sees updates
                // disabled and recycles its own result.
                synchronized (_swapLock) {
                    _nextAsset = null;
                    if (_nextOptions != null && _nextOptions.inBitmap != null) {
                        _nextOptions.inBitmap.recycle();
                        _nextOptions = null;
                    }
                    _nextOptions = null;
                    _currentAsset = null;
                    if (_currentOptions != null && _currentOptions.inBitmap != null) {
                        _currentOptions.inBitmap.recycle();
                        _currentOptions = null;
                    }
                    _currentOptions = null;
                    if (_swapOptions != null && _swapOptions.inBitmap != null) {
                        _swapOptions.inBitmap.recycle();
                        _swapOptions = null;
                    }
                }
            }
        }
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycle;
    }

    @Override
    public IPlayable getPlayDelegate() {
        return _audioPlayable.getPlayDelegate();
    }

    @Override
    public OverlayTracker getTracker() {
        return _audioPlayable.getTracker();
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(final int layerType) {
        // No-op; this view does not change its layer type.
        return false;
    }

    @Override
    public int getMemoryEstimate(final IContentLifecycle.LifecycleState lifecycleState) {
        switch (lifecycleState) {
            case IN_VIEW:
                // fall through
            case NEAR:
                return _memoryEstimate;
            default:
                return 0;
        }
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public void executeAction(final OverlayAction action,
            final ExecutionDelegate delegate,
            final OnEventOverlayBinding.Type triggeringEvent) {
        final ExecutionDelegate safeDelegate = delegate;
        final OverlayAction safeAction = action;
        Runnable actionRunnable = new Runnable() {
            @Override
            public void run() {
                _audioPlayable.executeAction(safeAction, safeDelegate, triggeringEvent);
                safeDelegate.done();
            }
        };
        _threadUtils.postOnUiThread(actionRunnable, 0L, false);
    }

    /**
     * Paint the current frame. If there is a pending frame, switch that now to be the current
     * frame.
     *
     * @param canvas Canvas used to painted onto.
     */
    @Override
    public void onDraw(final Canvas canvas) {
        Bitmap drawToBitmap = null;
        synchronized (_swapLock) {
            // A waiting frame always wins over the current one. The old current options move to
            // the swap slot for reuse by the next decode rather than being recycled.
            if (_nextOptions != null) {
                // There is a newer bitmap to display. Swap in the new bitmap.
                drawToBitmap = _nextOptions.inBitmap;
                _swapOptions = _currentOptions;
                _currentOptions = _nextOptions;
                _currentAsset = _nextAsset;

                // Wipe out our references to this so we know it is not a candidate for use with a new asset.
                _nextOptions = null;
                _nextAsset = null;

                // The listener call re-enters _swapLock on the same thread, which Java allows.
                // Since both next slots were just cleared, it drops the buffered update and starts
                // decoding the frame it asks for.
                if (_pendingProgressUpdate != null) {
                    // Replay the buffered update now that the previous asset has been swapped in.
                    _progressListener.onProgress(
                            _pendingProgressUpdate.isPlaying, _pendingProgressUpdate.currentProgress, _pendingProgressUpdate.maxProgress);
                }
            } else if (_currentOptions != null && _currentOptions.inBitmap != null) {
                // No swap, but there is still a valid bitmap ready to paint.
                drawToBitmap = _currentOptions.inBitmap;
            }

            // Nothing is painted after updates are disabled, even if a bitmap reference is still
            // around.
            if (drawToBitmap != null && _progressUpdatesEnabled) {
                // Scale to fit the canvas size, keep aspect ratio.
                float xScale = (float) getMeasuredWidth() / drawToBitmap.getWidth();
                float yScale = (float) getMeasuredHeight() / drawToBitmap.getHeight();
                // The smaller ratio keeps the whole bitmap inside the view; for a 200x100 view and
                // a 50x50 bitmap, xScale is 4, yScale is 2, and the scale is 2, giving a 100x100
                // image.
                float scaleFactor = Math.min(xScale, yScale);

                // Set the draw rect based on the scaled width, centered in the canvas.
                int effectiveBitmapWidth = Math.round(drawToBitmap.getWidth() * scaleFactor);
                int effectiveBitmapHeight = Math.round(drawToBitmap.getHeight() * scaleFactor);
                // The leftover space is split evenly using integer division; in the 200x100
                // example the offsets are 50 and 0, so the rect is (50, 0, 150, 100).
                int xOffset = Math.round((getMeasuredWidth() - effectiveBitmapWidth) / 2);
                int yOffset = Math.round((getMeasuredHeight() - effectiveBitmapHeight) / 2);
                _canvasRect.set(xOffset, yOffset, effectiveBitmapWidth + xOffset, effectiveBitmapHeight + yOffset);

                canvas.drawBitmap(drawToBitmap, null, _canvasRect, null);
            }
        }
    }

    /**
     * Mutable holder reused for every buffered update, so only the most recent progress survives
     * until the next swap.
     */
    private class PendingProgressUpdate {
        public boolean isPlaying;
        public int currentProgress;
        public int maxProgress;
    }

    /**
     * Runs under _swapLock. When no frame is in flight it maps progress to an asset index and
     * schedules a decode; while a frame is waiting it only buffers the values, and onDraw replays
     * them after the swap.
     */
    private final AudioPlayable.ProgressListener _progressListener = new AudioPlayable.ProgressListener() {
        @Override
        public void onProgress(boolean isPlaying, int currentProgress, int maxProgress) {
            synchronized (_swapLock) {
                if (_nextAsset == null && _nextOptions == null) {
                    // Nothing is ready to update, so go ahead and decode the next frame.
                    _pendingProgressUpdate = null;
                    // The pause list is used while playing with non-zero progress; the play list
                    // is used when not playing or at progress 0.
                    List<Asset> assets = (isPlaying && currentProgress != 0) ? _pauseAssets : _playAssets;
                    if (assets != null && !assets.isEmpty()) {
                        // The index is proportional and then clamped to the list: 30 of 120 with
                        // four assets gives 0.25 × 4 = index 1, 120 of 120 gives 4, clamped to 3,
                        // and a max of 0 or less gives index 0.
                        float percentComplete = maxProgress <= 0 ? 0.0f : (float)currentProgress / maxProgress;
                        int assetIdx = (int)(percentComplete * assets.size());
                        assetIdx = Math.min(assetIdx, assets.size() - 1);
                        assetIdx = Math.max(0, assetIdx);
                        Asset nextAsset = assets.get(assetIdx);
                        // Skips the decode when the chosen asset is already the one on screen, so
                        // steady progress within one frame's range does not redecode it.
                        if (nextAsset != null && nextAsset != _nextAsset && nextAsset != _currentAsset) {
                            _nextAsset = nextAsset;
                            _executor.execute(_decodeRunnable);
                            DpsLog.v(DpsLogCategory.AUDIO,
                                    "Updating progress asset. isPlaying=%b, progress=%d/%d, nextAsset=%s",
                                    isPlaying, currentProgress, maxProgress, _nextAsset.uri);
                        }
                    }
                } else {
                    // Buffer this now and wait until the next frame to act on it, otherwise we
                    // could be tripped up by drawing operations on the canvas.
                    if (_pendingProgressUpdate == null) {
                        _pendingProgressUpdate = new PendingProgressUpdate();
                    }
                    _pendingProgressUpdate.isPlaying = isPlaying;
                    _pendingProgressUpdate.currentProgress = currentProgress;
                    _pendingProgressUpdate.maxProgress = maxProgress;
                }
            }
        }
    };

    /**
     * Background decode step: it takes the next asset and the spare swap options under the lock,
     * decodes outside the lock so the UI thread is not held up, then publishes the result and
     * requests a redraw.
     */
    private final Runnable _decodeRunnable = new Runnable() {
        @Override
        public synchronized void run() {
            Asset assetDecoding;
            BitmapFactory.Options recycleOptions;
            synchronized (_swapLock) {
                // Grab the asset to decode and take over the swap options for reuse.
                assetDecoding = _nextAsset;
                // The asset may have been cleared by a disable between scheduling and running.
                if (assetDecoding == null) {
                    // Nothing to do, already cleared.
                    return;
                }
                // The swap slot is emptied so the same options cannot be handed to two decodes.
                recycleOptions = _swapOptions;
                _swapOptions = null;
            }
            // The current lifecycle state is passed to the bitmap factory along with the reusable
            // options, which may be null when no swap has happened yet.
            BitmapFactory.Options nextBitmap = _bitmapFactory.decodeAssetWithoutBitmapPool(
                    _article, _overlay, _lifecycle.getLifecycleState(), assetDecoding, recycleOptions);
            synchronized (_swapLock) {
                // Updates may have been turned off during the decode; in that case the result is
                // never published and its bitmap is recycled instead.
                if (_progressUpdatesEnabled) {
                    _nextOptions = nextBitmap;
                    // The redraw request goes through the UI helper because this runs on the
                    // executor thread; onDraw then swaps the new frame in.
                    UiUtils.postInvalidateWithCompatibility(AudioOverlayView.this);
                } else {
                    // Nothing else to do with this bitmap, so recycle it.
                    if (nextBitmap.inBitmap != null) {
                        nextBitmap.inBitmap.recycle();
                    }
                }
            }
        }
    };
}
