/*
 * A ViewGroup that plays a video from a URI through a MediaPlayer, rendered onto a child
 * TextureView and centred at the video's aspect ratio. State moves from UNPREPARED to PREPARING in
 * prepare, to READY in onPrepared and to PLAYING in play, then back to UNPREPARED through
 * unprepare, close or a failed player creation. prepare adds the TextureView, and the surface
 * callback creates the player and starts asynchronous preparation. onPrepared restores the
 * remembered position, checks for an audio track, notifies ready listeners and starts playback if
 * play was called earlier. While playing, a Runnable reposts itself every 300 ms to report
 * progress; audio focus is requested in play and abandoned in pause.
 */
package com.aldero.toolkit.content.overlays;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.foliomodel.Dimension;
import com.aldero.toolkit.signal.Signal;
import com.aldero.toolkit.signal.SignalFactory;
import com.aldero.toolkit.utils.MediaUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Base class for our own video views. This is backed by a MediaPlayer and cannot use the
 * MediaController found in the standard Android VideoView class. Additionally, it provides some
 * convenience methods and provides useful events.
 *
 */
public class CustomVideoView extends ViewGroup implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, TextureView.SurfaceTextureListener {

    /**
     * Filled by the inject call in the constructor and read right after it to obtain the
     * AudioManager.
     */
    @Inject
    MediaUtils _mediaUtils;

    /**
     * isPrepared is true only for READY and PLAYING; setState is the only writer of the current
     * value.
     */
    public static enum State {
        UNPREPARED, PREPARING, READY, PLAYING
    }

    public static interface OnReadyListener {
        public void onReady();
    }

    public static interface OnFinishedListener {
        public void onFinishedPlaying();
    }

    public static interface OnProgressListener {
        public void onProgress(int millis);

    }

    public static interface OnErrorListener {
        public void onError(MediaPlayer mp, int what, int extra);
    }

    /**
     * setState sends YES on entering PLAYING and NO on leaving it, and nothing for other
     * transitions.
     */
    public static interface OnPlayStateChangeListener {
        public static enum Playing {
            YES, NO
        }

        public void onPlayStateChange(Playing playing);
    }

    /**
     * Non-null from createMediaPlayer until unprepare, close or a failed creation clears it.
     */
    private MediaPlayer _mediaPlayer = null;
    /**
     * Created by the first prepare and kept through unprepare, so later prepares reuse its
     * surface; only close removes it.
     */
    private TextureView _textureView = null;
    private Uri _dataUri = null;
    private Dimension _size = null;
    private State _state = null;
    @Inject
    SignalFactory _signalFactory;
    /**
     * Position in milliseconds kept while there is no prepared player; getProgress returns it
     * then, and onPrepared seeks the new player to it so playback resumes where unprepare left
     * off.
     */
    private int _seekProgress = 0;
    /**
     * Set when play is called before the player is ready, consumed by onPrepared, and cleared by
     * pause so a pause during preparation cancels the pending start.
     */
    private AtomicBoolean _needsPlayOnPrepared = new AtomicBoolean(false);
    /**
     * Read from the first prepared player and then kept; the shown code never clears it.
     */
    private Dimension _videoDimensions = null;
    /**
     * Last known duration, so getDuration still answers after the player is released.
     */
    private int _videoDuration = 0;
    /**
     * Last frame captured in unprepare; dispatchDraw paints it over the TextureView until play,
     * onPrepared or close recycles it.
     */
    private Bitmap _screenshot = null;
    private final Rect _screenshotCanvasRect = new Rect(0, 0, 0, 0);
    /**
     * Only ever set to true, in onPrepared, once an audio track is found; it gates both requesting
     * and abandoning focus.
     */
    private boolean _shouldRequestAudioFocus;
    private final SignalFactory.SignalImpl<CustomVideoView> _creatingMediaPlayerSignal;
    private final AudioManager _audioManager;
    private final List<OnReadyListener> _readyListeners;
    private final List<OnFinishedListener> _finishedListeners;
    private final List<OnProgressListener> _progressListeners;
    private final List<OnErrorListener> _errorListeners;
    private final List<OnPlayStateChangeListener> _playStateChangeListeners;
    /**
     * Posted by play, seekTo and onPrepared; sendProgressUpdate reposts it only while PLAYING, so
     * the loop stops by itself after pause or completion.
     */
    private Runnable _progressUpdate = new Runnable() {
        @Override
        public void run() {
            sendProgressUpdate();
        }
    };
    private boolean _hasDeviceAudioFocus = false;

    /**
     * Loss of any kind pauses, which also abandons focus. Ducking lowers the volume to 20 percent,
     * and regaining focus restores full volume.
     */
    private AudioManager.OnAudioFocusChangeListener _onAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    DpsLog.d(DpsLogCategory.AUDIO, "Gained audio focus. Restoring the audio volume back to normal. %s", _dataUri);
                    if (_mediaPlayer != null) {
                        _mediaPlayer.setVolume(1.0f, 1.0f);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    DpsLog.d(DpsLogCategory.AUDIO, "Permanently lost audio focus. Pausing the video. %s", _dataUri);
                    pause();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    DpsLog.d(DpsLogCategory.AUDIO, "Temporarily lost audio focus. Pausing the video. %s", _dataUri);
                    pause();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    DpsLog.d(DpsLogCategory.AUDIO, "Temporarily lost audio focus. Decreasing the audio volume until focus is restored. %s", _dataUri);
                    if (_mediaPlayer != null) {
                        _mediaPlayer.setVolume(.2f, .2f);
                    }
                    break;
                default:
                    DpsLog.v(DpsLogCategory.AUDIO, "Unhandled audio focus change %d - %s", focusChange, _dataUri);
                    break;
            }
        }
    };

    /**
     * Injection must come first, because the next two lines read injected fields. setDataUri has
     * to be called before prepare, or the player is given the empty URI set here.
     */
    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _creatingMediaPlayerSignal = _signalFactory.createSignal();
        _audioManager = _mediaUtils.getAudioManager();

        // Going from null to UNPREPARED involves no PLAYING state, so no listener is called.
        setState(State.UNPREPARED);
        _dataUri = Uri.parse("");
        _size = Dimension.NULL;

        _readyListeners = new ArrayList<OnReadyListener>();
        _finishedListeners = new ArrayList<OnFinishedListener>();
        _progressListeners = new ArrayList<OnProgressListener>();
        _errorListeners = new ArrayList<OnErrorListener>();
        _playStateChangeListeners = new ArrayList<OnPlayStateChangeListener>();
        this.setSoundEffectsEnabled(false);
    }

    /**
     * Does anything only from UNPREPARED. The first call adds the TextureView and leaves player
     * creation to onSurfaceTextureAvailable. Later calls reuse the existing view's surface texture
     * directly.
     */
    public void prepare() {
        if (_state == State.UNPREPARED) {
            setState(State.PREPARING);

            if (_textureView == null) {
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                _textureView = new TextureView(getContext());
                _textureView.setLayoutParams(layoutParams);
                _textureView.setSurfaceTextureListener(this);
                _textureView.setScaleX(1.00001f);
                CustomVideoView.this.addView(_textureView);
            } else {
                createMediaPlayer(_textureView.getSurfaceTexture());
            }
        }
    }

    /**
     * Releases the player but keeps the TextureView and the playback position, so a later prepare
     * or play resumes from the same spot.
     */
    public void unprepare() {
        // Runs while the player still exists, so _seekProgress captures the current position
        // before release.
        updateProgress();

        if (_mediaPlayer != null) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                /* This is essential to having the video stay centered when the user turns off the screen
                 * and turns it back on. Otherwise the video view will stretch to fill the space.
                 */
                if (_textureView.isAvailable()) {
                    try {
                        _screenshot = _textureView.getBitmap();
                    } catch (Throwable t) {
                        DpsLog.e(DpsLogCategory.VIDEO, t, "Failed to generate a video snapshot. This may result in a black screen.");
                    }
                }
            }

            // The state is set to UNPREPARED afterwards even if there was no player.
            _mediaPlayer.release();
            _mediaPlayer = null;
        }
        setState(State.UNPREPARED);
    }

    /**
     * Full teardown. Because the TextureView is removed as well, the next prepare builds a fresh
     * view and waits for its surface again.
     */
    public void close() {
        if (_mediaPlayer != null) {
            if (_state != State.UNPREPARED) {
                _mediaPlayer.release();
            }
            _mediaPlayer = null;
        }
        if (_screenshot != null) {
            _screenshot.recycle();
            _screenshot = null;
        }

        if (_textureView != null) {
            _textureView.setKeepScreenOn(false);
            this.removeView(_textureView);
            _textureView = null;
        }
        setState(State.UNPREPARED);
    }

    /**
     * When not prepared, it records the request and starts preparation only from UNPREPARED.
     * onPrepared later calls play again, which then takes the prepared branch.
     */
    public void play() {
        if (!isPrepared()) {
            _needsPlayOnPrepared.set(true);

            // Already PREPARING: the flag set above makes onPrepared start playback.
            if (_state != State.UNPREPARED) {
                return;
            }

            prepare();
        } else {
            if (_state == State.PLAYING) {
                return;
            }

            // Once playback resumes, the live picture replaces the frame captured by unprepare.
            if (_screenshot != null) {
                _screenshot.recycle();
                _screenshot = null;
            }

            // Requested only when there is an audio track and focus is not already held; a refusal
            // is logged but playback still starts.
            if (!_hasDeviceAudioFocus && _shouldRequestAudioFocus) {
                int response = _audioManager.requestAudioFocus(_onAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                if (response == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    _hasDeviceAudioFocus = true;
                } else {
                    DpsLog.e(DpsLogCategory.AUDIO, "Request for audio focus refused. %s", _dataUri);
                }

                // Make sure volume is at maximum before playing.
                _mediaPlayer.setVolume(1.0f, 1.0f);
            } else {
                DpsLog.i(DpsLogCategory.AUDIO,
                        "Audio focus NOT requested. Either we already have audio focus (%s) or the video does not have an audio track (%s). %s",
                        _hasDeviceAudioFocus, _shouldRequestAudioFocus, _dataUri);
            }

            _mediaPlayer.start();
            setState(State.PLAYING);
        }
        // Reached from both branches, so the screen stays on and the progress loop starts even
        // while preparation is still pending.
        _textureView.setKeepScreenOn(true);
        postDelayed(_progressUpdate, 300);
    }

    /**
     * Abandons focus whenever the video has audio, even if it was not playing.
     * _hasDeviceAudioFocus is cleared only when abandoning succeeds.
     */
    public void pause() {
        _needsPlayOnPrepared.set(false);

        if (_state == State.PLAYING && _mediaPlayer != null) {
            _mediaPlayer.pause();
            _textureView.setKeepScreenOn(false);
            setState(State.READY);
        }

        if (_shouldRequestAudioFocus) {
            int response = _audioManager.abandonAudioFocus(_onAudioFocusChangeListener);

            // Only print a log message if we ever had audio focus. This prevents a lot of spurious
            // warnings if the user chooses to close the video when it is paused.
            if (_hasDeviceAudioFocus) {
                switch (response) {
                    case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
                        DpsLog.v(DpsLogCategory.AUDIO, "Just abandoned audio focus. %s", _dataUri);
                        _hasDeviceAudioFocus = false;
                        break;
                    case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                        DpsLog.e(DpsLogCategory.AUDIO, "Unable to abandon audio focus. %s", _dataUri);
                        break;
                    default:
                        DpsLog.e(DpsLogCategory.AUDIO, "Unexpected abandonAudioFocus response: %d. %s", response, _dataUri);
                        break;
                }
            }
        }
    }

    /**
     * The position is always recorded. Unprepared, it is applied by onPrepared; autoPlay only
     * starts preparation and does not set the pending-play flag.
     */
    public void seekTo(int progress, boolean autoPlay) {
        _seekProgress = progress;
        if (!isPrepared()) {
            if (_state == State.UNPREPARED && autoPlay) {
                prepare();
            }
        } else {
            _mediaPlayer.seekTo(progress);

            // Enqueue an immediate progress update.
            post(_progressUpdate);
        }
    }

    public void addOnReadyListener(OnReadyListener readyListener) {
        _readyListeners.add(readyListener);
    }

    public void addOnFinishedListener(OnFinishedListener finishedListener) {
        _finishedListeners.add(finishedListener);
    }

    public void addOnProgressListener(OnProgressListener progressListener) {
        _progressListeners.add(progressListener);
    }

    public void addOnErrorListener(OnErrorListener errorListener) {
        _errorListeners.add(errorListener);
    }

    public void addOnPlayStateChangeListener(OnPlayStateChangeListener playStateChangeListener) {
        _playStateChangeListeners.add(playStateChangeListener);
    }

    public void removeOnReadyListener(OnReadyListener readyListener) {
        _readyListeners.remove(readyListener);
    }

    public void removeOnProgressListener(OnProgressListener progressListener) {
        _progressListeners.remove(progressListener);
    }

    public void removeOnPlayStateChangeListener(OnPlayStateChangeListener playStateChangeListener) {
        _playStateChangeListeners.remove(playStateChangeListener);
    }

    /**
     * Reads the live position only with a prepared player; otherwise returns the remembered
     * position.
     */
    public int getProgress() {
        return isPrepared() && _mediaPlayer != null ? _mediaPlayer.getCurrentPosition() : _seekProgress;
    }

    public Uri getDataUri() {
        return _dataUri;
    }

    public Dimension getDisplayedVideoSize() {
        return _size;
    }

    public State getState() {
        return _state;
    }

    /**
     * Refreshes the cached duration while prepared; otherwise returns the last value read, which
     * is 0 before any preparation.
     */
    public int getDuration() {
        if (isPrepared()) {
            _videoDuration = _mediaPlayer.getDuration();
        }
        return _videoDuration;
    }

    public void setDataUri(Uri dataUri) {
        _dataUri = dataUri;
    }

    public void setSize(Dimension size) {
        _size = size;
    }

    public boolean isPrepared() {
        return _state != State.UNPREPARED && _state != State.PREPARING;
    }

    /**
     * Also true while a play request waits for preparation, so callers see the intended state.
     */
    public boolean isPlaying() {
        return _state == State.PLAYING || _needsPlayOnPrepared.get();
    }

    /**
     * Returns the element that is responsible for signaling the start of creating the media player.
     * This is a package private method.
     */
    Signal<CustomVideoView> getCreatingMediaPlayerSignal() {
        return _creatingMediaPlayerSignal;
    }

    /**
     * Called by the progress Runnable. It reports first, then reschedules itself 300 ms later only
     * while still PLAYING.
     */
    private void sendProgressUpdate() {
        updateProgress();
        if (_state == State.PLAYING) {
            postDelayed(_progressUpdate, 300);
        }
    }

    /**
     * Stores the position first, so listeners and later unprepared reads agree on the same value.
     */
    private void updateProgress() {
        _seekProgress = getProgress();
        for (OnProgressListener listener : _progressListeners) {
            listener.onProgress(_seekProgress);
        }
    }

    /**
     * Does nothing if the state has been reset to UNPREPARED.
     */
    @Override
    @SuppressLint("NewApi")
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (_state != State.UNPREPARED) {
            if (_mediaPlayer != mediaPlayer) {

            }

            // Remembers whether a captured frame was being shown, so older systems can force a
            // redraw after it is dropped.
            boolean cleanup = false;
            if (_screenshot != null) {
                cleanup = true;
                _screenshot.recycle();
                _screenshot = null;
            }

            // Moves the new player to the remembered position, for example back to where unprepare
            // stopped.
            _mediaPlayer.seekTo(_seekProgress);
            post(_progressUpdate);

            if (cleanup && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            {
                _textureView.setVisibility(View.INVISIBLE);
                _textureView.setVisibility(View.VISIBLE);
            }

            // Track info is available only above API 15; below that the video is assumed to have
            // audio.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                MediaPlayer.TrackInfo[] trackInfo = _mediaPlayer.getTrackInfo();

                for (MediaPlayer.TrackInfo ti : trackInfo) {
                    if (ti.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                        _shouldRequestAudioFocus = true;

                        // Once we know that we have an audio track, then we don't need
                        // to loop any longer. No reason for more than one audio track,
                        // so just break.
                        break;
                    }
                }
            } else {
                // A fallback for API levels 15 and below which didn't have a way to discern
                // if tracks even existed.
                _shouldRequestAudioFocus = true;
            }

            // READY is set before the listeners and play run, so isPrepared is already true when
            // play checks it.
            setState(State.READY);
            for (OnReadyListener listener : _readyListeners) {
                listener.onReady();
            }

            // getAndSet consumes the pending request exactly once. On Lollipop and later, an idle
            // preview is started and paused at once so a frame is shown.
            if (_needsPlayOnPrepared.getAndSet(false)) {
                play();
            } else if (_state != State.PLAYING && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On Lollipop and later, render a frame for previews that aren't playing.
                _mediaPlayer.start();
                _mediaPlayer.pause();
            }
            // The video's size is now readable, so measuring and layout can centre it.
            this.requestLayout();
        }
    }

    /**
     * Returning true tells MediaPlayer the error is handled, so it does not go on to call
     * onCompletion.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        for (OnErrorListener listener : _errorListeners) {
            listener.onError(mediaPlayer, what, extra);
        }
        return true;
    }

    /**
     * A move from PLAYING to READY reports Playing.NO, and the progress loop stops at its next
     * tick.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (isPrepared()) {
            setState(State.READY);
        }
        for (OnFinishedListener listener : _finishedListeners) {
            listener.onFinishedPlaying();
        }
    }

    /**
     * Use a TextureView and the MediaPlayer to render video.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        createMediaPlayer(surfaceTexture);
    }

    /**
     * Does nothing unless preparation is under way and the surface exists. The signal is
     * dispatched before the new player is assigned.
     */
    private void createMediaPlayer(SurfaceTexture surfaceTexture) {
        try {
            if (_state != State.UNPREPARED && surfaceTexture != null) {
                _creatingMediaPlayerSignal.dispatch(this);
                _mediaPlayer = new MediaPlayer();

                _mediaPlayer.setOnCompletionListener(this);
                _mediaPlayer.setOnErrorListener(this);
                _mediaPlayer.setOnPreparedListener(this);

                _mediaPlayer.setDataSource(getContext(), _dataUri);
                _mediaPlayer.setSurface(new Surface(surfaceTexture));
                _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                _mediaPlayer.prepareAsync();
            }
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.VIDEO, e, "Exception thrown while preparing MediaPlayer. %s", _dataUri);
            // Kept so it can be released after the field is cleared; it may be null if the
            // constructor itself failed.
            final MediaPlayer failedPlayer = _mediaPlayer;
            _mediaPlayer = null;
            _needsPlayOnPrepared.set(false);
            // Returning to UNPREPARED with no pending play lets a later prepare or play try again.
            setState(State.UNPREPARED);
            if (failedPlayer != null) {
                failedPlayer.release();
            }
            // Told on the next loop turn, as the player's own errors are, so that a play() that
            // started this preparation returns first.
            post(new Runnable() {
                @Override
                public void run() {
                    onError(failedPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                }
            });
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        if (_textureView != null) {
            // Force a redraw of the texture view on older devices.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 && _textureView.getVisibility() == View.VISIBLE) {
                _textureView.setVisibility(View.INVISIBLE);
                _textureView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Listeners are called before _state changes, so getState inside a callback still returns the
     * old state. For example, READY to PLAYING sends YES, PLAYING to UNPREPARED sends NO, and
     * UNPREPARED to PREPARING sends nothing.
     */
    private void setState(State state) {
        if (_state != state) {
            if (state == State.PLAYING) {
                notifyOfPlayStateChange(OnPlayStateChangeListener.Playing.YES);
            } else if (_state == State.PLAYING) {
                notifyOfPlayStateChange(OnPlayStateChangeListener.Playing.NO);
            }
            _state = state;
        }
    }

    private void notifyOfPlayStateChange(OnPlayStateChangeListener.Playing playing) {
        for (OnPlayStateChangeListener listener : _playStateChangeListeners) {
            listener.onPlayStateChange(playing);
        }
    }

    /**
     * Fits the video inside the measured size while keeping its aspect ratio. Example: an 800x600
     * host with a 1600x900 video gives ratios 0.5 and 0.667; the smaller one, 0.5, yields 800x450.
     * Returns null before measuring or before the size is known.
     */
    private Dimension getScaledVideoDimensions() {
        if (_videoDimensions == null && isPrepared()) {
            _videoDimensions = new Dimension(_mediaPlayer.getVideoWidth(), _mediaPlayer.getVideoHeight());
        }

        if (_videoDimensions != null) {
            float selfWidth = getMeasuredWidth();
            float selfHeight = getMeasuredHeight();

            if (selfWidth > 0 && selfHeight > 0) {
                float widthRatio = selfWidth / _videoDimensions.width;
                float heightRatio = selfHeight / _videoDimensions.height;
                float scalingratio = Math.min(widthRatio, heightRatio);

                int width = Math.round(_videoDimensions.width * scalingratio);
                int height = Math.round(_videoDimensions.height * scalingratio);
                return new Dimension(width, height);
            }
        }

        return null;
    }

    /**
     * Takes the whole offered size for itself and sizes the TextureView to the fitted video size
     * when it is known.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(measuredWidth, measuredHeight);

        if (_textureView != null) {
            Dimension scaledVideoDimensions = getScaledVideoDimensions();
            if (scaledVideoDimensions == null) {
                _textureView.measure(measuredWidth, measuredHeight);
            } else {
                _textureView.measure(scaledVideoDimensions.width, scaledVideoDimensions.height);
            }
        }
    }

    /**
     * Centres the fitted video. In the 800x600 example with an 800x450 video, the offsets are 0
     * and 75, so the child spans 0,75 to 800,525.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (_textureView != null) {
            Dimension scaledVideoDimensions = getScaledVideoDimensions();
            if (scaledVideoDimensions == null) {
                _textureView.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
            } else {
                int width = Math.round((getMeasuredWidth() - scaledVideoDimensions.width) / 2);
                int height = Math.round((getMeasuredHeight() - scaledVideoDimensions.height) / 2);
                _textureView.layout(width, height, width + scaledVideoDimensions.width, height + scaledVideoDimensions.height);
            }
        }
    }

    /**
     * The frame is drawn after the children so it covers the TextureView, in the same centred
     * rectangle that onLayout uses.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (_screenshot != null) {
            int hostWidth = getMeasuredWidth();
            int hostHeight = getMeasuredHeight();

            Dimension scaledVideoDimensions = getScaledVideoDimensions();
            if (scaledVideoDimensions == null) {
                _screenshotCanvasRect.set(0, 0, hostWidth, hostHeight);
            } else {
                int width = Math.round((hostWidth - scaledVideoDimensions.width) / 2);
                int height = Math.round((hostHeight - scaledVideoDimensions.height) / 2);
                _screenshotCanvasRect.set(width, height, scaledVideoDimensions.width + width, scaledVideoDimensions.height + height);
            }

            canvas.drawBitmap(_screenshot, null, _screenshotCanvasRect, null);
        }
    }
}
