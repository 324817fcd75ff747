/*
 * Slideshow playback action with a 2000 ms default delay and direction, toggle and stop-at-end
 * options.
 */
package com.aldero.toolkit.foliomodel;

public final class PlaySlideshowOverlayAction extends OverlayAction {
	public boolean stopAtEnd = false;
	public int delayInMs = 2000;
	public boolean reverseDirection = false;
	public boolean toggle = false;
	public int stateTransitionDurationInMs = 0;
}
