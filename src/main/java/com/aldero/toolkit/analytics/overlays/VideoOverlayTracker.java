package com.aldero.toolkit.analytics.overlays;

import com.aldero.toolkit.foliomodel.Overlay;
import com.aldero.toolkit.foliomodel.parser.OverlayType;
import com.aldero.toolkit.model.Article;

/**
 * Extends the basic overlay tracker to handle video tracking
 *
 */
public class VideoOverlayTracker extends OverlayTracker {

	/**
	 * Starts true so the first video start is sent; later starts are suppressed until a stop.
	 */
	private boolean _shouldSendVideoStart = true;

	/**
	 * @param overlay The Overlay reference.
	 * @param article The Article that the Overlay belongs to.
	 */
	public VideoOverlayTracker(Overlay overlay, Article article) {
		super(overlay, article, OverlayType.VIDEO);
	}

	/**
	 * Used when a video starts
	 * @param timeStampInMillis The time in milliseconds elapsed at the video when starting.
	 * @param quality The quality of the video.
	 */
	public void trackVideoStart(int timeStampInMillis, int quality) {
		// Repeated start calls, such as seeking while playing, send only one start until
		// trackVideoStop rearms the flag.
		if (_shouldSendVideoStart) {
			_shouldSendVideoStart = false;
			_trackerService.trackFolioVideoOverlayStarted(_overlayName, _stackIndex, _screenIndex, timeStampInMillis, quality);
		}
	}

	/**
	 * Used when a video stops
	 * @param timeStampInMillis The time in milliseconds elapsed at the video when stopping.
	 */
	public void trackVideoStop(int timeStampInMillis) {
		// Rearmed on every stop, even one without a matching start; the stop event itself is
		// always sent.
		_shouldSendVideoStart = true;
		_trackerService.trackFolioVideoOverlayStopped(_overlayName, _stackIndex, _screenIndex, timeStampInMillis);
	}

	/**
	 * Used when a video pauses
	 * @param timeStampInMillis The time in milliseconds elapsed at the video when pausing.
	 */
	public void trackVideoPause(int timeStampInMillis) {
		// Pause and resume do not touch the start flag, so resuming never sends a second start.
		_trackerService.trackFolioVideoOverlayPaused(_overlayName, _stackIndex, _screenIndex, timeStampInMillis);
	}

	/**
	 * Used when a video resumes
	 * @param timeStampInMillis The time in milliseconds elapsed at the video when resuming.
	 */
	public void trackVideoResume(int timeStampInMillis) {
		_trackerService.trackFolioVideoOverlayResumed(_overlayName, _stackIndex, _screenIndex, timeStampInMillis);
	}

}
