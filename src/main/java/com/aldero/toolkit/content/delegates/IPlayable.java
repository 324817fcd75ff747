package com.aldero.toolkit.content.delegates;

import com.aldero.toolkit.content.IPlayableContent;

/**
 * Play state and volume control for playable content.
 */
public interface IPlayable {
	/**
	 * Indicates the state of the playable item
	 */
	public enum PlayState {
		/** The playback of the item is not started or has been reset.*/
		RESET,
		/**The playback of the item has started.*/
		PLAYING,
		/**The playback of the item has been paused.*/
		PAUSED
	}
	
	/**
	 * @return true if the play state changed to playing, false otherwise
	 */
	public boolean play();
	
	/**
	 * @return true if the play state changed to paused, false otherwise
	 */
	public boolean pause();
	
	/**
	 * Cleans up any resources allocated for media playback
	 */
	public void release();
	
	/**
	 * @return true if the play state changed to reset, false otherwise
	 */
	public boolean reset();
	
	/**@return the current play state*/
	public PlayState getPlayState();
	
	/** @param listener The listener that will be notified when the play state has changed*/
	public void setOnPlayStateChangedListener(OnPlayStateChangedListener listener);
	
	/**
	 * @param percentVolume float ranging from 0 -> 1 where 0 is silent and 1 is maximum volume
	 * @return true if the volume was actually changed, false otherwise
	 */
	public boolean changeVolume(float percentVolume);
	
	/** @return the volume percentage as a float from 0-1 */
	public float getVolume();

	/**
	 * Listener for when the play state changes
	 */
	public interface OnPlayStateChangedListener {
		
		/**
		 * Called when the play state changes
		 * @param newState the new play state
		 */
		public void onPlayStateChange(IPlayableContent playable, PlayState newState);
	}
}
