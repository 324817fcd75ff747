/*
 * Frame-sequence settings: interaction flags, 16 frames per second, autostart and looping options,
 * and per-orientation frame lists.
 */
package com.aldero.toolkit.foliomodel;

import java.util.List;

public class ImageSequenceOverlay extends Overlay {
	public boolean circularViewEnabled  = true;
	public boolean swipeEnabled = true;
	public boolean tapEnabled = true;
	public float framesPerSecond = 16;
	public boolean autoStart  = false;
	public int autoStartDelay = 0;
	/**
	 * Unlike actions, this loop count defaults to 0.
	 */
	public int loopCount = 0;
	public boolean autoPlayStopAtLast = false;
	public boolean reverseImageOrder = false;
	public List<Asset> portraitAssets;
	public List<Asset> landscapeAssets;

	public ImageSequenceOverlay(String id) {
		super(id);
	}
}
