package com.aldero.toolkit.analytics.overlays;

/**
 * Interface that Overlays should implement if they require tracking functionality
 *
 */
public interface ITrackableOverlay {

	/**
	 * Gets and returns the analytics OverlayTracker that this Overlay uses to track itself.
	 * @return The analytics OverlayTracker.
	 */
	public OverlayTracker getTracker();

}
