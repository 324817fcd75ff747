/*
 * Lays play/pause, fullscreen and seek controls over a CustomVideoView and reports button clicks
 * as signals rather than acting on them. The constructor injects the SignalFactory, creates both
 * signals, then inflates the layout and wires the widgets. setCustomVideoView subscribes to the
 * video's ready, progress and play-state callbacks, which set the seek range, the seek position
 * and the play icon. Clicks and user seeks restart a four-second timer that hides the overlay.
 */
package com.aldero.toolkit.content.overlays;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.R;
import com.aldero.toolkit.content.delegates.IPlayable;
import com.aldero.toolkit.signal.Signal;
import com.aldero.toolkit.signal.SignalFactory;

import javax.inject.Inject;

/**
 * Video controls overlay, for placing on top of a CustomVideoView.
 * It handles play/pause, seek and the fullscreen toggle.
 */
public class CustomVideoControls extends FrameLayout implements
	SeekBar.OnSeekBarChangeListener,
	CustomVideoView.OnPlayStateChangeListener,
	CustomVideoView.OnProgressListener,
	CustomVideoView.OnReadyListener
{
	/**
	 * Dispatched with a null payload; the button's icon changes only through setFullscreenState.
	 */
	private final SignalFactory.SignalImpl<Void> _fullscreenClickedSignal;

	/**
	 * Carries the requested state, PAUSED if the video was playing at click time and PLAYING
	 * otherwise; the video itself is not touched here.
	 */
	private final SignalFactory.SignalImpl<IPlayable.PlayState> _togglePlayClickedSignal;

	@Inject
	SignalFactory _signalFactory;

	private final ImageButton _togglePlayButton;

	private final ImageButton _fullscreenButton;

	protected CustomVideoView _videoView;

	/**
	 * Holds whether playback ran when a seek drag began, so onStopTrackingTouch can resume it.
	 */
	private boolean _wasPlaying;

	private final SeekBar _seekBar;

	/**
	 * SeekBar clamps progress to its max, so a value set before the duration is known is kept here
	 * for onReady. For example, 5000 set while max is 100 shows 100, and onReady reapplies 5000
	 * once max is the duration.
	 */
	private int _seekToWhenReady;

	private Runnable _hideControlsRunnable = new Runnable() {

		@Override
		public void run()
		{
			// INVISIBLE keeps the overlay's layout space.
			CustomVideoControls.this.setVisibility(View.INVISIBLE);
		}
	};

	public CustomVideoControls(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);

		_seekToWhenReady = 0;

		_togglePlayClickedSignal = _signalFactory.createSignal();
		_fullscreenClickedSignal = _signalFactory.createSignal();

		inflate(getContext(), R.layout.view_video_controls, this);

		_togglePlayButton = (ImageButton) findViewById(R.id.ui_play_button);
		_togglePlayButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// Clicks are ignored, with no timer restart, until a video view is set.
				if (_videoView != null)
				{
					if (_videoView.isPlaying())
					{
						_togglePlayClickedSignal.dispatch(IPlayable.PlayState.PAUSED);
					}
					else
					{
						_togglePlayClickedSignal.dispatch(IPlayable.PlayState.PLAYING);
					}
					setHideTimerEnabled(true);
				}
			}
		});

		_fullscreenButton = (ImageButton) findViewById(R.id.ui_fullscreen_button);
		_fullscreenButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				_fullscreenClickedSignal.dispatch(null);
				setHideTimerEnabled(true);
			}
		});

		_seekBar = (SeekBar) findViewById(R.id.ui_seek_bar);
		_seekBar.setOnSeekBarChangeListener(this);
	}

	public void setCustomVideoView(CustomVideoView videoView)
	{
		// Drops the previous video's listeners so its callbacks no longer drive this overlay;
		// videoView must be non-null.
		if (_videoView != null)
		{
			_videoView.removeOnReadyListener(this);
			_videoView.removeOnProgressListener(this);
			_videoView.removeOnPlayStateChangeListener(this);
		}

		_videoView = videoView;

		_videoView.addOnReadyListener(this);
		_videoView.addOnProgressListener(this);
		_videoView.addOnPlayStateChangeListener(this);
	}

	public int getSeekBarProgress()
	{
		return _seekBar.getProgress();
	}

	public void setSeekBarProgress(int progress)
	{
		_seekToWhenReady = progress;
		_seekBar.setProgress(progress);
	}

	public void setHideTimerEnabled(boolean enabled)
	{
		// While the overlay is not visible, neither starts nor cancels a hide.
		if (getVisibility() == View.VISIBLE)
		{
			if (enabled)
			{
				// Removing first restarts the 4000 ms countdown instead of queuing a second hide.
				removeCallbacks(_hideControlsRunnable);
				postDelayed(_hideControlsRunnable, 4000);
			}
			else
			{
				removeCallbacks(_hideControlsRunnable);
			}
		}
	}

	void setFullscreenState(FullscreenState state)
	{
		if (state == null)
		{
			throw new IllegalArgumentException("State must be non-null!");
		}

		// Fullscreen shows the minimize icon; NO shows maximize.
		if (state == FullscreenState.YES)
		{
			_fullscreenButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_media_minimize));
		}
		else
		{
			_fullscreenButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_media_maximize));
		}
	}

	Signal<IPlayable.PlayState> getTogglePlayClickedSignal()
	{
		return _togglePlayClickedSignal;
	}

	Signal<Void> getFullscreenClickedSignal()
	{
		return _fullscreenClickedSignal;
	}

	/**
	 * Sets the seek bar range to the video's duration and applies the
	 * pending seek position.
	 */
	@Override
	public void onReady()
	{
		if (_videoView != null)
		{
			_seekBar.setMax(_videoView.getDuration());
			_seekBar.setProgress(_seekToWhenReady);
		}
	}

	@Override
	public void onProgress(int progress)
	{
		// Set in code, so onProgressChanged gets fromUser false and does not seek back.
		_seekBar.setProgress(progress);
	}

	@Override
	public void onPlayStateChange(CustomVideoView.OnPlayStateChangeListener.Playing playState)
	{
		Resources resources = getResources();

		if (playState == CustomVideoView.OnPlayStateChangeListener.Playing.YES)
		{
			_togglePlayButton.setImageDrawable(resources.getDrawable(R.drawable.ic_media_pause));
		}
		else
		{
			_togglePlayButton.setImageDrawable(resources.getDrawable(R.drawable.ic_media_play));
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Only user drags seek the video.
		if (_videoView != null && fromUser)
		{
			_videoView.seekTo(_seekBar.getProgress(), true);
			setHideTimerEnabled(true);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		if (_videoView != null)
		{
			// _wasPlaying is set only here and cleared when the drag ends.
			if (_videoView.getState() == CustomVideoView.State.PLAYING)
				_wasPlaying = true;

			// Pauses for the whole drag, so the seeks made in onProgressChanged happen while
			// paused.
			_videoView.pause();
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		if (_videoView != null)
		{
			if (_wasPlaying)
			{
				// Resumes only if the video was playing when the drag started.
				_videoView.play();
			}
			_wasPlaying = false;
		}
	}

	public static enum FullscreenState
	{
		YES, NO
	}
}
