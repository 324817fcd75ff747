/*
 * Keeps the play state and volume for a playable content item without driving any media itself.
 * play, pause and reset each change the state only from the states they allow, and each returns
 * whether the state changed. They report through the single listener, passing the wrapped content
 * and the new state. Volume is only range-checked and stored.
 */
package com.aldero.toolkit.content.delegates;

import com.aldero.toolkit.content.IPlayableContent;

public class ContentPlayDelegate implements IPlayable {

	private final IPlayableContent _playable;
	private PlayState _state = PlayState.RESET;
	private OnPlayStateChangedListener _listener;
	
	private float _volume = 1f;

	public ContentPlayDelegate(IPlayableContent playable) {
		_playable = playable;
	}
	
	@Override
	public boolean play() {
		boolean didPlay = false;
		
		// Play works from RESET or PAUSED; a second call while PLAYING returns false and sends no
		// notice.
		if (_state != PlayState.PLAYING) {
			_state = PlayState.PLAYING;
			didPlay = true;
			if (_listener != null) {
				_listener.onPlayStateChange(_playable, PlayState.PLAYING);
			}
		}
		
		return didPlay;
	}
	
	@Override
	public boolean pause() {
		boolean didPause = false;
		
		if (_state == PlayState.PLAYING) {
			_state = PlayState.PAUSED;
			didPause = true;
			if (_listener != null) {
				_listener.onPlayStateChange(_playable, PlayState.PAUSED);
			}
		}
		
		return didPause;
	}
	
	@Override
	public void release() {
		if (_state == PlayState.PLAYING) {
		
		}
	}
	
	@Override
	public boolean reset() {
		boolean didReset = false;
		if (_state != PlayState.RESET) {
			_state = PlayState.RESET;
			didReset = true;
			if (_listener != null) {
				_listener.onPlayStateChange(_playable, PlayState.RESET);
			}
		}
		return didReset;
	}
	
	@Override
	public PlayState getPlayState() {
		return _state;
	}
	
	@Override
	public void setOnPlayStateChangedListener(OnPlayStateChangedListener listener) {
		_listener = listener;
	}
	
	@Override
	public boolean changeVolume(float volume) {
		boolean didVolumeChange = false;
		
		// Both 0 and 1 are accepted; 1.5 or -0.1 throws before any state changes.
		if (volume < 0 || volume > 1) {
			throw new IllegalArgumentException("Volume must fall within the range of 0 and 1 inclusive.");
		}
		
		if (_volume != volume) {
			_volume = volume;
			didVolumeChange = true;
		}
		return didVolumeChange;
	}
	
	@Override
	public float getVolume() {
		return _volume;
	}
}
