/*
 * Fullscreen player for the folio's current video overlay, whose shared view model holds the seek
 * time and playing state that the inline view also uses. onCreate wires the video view, the
 * controls and the signal handlers. onResume prepares the video, onReady seeks and possibly
 * auto-plays, and onPause saves progress and unprepares. onDestroy re-sends the saved state with
 * dispatch when finishing. Analytics events go to the overlay's tracker, and
 * _needsAnalyticsStartEvent decides between a start and a resume event when playback begins.
 */
package com.aldero.toolkit.content.overlays;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.R;
import com.aldero.toolkit.analytics.overlays.VideoOverlayTracker;
import com.aldero.toolkit.content.delegates.IPlayable;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.foliomodel.VideoOverlay;
import com.aldero.toolkit.folioview.model.ContentViewModel;
import com.aldero.toolkit.folioview.model.FolioViewModel;
import com.aldero.toolkit.folioview.model.VideoOverlayViewModel;
import com.aldero.toolkit.signal.Signal;
import com.aldero.toolkit.utils.DeviceUtils;
import com.aldero.toolkit.utils.DpsActivity;

import javax.inject.Inject;

public class FullscreenVideoActivity
        extends DpsActivity
            implements CustomVideoView.OnErrorListener,
                       CustomVideoView.OnFinishedListener,
                       CustomVideoView.OnReadyListener {

    /**
     * Filled in the constructor, so they are usable before onCreate.
     */
    @Inject FolioViewModel _folioViewModel;
    @Inject DeviceUtils _deviceUtils;

    /**
     * Set in onCreate and never null afterwards, because onCreate throws otherwise.
     */
    private VideoOverlayViewModel _videoViewModel;
    private VideoOverlayTracker _tracker;
    private CustomVideoView _videoView = null;
    private FullscreenCustomVideoControls _videoControls = null;

    /**
     * True only until the first onReady, so an overlay not played in context auto-starts once and
     * not after every resume.
     */
    private boolean _isFirstTimeBeingReady = true;

    // Set on every resume and cleared once playback has started on its own.
    // The play button handler uses it to know whether to track a video_start
    // event or just a video_resume event.
    private boolean _needsAnalyticsStartEvent = false;

    // This flag stores whether we are in Immersive Mode or not.
    private final boolean _immersiveModeEnabled;

    //-----------------------------------------------------------------------------
    // Constructor
    //-----------------------------------------------------------------------------

    public FullscreenVideoActivity() {
        // Injection must come before the next line, which reads _deviceUtils to set the final
        // immersive flag.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _immersiveModeEnabled = _deviceUtils.isImmersiveModeEnabled();
    }

    //-----------------------------------------------------------------------------
    // Activity Lifecycle
    //-----------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        _videoViewModel = _folioViewModel.getFullscreenVideoOverlay();
        if(_videoViewModel == null) {
            throw new IllegalStateException("View model did not contain the video overlay");
        }

        _tracker = _videoViewModel.getTracker();
        // Lets this activity close itself when something else stops the shared video.
        _videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);

        VideoOverlay videoOverlay = _videoViewModel.model;

        setContentView(R.layout.activity_fullscreen_video);

        //Set up the video view
        _videoView = (CustomVideoView)findViewById(R.id.fullscreen_video_view_content);
        _videoView.setDataUri(videoOverlay.uri);
        _videoView.addOnReadyListener(this);
        _videoView.addOnFinishedListener(this);
        _videoView.addOnErrorListener(this);
        _videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoOverlay videoOverlay = _videoViewModel.model;
                // Without allowPause a tap does nothing, so the controls stay hidden and playback
                // can't be paused.
                if(videoOverlay.allowPause) {
                    toggleControlVisibility();
                }
            }
        });

        //Set up controls
        _videoControls = (FullscreenCustomVideoControls) findViewById(R.id.fullscreen_video_view_controls);
        _videoControls.setCustomVideoView(_videoView);
        // Controls stay hidden until a tap shows them.
        _videoControls.setVisibility(View.INVISIBLE);
        _videoControls.setFullscreenState(CustomVideoControls.FullscreenState.YES);
        // Both handlers are fields, so they exist before this registration runs.
        _videoControls.getFullscreenClickedSignal().add(_fullscreenButtonClickedHandler);
        _videoControls.getTogglePlayClickedSignal().add(_togglePlayButtonClickedHandler);

        //If we revisited a video at exactly the seek time where it previously
        //finished, reset the view model so it plays from the start.
        if(_videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime())
            _videoViewModel.reset();
    }

    @Override
    public void onReady() {
        // Positions controls from their height, which is known by the time the video is ready.
        adjustVideoControlsPositionInImmersiveMode();

        int currentProgressTime = _videoViewModel.getSeekTime();
        // Resumes where the view model left off, for example where the inline video stopped or
        // where onPause saved progress.
        _videoView.seekTo(currentProgressTime, true);
        _videoControls.setSeekBarProgress(currentProgressTime);

        // && binds tighter than ||, so this plays if the model says playing, or on the first ready
        // of an overlay not played in context. After a plain pause and return, isPlaying was
        // stored false, so playback waits for the play button.
        if(_videoViewModel.isPlaying() || !_videoViewModel.model.playInContext && _isFirstTimeBeingReady){
            // Start is tracked right here, so the play handler must not track it again.
            _needsAnalyticsStartEvent = false;

            // A video that is not played in context starts here; otherwise the
            // playback continues where the inline video left off.
            if(!_videoViewModel.model.playInContext) {
                _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
            } else {
                _tracker.trackVideoResume(_videoView.getProgress());
            }
            _videoView.play();
        }

        _isFirstTimeBeingReady = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation changes the display's real height, so the controls' top margin is recomputed.
        adjustVideoControlsPositionInImmersiveMode();
    }

    @Override
    public void onFinishedPlaying() {
        _tracker.trackVideoStop(_videoView.getProgress());
        // Stored before the reset so a later visit can compare it to the seek time in onCreate.
        _videoViewModel.setFinishedSeekTime(_videoView.getProgress());

        // Return the view model to its default state (seek time 0, not playing)
        // before closing the activity.
        _videoViewModel.reset();
        // finish triggers onDestroy, which dispatches the reset state with isFinishing true.
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Read before the branch below, because it decides whether the current playing state is
        // kept.
        boolean finishingOrChangingConfig = isFinishing() || isChangingConfigurations();
        if(_videoView.isPrepared()) {
            // DispatchChange.NO stores the value silently. Listeners are told only in onDestroy,
            // when the activity finishes.
            _videoViewModel.setSeekTime(_videoView.getProgress(), _videoView, ContentViewModel.DispatchChange.NO);

            // If the user left this activity in any other way, don't resume the video when they come back.
            // If the activity is finishing or being recreated for a configuration change, keep the current
            // playing state so that it can be picked up again.
            if(finishingOrChangingConfig) {
                _videoViewModel.setPlaying(_videoView.getState() == CustomVideoView.State.PLAYING, _videoView, ContentViewModel.DispatchChange.NO);
            } else {
                _videoViewModel.setPlaying(false, _videoView, ContentViewModel.DispatchChange.NO);
            }
        }

        // A pause event is tracked only if the video was actually playing.
        if(_videoView.getState() == CustomVideoView.State.PLAYING) {
           _tracker.trackVideoPause(_videoView.getProgress());
            _videoView.pause();
        }

        // Releases playback resources; onResume calls prepare again.
        _videoView.unprepare();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stays true until onReady auto-plays or the play button tracks the start.
        _needsAnalyticsStartEvent = true;
        _videoView.prepare();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // On a configuration change the recreated activity picks up the stored state, so only a
        // real finish dispatches it with YES to observers.
        if(isFinishing()) {
            _videoViewModel.setPlaying(_videoViewModel.isPlaying(), _videoView, ContentViewModel.DispatchChange.YES);
            _videoViewModel.setSeekTime(_videoViewModel.getSeekTime(), _videoView, ContentViewModel.DispatchChange.YES);
            // Videos that are not played in context track their stop here
            if(!_videoViewModel.model.playInContext) {
                // In-context videos continue inline, so their stop isn't tracked here.
                _tracker.trackVideoStop(_videoView.getProgress());
            }
        }
        // Runs whether or not the activity is finishing.
        _videoView.close();
    }

    @Override
    public void finish() {
        super.finish();
        // Zero resources disable the exit animation.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Restart the activity for the new intent.
        recreate();
    }

    //-----------------------------------------------------------------------------
    // Listeners
    //-----------------------------------------------------------------------------
    @Override
    public void onError(MediaPlayer mediaPlayer, int whatError, int extra) {
        // The error is logged and then handled like the end of playback: stop is tracked, the
        // model is reset and the activity closes.
        DpsLog.e(DpsLogCategory.VIDEO, "An error occured while rendering fullscreen video (what=%d, extra=%d).", whatError, extra);
        onFinishedPlaying();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean wasEventDispatched = super.dispatchTouchEvent(ev);
        // While controls are shown, the hide timer pauses on touch down and restarts on touch up,
        // so they don't vanish mid-touch. The event is still dispatched first.
        if(_videoControls.getVisibility() == View.VISIBLE) {
            if(ev.getAction() == MotionEvent.ACTION_DOWN) {
                _videoControls.setHideTimerEnabled(false);
            }
            else if(ev.getAction() == MotionEvent.ACTION_UP) {
                _videoControls.setHideTimerEnabled(true);
            }
        }
        return wasEventDispatched;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A finishing activity tracks its stop in onDestroy for videos not played in context, and
        // a configuration change isn't a stop, so only other exits, such as going to the
        // background, are tracked here.
        if(!isChangingConfigurations() && !isFinishing()) {
            _tracker.trackVideoStop(_videoView.getProgress());
        }
    }

    //-----------------------------------------------------------------------------
    // Signal Handlers
    //-----------------------------------------------------------------------------
    private Signal.Handler<Void> _fullscreenButtonClickedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            // The fullscreen button on these controls exits fullscreen.
            finish();
        }
    };

    private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>() {
        @Override
        public void onDispatch(Object data) {
            // Acts only when the model now reports not playing: the video is closed and the
            // activity finishes.
            if(data != this && !_videoViewModel.isPlaying()) {
                //Something external set isPlaying to false. We need to get rid of this Activity.
                _videoView.close();
                finish();
            }
        }
    };

    private final Signal.Handler<IPlayable.PlayState> _togglePlayButtonClickedHandler = new Signal.Handler<IPlayable.PlayState>() {
        @Override
        public void onDispatch(IPlayable.PlayState playState) {
            // The first play after a resume without auto-play tracks trackStart, video start and
            // resume. Later plays track only resume.
            if(playState == IPlayable.PlayState.PLAYING) {
                // Check for _needsAnalyticsStartEvent in case playback did not start
                // on its own after this activity resumed.
                if(_needsAnalyticsStartEvent) {
                    _needsAnalyticsStartEvent = false;
                    _tracker.trackStart(/*didInteract:*/false);
                    _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
                }
                _tracker.trackVideoResume(_videoView.getProgress());
                _videoView.play();
            } else if(playState == IPlayable.PlayState.PAUSED) {
                _tracker.trackVideoPause(_videoView.getProgress());
                _videoView.pause();
            } else {
                // Any other play state is rejected.
                throw new IllegalArgumentException("Unexpected play state: " + playState);
            }
        }
    };

    //-----------------------------------------------------------------------------
    // Local Logic
    //-----------------------------------------------------------------------------
    private void toggleControlVisibility() {
        // Every tap on the video counts as a start interaction, whether it shows or hides the
        // controls.
        _tracker.trackStart(/*didInteract:*/false);
        // The hide timer is stopped before hiding and started only after showing.
        if(_videoControls.getVisibility() == View.VISIBLE) {
            _videoControls.setHideTimerEnabled(false);
            _videoControls.setVisibility(View.INVISIBLE);
        } else {
            _videoControls.setVisibility(View.VISIBLE);
            _videoControls.setHideTimerEnabled(true);
        }
    }

    @SuppressLint("NewApi")
    private void adjustVideoControlsPositionInImmersiveMode() {
        // Outside immersive mode the layout's own placement is left unchanged.
        if(_immersiveModeEnabled) {
            Point size = new Point();
            // The real size includes the area behind the system bars.
            getWindowManager().getDefaultDisplay().getRealSize(size);
            // Fresh params drop the layout file's rules, leaving wrap width, the current height
            // and a top margin.
            RelativeLayout.LayoutParams videoControlParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, _videoControls.getHeight());
            // Example: real height 1920, controls 120 and nav bar 144 give topMargin 1656, so the
            // controls sit just above the navigation bar.
            videoControlParams.topMargin = size.y - _videoControls.getHeight() - _deviceUtils.getSoftNavigationBarHeight();
            _videoControls.setLayoutParams(videoControlParams);
        }
    }
}
