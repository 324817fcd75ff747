/*
 * A frame view that plays a video overlay either embedded within its authored bounds or by handing
 * off to a fullscreen activity. The constructor injects its dependencies, inflates a layout sized
 * to the current orientation's bounds, and builds two delegates. The play delegate lets its
 * superclass accept or refuse play, pause, release and reset, then posts the matching private
 * method to the UI thread. The lifecycle delegate prepares, tracks, resets or unloads the view as
 * the overlay nears, enters, loses focus or leaves. Seek time and the playing flag live in a
 * shared view model, and signal handlers ignore changes whose source is this view's own video
 * view.
 */
package com.aldero.toolkit.content.overlays;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.R;
import com.aldero.toolkit.analytics.overlays.ITrackableOverlay;
import com.aldero.toolkit.analytics.overlays.OverlayTracker;
import com.aldero.toolkit.analytics.overlays.VideoOverlayTracker;
import com.aldero.toolkit.content.IPlayableContent;
import com.aldero.toolkit.content.MediaPlaybackManager;
import com.aldero.toolkit.content.delegates.ContentPlayDelegate;
import com.aldero.toolkit.content.delegates.IContentLifecycle;
import com.aldero.toolkit.content.delegates.IPlayable;
import com.aldero.toolkit.content.overlays.binding.IOverlayActionTarget;
import com.aldero.toolkit.content.overlays.binding.OverlayBindingActionService;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.foliomodel.Dimension;
import com.aldero.toolkit.foliomodel.OnEventOverlayBinding;
import com.aldero.toolkit.foliomodel.OverlayAction;
import com.aldero.toolkit.foliomodel.PauseOverlayAction;
import com.aldero.toolkit.foliomodel.StartOverlayAction;
import com.aldero.toolkit.foliomodel.StopOverlayAction;
import com.aldero.toolkit.foliomodel.VideoOverlay;
import com.aldero.toolkit.folioview.controller.WindowLocation;
import com.aldero.toolkit.folioview.gesture.FolioViewGestureDetector;
import com.aldero.toolkit.folioview.gesture.HasOnDoubleTapListener;
import com.aldero.toolkit.folioview.gesture.HasOnGestureListener;
import com.aldero.toolkit.folioview.gesture.OnGestureListener;
import com.aldero.toolkit.folioview.model.ContentViewModel;
import com.aldero.toolkit.folioview.model.FolioViewModel;
import com.aldero.toolkit.folioview.model.VideoOverlayViewModel;
import com.aldero.toolkit.model.Article;
import com.aldero.toolkit.model.Orientation;
import com.aldero.toolkit.signal.Signal;
import com.aldero.toolkit.signal.SignalFactory;
import com.aldero.toolkit.utils.ActivityLifecycleService;
import com.aldero.toolkit.utils.concurrent.BackgroundExecutor;
import com.aldero.toolkit.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

/**
 * View for playing back videos, either embedded or fullscreen.
 */

public class VideoOverlayView extends FrameLayout implements ITrackableOverlay,
		IPlayableContent, CustomVideoView.OnErrorListener, CustomVideoView.OnFinishedListener, CustomVideoView.OnPlayStateChangeListener,
			CustomVideoView.OnReadyListener, IOverlayView, IOverlayActionTarget, HasOnDoubleTapListener, HasOnGestureListener {

	@Inject
	BackgroundExecutor _executor;

    @Inject
	FolioViewModel _folioViewModel;

    @Inject
	FolioViewGestureDetector _gestureDetector;

    @Inject
	MediaPlaybackManager _mediaManager;

    @Inject
    ThreadUtils _threadUtils;

	private final Article _article;
	private final VideoOverlayViewModel _videoViewModel;
	private final Orientation _orientation;
	private final VideoOverlayTracker _tracker;
	private final OverlayLifecycleDelegate _lifecycleDelegate;
	private final ContentPlayDelegate _playDelegate;

	/**
	 * These stay null if the orientation has no bounds. _videoView also stays null for videos that
	 * do not play in context.
	 */
	private CustomVideoView _videoView = null;
	private CustomVideoControls _videoControls = null;
	private View _videoContainer = null;
	/**
	 * Guards prepare and unload, so the view model handlers are added at most once and removed
	 * only when they were added.
	 */
	private boolean _listeningToViewModel = false;

	/**
	 * Holds the delegate of the StartOverlayAction currently running. It gets done() when playback
	 * finishes and cancel() on a new start, play, reset or error.
	 */
	private ExecutionDelegate _currentExecutionDelegate = null;
	/**
	 * Set by play and cleared by reset. It decides whether onReady restores the saved seek time
	 * and whether a single tap toggles playback or just starts it.
	 */
	private boolean _hasPlayedSinceLastReset = false;
	/**
	 * True only during launchFullScreenActivity, so a release that happens during the hand-off
	 * does not record a video stop.
	 */
	private boolean _launchingFullScreen = false;
	/**
	 * Set by onAutoStart just before play. play() reads and clears it, so each flag reaches
	 * trackStart at most once.
	 */
	private boolean _autoStarting = false;

	public VideoOverlayView(Context context, Article article,
			VideoOverlayViewModel videoOverlayViewModel, Orientation orientation,
			OverlayBindingActionService bindingService, ActivityLifecycleService lifecycleService, SignalFactory signalFactory) {
		super(context);

		_article = article;
		_videoViewModel = videoOverlayViewModel;
		_orientation = orientation;

		// Injection has to come before the delegates are built, because the lifecycle delegate
		// takes _executor and the play delegate's overrides use _threadUtils.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_tracker = _videoViewModel.getTracker();

		this.initView();

		if (_videoViewModel.model.contentDescriptionForAutomation != null) {
			this.setContentDescription(_videoViewModel.model.contentDescriptionForAutomation);
		}

		// When the superclass refuses play, in-context videos return false. Videos that are not in
		// context still post play and return true, so they always go on to launch fullscreen.
		_playDelegate = new ContentPlayDelegate(this) {
			@Override
			public boolean play() {
				if (!super.play() && _videoViewModel.model.playInContext) {
					return false;
				} else {
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            VideoOverlayView.this.play();
                        }
                    });
					return true;
				}
			}

			@Override
			public boolean pause() {
				if (!super.pause()) {
					return false;
				} else {
					_threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            VideoOverlayView.this.pause();
                        }
                    });
					return true;
				}
			}

			// Unlike the other overrides, release always posts the view's own release, whatever
			// the superclass did.
			@Override
			public void release() {
				super.release();

                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        VideoOverlayView.this.release();
                    }
                });
			}

			@Override
			public boolean reset() {
				if (!super.reset()) {
					return false;
				} else {
					_threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            VideoOverlayView.this.reset();
                        }
                    });
					return true;
				}
			}

			@Override
			public boolean changeVolume(float volume) {
				return super.changeVolume(volume);
			}
		};

		// The model's autoStart flag and autoStartDelay are handed to the delegate, which decides
		// when to call onAutoStart.
		_lifecycleDelegate = new OverlayLifecycleDelegate(this, bindingService,
			_videoViewModel.model.autoStart, _videoViewModel.model.autoStartDelay, _executor, 
			lifecycleService, signalFactory) {

			@Override
			public void onNear(int locationWeight, WindowLocation location) {
				super.onNear(locationWeight, location);
				// Preparing on approach attaches the view model handlers before the overlay is
				// actually visible.
				prepare();
			}

			@Override
			public void onInView() {
				super.onInView();
				_tracker.trackView();
				prepare();
			}

			@Override
			public void onAutoStart() {
				// If the delegate refuses play, nothing will consume the flag, so it is cleared at
				// once. Otherwise a later manual play would be reported as an auto start.
				_autoStarting = true;
				if (!getPlayDelegate().play()) {
					_autoStarting = false;
				}
			}

			@Override
			public void onExitFar() {
				super.onExitFar();
				unload();
			}

			@Override
			public void onUnfocus() {
				super.onUnfocus();
				// Resetting before unload records the stop and rewinds the video while the video
				// view is still open.
				_playDelegate.reset();
				unload();
			}

			@Override
			public IContentLifecycle.ReadyState getReadyState() {
				return IContentLifecycle.ReadyState.FULL;
			}

			@Override
			public boolean addVisibilityBlocker(Object tag) {
				boolean wasAdded = false;

				// While the video is playing, no visibility blocker is added and false is
				// returned.
				if (_playDelegate.getPlayState() != IPlayable.PlayState.PLAYING) {
					wasAdded = super.addVisibilityBlocker(tag);
				}

				return wasAdded;
			}
		};

		// If the shared view model already reports playing, playback resumes through the play
		// delegate. That still only takes effect if the private play() finds the overlay in view.
		if (_videoViewModel.isPlaying()) {
			_playDelegate.play();
		}
	}

	/**
	 * Picks portrait or landscape bounds from the orientation. Missing bounds only log an error,
	 * leaving the layout uninflated and every view field null.
	 */
	private void initView() {
		Rect bounds;
		if (_orientation == Orientation.PORTRAIT) {
			bounds = _videoViewModel.model.portraitBounds;
		} else {
			bounds = _videoViewModel.model.landscapeBounds;
		}

		if (bounds == null) {
			DpsLog.e(DpsLogCategory.OVERLAYS, "VideoOverlayView: called for non-existent orientation");
		} else {
			this.setLayoutParams(new FrameLayout.LayoutParams(bounds.width(), bounds.height()));

			this.inflate(this.getContext(), R.layout.video_overlay, this);

			_videoControls = (CustomVideoControls) this.findViewById(R.id.video_controls);

			// Only in-context videos get a video view, its listeners and the control signals. A
			// fullscreen-only overlay keeps its controls but has no embedded player.
			if (_videoViewModel.model.playInContext) {
				_videoView = (CustomVideoView) this.findViewById(R.id.embedded_video_view);
				_videoView.setDataUri(_videoViewModel.model.uri);
				_videoView.addOnFinishedListener(this);
				_videoView.addOnReadyListener(this);
				_videoView.addOnErrorListener(this);
				_videoView.addOnPlayStateChangeListener(this);
				_videoView.setSize(new Dimension(bounds.width(), bounds.height()));

				_videoControls.setCustomVideoView(_videoView);
				_videoControls.getTogglePlayClickedSignal().add(_togglePlayClickedHandler);
				_videoControls.getFullscreenClickedSignal().add(_fullScreenClickedHandler);

				// When the embedded player starts creating its media player, this overlay claims
				// media focus (see _creatingMediaPlayerHandler).
				_videoView.getCreatingMediaPlayerSignal().add(_creatingMediaPlayerHandler);
			}

			_videoContainer = this.findViewById(R.id.video_view_container);
			// The container stays hidden until playVideo, and the controls stay hidden until a tap
			// shows them.
			_videoContainer.setVisibility(INVISIBLE);

			_videoControls.setVisibility(INVISIBLE);
		}
	}

	/**
	 * The view model handlers only matter for in-context playback. The flag makes repeated onNear
	 * and onInView calls harmless.
	 */
	private void prepare() {
		if (_videoViewModel.model.playInContext && !_listeningToViewModel) {
			_videoViewModel.getSeekTimeChangedSignal().add(_seekChangedHandler);
			_videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);
			_listeningToViewModel = true;
		}
	}

	/**
	 * Closes the embedded player and detaches the handlers that prepare added, so a later prepare
	 * can add them again.
	 */
	public void unload() {
		if (_videoViewModel.model.playInContext) {
			_videoView.close();

			if (_listeningToViewModel) {
				_videoViewModel.getSeekTimeChangedSignal().remove(_seekChangedHandler);
				_videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);
				_listeningToViewModel = false;
			}
		}
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public boolean setLayerType(int layerType) {
		// Layer type changes are ignored for this view.
		return false;
	}

	/**
	 * Reports zero for every lifecycle state.
	 */
	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
		return 0;
	}

	private void play() {
		// The flag is read and cleared before the lifecycle check, so a refused play attempt does
		// not leave it set.
		boolean autoStarting = _autoStarting;
		_autoStarting = false;
		// Play only proceeds while the lifecycle state is IN_VIEW; in any other state the call
		// does nothing.
		if (_lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW) {
			_tracker.trackStart(autoStarting);

			if (_currentExecutionDelegate != null) {
				_currentExecutionDelegate.cancel();
				_currentExecutionDelegate = null;
			}

            _hasPlayedSinceLastReset = true;
			_lifecycleDelegate.manuallyStart();

            if (_videoViewModel.model.playInContext) {
				this.playVideo();
            } else {
                this.launchFullScreenActivity();
            }
		}
	}

	private void launchFullScreenActivity() {
		// The view model's flag is the default. For a prepared in-context video the real state
		// wins: if the model says playing but the prepared video is paused, play becomes false.
		boolean play = _videoViewModel.isPlaying();

        if (_videoViewModel.model.playInContext) {
            if (_videoView.isPrepared()) {
                play = _videoView.getState() == CustomVideoView.State.PLAYING;
            }
            _videoView.pause();
        } else {
            // Videos that don't play in context always play once fullscreen.
            play = true;
        }

		_launchingFullScreen = true;

		// Focus is cleared and both values are written with DispatchChange.NO, so this view's own
		// handlers do not react to state that is being handed to the fullscreen overlay.
		_mediaManager.setFocusContent(null);
		_videoViewModel.setPlaying(play, _videoView, ContentViewModel.DispatchChange.NO);
		_videoViewModel.setSeekTime(_videoControls.getSeekBarProgress(), _videoView, ContentViewModel.DispatchChange.NO);
		// The view model is registered as the fullscreen overlay before the activity starts, so
		// the activity can find it.
		_folioViewModel.setFullscreenVideoOverlay(_videoViewModel);

		Intent i = new Intent(this.getContext(), FullscreenVideoActivity.class);
		// REORDER_TO_FRONT brings an existing FullscreenVideoActivity to the front instead of
		// stacking a second one.
		i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        this.getContext().startActivity(i);

        _launchingFullScreen = false;
	}

	private void playVideo() {
		_videoContainer.setVisibility(VISIBLE);

		// NOTE: Checking the state here prevents us from firing the tracking event more than once.
		if (_videoView.getState() != CustomVideoView.State.UNPREPARED) {
			// An unprepared video gets its start event from onReady once it is ready and playing
			// instead.
			_tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
		}

		_videoView.play();
	}

	private void pause() {
		if (_videoViewModel.model.playInContext) {
			_videoView.pause();
		}

		// DispatchChange.YES notifies other listeners. Passing _videoView as the source lets this
		// view's own handlers skip the change.
		_videoViewModel.setPlaying(false, _videoView, ContentViewModel.DispatchChange.YES);
	}

	private void release() {
		if (_videoViewModel.model.playInContext) {
            // No stop is recorded for a video that was never prepared, or while control is passing
            // to fullscreen.
            if (_videoView.getState() != CustomVideoView.State.UNPREPARED && !_launchingFullScreen) {
                _tracker.trackVideoStop(_videoView.getProgress());
            }
            _videoView.unprepare();
        }
	}

	/**
	 * Cancels any pending start action and clears the played flag. For in-context videos it
	 * records the stop, rewinds to zero without autoplay and hides both container and controls,
	 * then resets the shared view model.
	 */
	private void reset() {
		if (_currentExecutionDelegate != null) {
			_currentExecutionDelegate.cancel();
			_currentExecutionDelegate = null;
		}

        _hasPlayedSinceLastReset = false;

        if (_videoViewModel.model.playInContext) {
            _tracker.trackVideoStop(_videoView.getProgress());
            _videoView.pause();
            _videoView.seekTo(0, false);
            _videoControls.setVisibility(INVISIBLE);
            _videoContainer.setVisibility(INVISIBLE);
        }

        _videoViewModel.reset();
	}

	@Override
	public void onFinishedPlaying() {
		if (_videoViewModel.model.playInContext) {
			_tracker.trackVideoStop(_videoView.getProgress());
		}

		// The finished position is stored so a later toggle or seek can recognise a video that
		// played to its end.
		_videoViewModel.setFinishedSeekTime(_videoView.getProgress());

		// hideWhenFinishedPlaying chooses between a full reset, which hides and rewinds, and a
		// plain pause that keeps the last frame.
		if (_videoViewModel.model.hideWhenFinishedPlaying) {
			_playDelegate.reset();
		} else {
			_playDelegate.pause();
		}

		if (_currentExecutionDelegate != null) {
			// Only reaching the end of playback completes a start action; other paths cancel it.
			_currentExecutionDelegate.done();
			_currentExecutionDelegate = null;
		}
	}

	@Override
	public VideoOverlay getData() {
		return _videoViewModel.model;
	}

	@Override
	public Article getArticle() {
		return _article;
	}

	@Override
	public void onReady() {
        // Records a start only if the video was ready and already playing when it became prepared.
        if (_videoViewModel.model.playInContext && _videoView.getState() == CustomVideoView.State.READY && _videoView.isPlaying()) {
            _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
        }

        // Before any play since the last reset, the saved seek time is restored. For example, a
        // saved time of 12000 and progress of 0 leads to seekTo(12000, true).
        if (!_hasPlayedSinceLastReset && _videoViewModel.getSeekTime() != _videoView.getProgress()) {
            _videoView.seekTo(_videoViewModel.getSeekTime(), true);
        }
	}

	private final Signal.Handler<IPlayable.PlayState> _togglePlayClickedHandler = new Signal.Handler<IPlayable.PlayState>() {
		@Override
		public void onDispatch(IPlayable.PlayState playState) {
			if (playState == IPlayable.PlayState.PLAYING) {
				// If the video sits exactly at its finished position, toggling to play first
				// rewinds to 0 so it replays from the start.
				if (_videoView.getProgress() == _videoViewModel.getFinishedSeekTime()) {
					_videoView.seekTo(0, true);
				}

				_playDelegate.play();
			} else if (playState == IPlayable.PlayState.PAUSED) {
				_playDelegate.pause();
			} else {
				// The controls are expected to dispatch only PLAYING or PAUSED; any other state
				// throws.
				throw new IllegalArgumentException("Unexpected play state: " + playState);
			}
		}
	};

	private final Signal.Handler<Void> _fullScreenClickedHandler = new Signal.Handler<Void>() {
		@Override
		public void onDispatch(Void object) {
			launchFullScreenActivity();
		}
	};

	@Override
	public void executeAction(OverlayAction action, ExecutionDelegate delegate, OnEventOverlayBinding.Type eventType) {
		if (action instanceof StartOverlayAction) {
			// A start action is ignored while an in-context video is already playing. Its delegate
			// is then never stored, completed or canceled.
			if (!_videoViewModel.model.playInContext || !_videoView.isPlaying()) {
				// The previous pending action is canceled before being replaced, so each one ends
				// once.
				if (_currentExecutionDelegate != null) {
					_currentExecutionDelegate.cancel();
				}

				_currentExecutionDelegate = delegate;

				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						_playDelegate.play();
					}
				}; // Run on UI Thread because calling play requires access to the UI.
				// post queues the play on this view's UI thread. The action's delegate completes
				// later, from onFinishedPlaying.
				post(runnable);
			}
		} else if (action instanceof PauseOverlayAction) {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					_playDelegate.pause();
				}
			}; // Run on UI Thread because calling pause requires access to the UI.
			post(runnable);
			// Pause and stop report done() right after queuing, before their runnables have run.
			// Other action types are ignored and their delegate is left untouched.
			delegate.done();
		} else if (action instanceof StopOverlayAction) {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					_playDelegate.reset();
				}
			}; // Run on UI Thread because calling reset requires access to the UI.
			post(runnable);
			delegate.done();
		}
	}

	@Override
	public OnGestureListener getOnGestureListener() {
		// One listener object serves both gesture and double-tap callbacks.
		return _gestureListener;
	}

	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
		return _gestureListener;
	}

	@Override
	public OverlayTracker getTracker() {
		return _tracker;
	}

	@Override
	public void onError(MediaPlayer mp, int what, int extra) {
		// Log the error
		DpsLog.e(DpsLogCategory.VIDEO,
			"An error occurred rendering video overlay (what=%d, extra=%d) (id = %s)",
			what, extra, _videoViewModel.model.id
		);

		// If there is an event currently executing, cancel it
		if (_currentExecutionDelegate != null) {
			_currentExecutionDelegate.cancel();
			_currentExecutionDelegate = null;
		}

        // Unload and rewind happen only if the play delegate accepted the pause.
        if (_playDelegate.pause()) {
            unload();
            _videoView.seekTo(0, false);
        }
	}

	@Override
	public OverlayLifecycleDelegate getLifecycleDelegate() {
		return _lifecycleDelegate;
	}

	@Override
	public IPlayable getPlayDelegate() {
		return _playDelegate;
	}

	@Override
	public void onPlayStateChange(Playing playing) {
		// Mirrors the embedded player's own state changes into the play delegate and records pause
		// or resume at the current progress.
		if (_videoViewModel.model.playInContext) {
            if (playing == Playing.NO) {
                _playDelegate.pause();
                _tracker.trackVideoPause(_videoView.getProgress());
            } else {
                _playDelegate.play();
                _tracker.trackVideoResume(_videoView.getProgress());
            }
		}
	}

	private final Signal.Handler<CustomVideoView> _creatingMediaPlayerHandler = new Signal.Handler<CustomVideoView>() {
		@Override
		public void onDispatch(CustomVideoView object) {
			// Whenever this overlay's player starts creating a media player, it becomes the media
			// manager's focus content.
			_mediaManager.setFocusContent(VideoOverlayView.this);
		}
	};

	private final Signal.Handler<CustomVideoView> _seekChangedHandler = new Signal.Handler<CustomVideoView>() {
		@Override
		public void onDispatch(CustomVideoView object) {
			// Changes made by this view's own video view are skipped to avoid echoing them back.
			if (object != _videoView) {
				// An external seek to the finished position resets a hide-when-finished video. Any
				// other value moves both the player and the seek bar.
				if (_videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime() && _videoViewModel.model.hideWhenFinishedPlaying) {
					_playDelegate.reset();
				} else {
					int seekTime = _videoViewModel.getSeekTime();
					_videoView.seekTo(seekTime, true);
					_videoControls.setSeekBarProgress(seekTime);
				}
			}
		}
	};

	private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>() {
		@Override
		public void onDispatch(Object object) {
			if (object != _videoView) {
				// External changes start playback only for in-context videos; every other change
				// pauses.
				if (_videoViewModel.isPlaying() && _videoViewModel.model.playInContext) {
					_playDelegate.play();
				} else {
					_playDelegate.pause();
				}
			}
		}
	};

	private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			// The hide timer is paused while a finger is down on visible controls and restarted
			// when it lifts.
			if (_videoControls.getVisibility() == VISIBLE) {
				_videoControls.setHideTimerEnabled(false);
			}

			return true;
		}

		@Override
		public boolean onUp(MotionEvent e) {
			if (_videoControls.getVisibility() == VISIBLE) {
				_videoControls.setHideTimerEnabled(true);
			}

			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			boolean hitTarget = true;

            if (!_videoViewModel.model.allowPause) {
                // Taps are ignored for in-context autostarting videos that can't be paused.
                if (_videoViewModel.model.playInContext && _videoViewModel.model.autoStart) {
                    return false;
                }
                DpsLog.w(DpsLogCategory.VIDEO, "video properties invalid: allowPause == false " +
                    "preconditions not met");
            }

            // After an in-context video has played, a tap toggles either the controls or playback.
            // Before that, or for fullscreen-only videos, a tap always calls play.
            if (_videoViewModel.model.playInContext && _hasPlayedSinceLastReset) {
                if (!_videoViewModel.model.allowPause && (!_videoViewModel.model.playInContext || !_videoViewModel.model.autoStart)) {
                    DpsLog.w(DpsLogCategory.VIDEO,
                        "Video authoring is incorrect: video does not support allowPause == false");
                }

                if (_videoViewModel.model.showControlsByDefault) {
                	_tracker.trackStart(false);

                    // Flips the controls, so visible becomes INVISIBLE and hidden becomes VISIBLE.
                    // Only a newly shown bar restarts its hide timer.
                    int newState = _videoControls.getVisibility() == VISIBLE ? INVISIBLE : VISIBLE;
                    _videoControls.setVisibility(newState);

                    if (_videoControls.getVisibility() == VISIBLE) {
                    	_videoControls.setHideTimerEnabled(true);
                    }
                } else {
                    // Without default controls the tap toggles playback, going by the player's
                    // actual state rather than the view model.
                    if (_videoView.getState() == CustomVideoView.State.PLAYING) {
                        _playDelegate.pause();
                    } else {
                        _playDelegate.play();
                    }
                }
            } else {
                _playDelegate.play();
            }

			// Every path that reaches here reports the tap as handled.
			return hitTarget;
		}
	};

	@Override
	public void onWindowSystemUiVisibilityChanged(int visibility) {
		// On API 16 the playing video view can freeze when the system UI visibility changes.
		// Invalidating the video view works around this.
		int apiVersion = android.os.Build.VERSION.SDK_INT;
		if (apiVersion == Build.VERSION_CODES.JELLY_BEAN) {
			if (_videoView != null && _videoView.isPlaying()) {
				// The delayed invalidate is only scheduled when the fullscreen flag is set while
				// an embedded video is playing; it runs 400 ms later.
				if ((visibility & SYSTEM_UI_FLAG_FULLSCREEN) != 0) {
					postDelayed(new Runnable() {
						@Override
						public void run() {
							DpsLog.d(DpsLogCategory.ACTIVITY, "Invalidating video to prevent freezing.");
							_videoView.invalidate();
						}
					}, 400);
				}
			}
		}
	}
}
