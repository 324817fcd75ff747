package com.aldero.toolkit.analytics.overlays;

import com.aldero.toolkit.foliomodel.Overlay;
import com.aldero.toolkit.foliomodel.parser.OverlayType;
import com.aldero.toolkit.model.Article;

/**
 * Tracks Overlay start events.  This tracker allows nested views inside an Overlay to throttle
 * their start events to avoid duplication.
 *
 */
public class OverlayStartTracker extends OverlayTracker {

	/**
	 * Set on the first start and cleared on stop, so repeated starts between a start and a stop
	 * send one event only.
	 */
	private boolean _isStartAlreadyTracked;

	/**
	 * Constructor.
	 * @param overlay The Overlay reference.
	 * @param article The Article that the Overlay belongs to.
	 * @param overlayType The Overlay type.
	 */
	public OverlayStartTracker(Overlay overlay, Article article, OverlayType overlayType) {
		super(overlay, article, overlayType);
	}

	@Override
	public void trackStart(boolean autoStarted) {
		// Duplicate starts from nested views are dropped here; because the parent is only notified
		// through super, a dropped start also never reaches the parent.
		if (!_isStartAlreadyTracked) {
			_isStartAlreadyTracked = true;
			super.trackStart(autoStarted);
		}
	}

	@Override
	public void trackStop() {
		// A stop without a recorded start is ignored, so stop events are never sent unmatched.
		if (_isStartAlreadyTracked) {
			_isStartAlreadyTracked = false;
			super.trackStop();
		}
	}

	/**
	 * Queries the status of whether the Overlay start event has already been flagged.
	 * If the start event was already sent, future start events will be throttled until stop.
	 * @return True if already sent, false otherwise.
	 */
	public boolean isStartAlreadyTracked() {
		return _isStartAlreadyTracked;
	}

	/**
	 * Sets whether the Overlay start event has already been flagged.
	 * @param value True to mark the start event as already tracked, false otherwise.
	 */
	public void setStartAlreadyTracked(boolean value) {
		_isStartAlreadyTracked = value;
	}
}
