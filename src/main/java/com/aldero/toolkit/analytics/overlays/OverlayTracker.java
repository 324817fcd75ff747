package com.aldero.toolkit.analytics.overlays;

import android.graphics.Rect;

import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.analytics.EngagementType;
import com.aldero.toolkit.analytics.TrackerService;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.foliomodel.Dimension;
import com.aldero.toolkit.foliomodel.LayoutType;
import com.aldero.toolkit.foliomodel.Overlay;
import com.aldero.toolkit.foliomodel.parser.OverlayType;
import com.aldero.toolkit.folioview.controller.FolioViewUtils;
import com.aldero.toolkit.model.Article;

import javax.inject.Inject;

/**
 * Tracks events related to Overlays.
 *
 */
public class OverlayTracker {

	@Inject
	protected TrackerService _trackerService;
	@Inject
	FolioViewUtils _folioViewUtils;

	/**
	 * Index of the article in the folio, read once at construction.
	 */
	protected int _stackIndex;
	protected int _screenIndex;
	protected String _overlayName;
	protected OverlayType _overlayType;
	protected OverlayTracker _parent;
	/**
	 * When false, this tracker sends no start or stop events itself, but still forwards
	 * user-initiated starts to its parent.
	 */
	protected boolean _ownTrackingEnabled;

	/**
	 * Constructor.
	 * @param overlay The Overlay reference.
	 * @param article The Article that the Overlay belongs to.
	 * @param overlayType The Overlay type.
	 */
	public OverlayTracker(Overlay overlay, Article article, OverlayType overlayType) {
		// Overlay and article must be non-null here.
		_overlayName = overlay.id;
		_overlayType = overlayType;
		_ownTrackingEnabled = true;

		// get info from article and overlay
		_stackIndex = article.getIndex();

		// supply dependencies
		MainApplication.getApplication().getApplicationGraph().inject(this);

		// compute screen index
		_screenIndex = computeScreenIndex(overlay, article);
	}

	/**
	 * Calculates the signed integer screen index used by analytics, which is the column or row
	 * index of the screen in horizontal or vertical layouts, respectively.  Smooth-scrolling
	 * articles always yield 0.
	 * @param overlay The Overlay.
	 * @param article The Article.
	 * @return The screen index, or -1 if the Overlay bounds are unavailable.
	 */
	protected int computeScreenIndex(Overlay overlay, Article article) {
		// Smooth-scrolling articles keep 0 because the screen index is not computed for them.
		int screenIndex = 0;
		if (!_folioViewUtils.isCurrentArticleSmoothscrolling(article)) {
			Rect curOverlayBounds = _folioViewUtils.getCurrentOverlayBounds(overlay, article);
			Dimension curDimensions = _folioViewUtils.getCurrentFolioDimensions(article.getFolio());
			// -1 marks unknown bounds; the dimensions are fetched before this check but not used
			// on this path.
			if (curOverlayBounds == null) {
				DpsLog.w(DpsLogCategory.ANALYTICS, "overlayBounds is null");
				screenIndex = -1;
			} else {
				// Integer division of the overlay centre by the screen size gives the screen
				// number, e.g. centerY 2500 with height 1024 gives screen 2; a zero width or
				// height would throw.
				screenIndex = (_folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.VERTICAL)
						? curOverlayBounds.centerY() / curDimensions.height
						: curOverlayBounds.centerX() / curDimensions.width;
			}
		}
		return screenIndex;
	}

	/**
	 * Track the view of the Overlay.
	 */
	public void trackView() {
		_trackerService.trackFolioOverlayView(_overlayName, _overlayType, _stackIndex, _screenIndex);
	}

	/**
	 * Track a user-initiated start of this Overlay triggered by an inner Overlay, and pass it
	 * up to the parent Overlay, if any.
	 * @param triggeringOverlayName The name of the Overlay that directly triggered this start event,
	 * if any.
	 * @param triggeringType The OverlayType of the Overlay that directly triggered this start event,
	 * if any.
	 */
	protected void trackUserInitiatedStartTriggeredByInnerOverlay(String triggeringOverlayName, OverlayType triggeringType) {
		// handle own tracking
		doOwnTrackStart(false, triggeringOverlayName, triggeringType);
		// handle parent overlay tracking
		if (_parent != null) {
			// Recurses up the whole parent chain, reporting the original triggering overlay at
			// every level rather than the intermediate one.
			_parent.trackUserInitiatedStartTriggeredByInnerOverlay(triggeringOverlayName, triggeringType);
		}
	}

	/**
	 * Track the start of the Overlay.
	 * @param autoStart Flag indicating whether the tracking is related to an automatic start.
	 */
	public void trackStart(boolean autoStart) {
		// handle own tracking
		doOwnTrackStart(autoStart, null, null);
		// handle parent overlay tracking if this is a user-initiated start
		if ((_parent != null) && !autoStart) {
			// Auto starts stay local; only user-initiated starts are reported to ancestors, with
			// this overlay named as the trigger.
			_parent.trackUserInitiatedStartTriggeredByInnerOverlay(_overlayName, _overlayType);
		}
	}

	/**
	 * Implements the Overlay-specific Start event dispatching.
	 * @param autoStart Flag indicating whether the tracking is related to an automatic start.
	 * @param triggeringOverlayName The name of the Overlay that directly triggered this start event,
	 * if any.
	 * @param triggeringType The OverlayType of the Overlay that directly triggered this start event,
	 * if any.
	 */
	protected void doOwnTrackStart(boolean autoStart, String triggeringOverlayName, OverlayType triggeringType) {
		// Triggering name and type are null for a direct start.
		if (_ownTrackingEnabled) {
			_trackerService.trackFolioOverlayStarted(_overlayName, _overlayType, _stackIndex,
					_screenIndex, autoStart ? EngagementType.AUTO_STARTED : EngagementType.USER_INITIATED,
					triggeringOverlayName, triggeringType);
		}
	}

	/**
	 * Track the stop of the Overlay.
	 */
	public void trackStop() {
		if (_ownTrackingEnabled) {
			_trackerService.trackFolioOverlayStopped(_overlayName, _overlayType);
		}
	}

	/**
	 * Sets the parent OverlayTracker that manages the nesting of Overlays.
	 * @param parent The OverlayTracker of the parent Overlay, or null for this Overlay to be orphaned.
	 */
	public void setParent(OverlayTracker parent) {
		_parent = parent;
	}

	/**
	 * Sets whether the Overlay tracking is enabled.  This is applicable when there is nested
	 * sub-tracking made by inner Overlays.
	 * @param enable True if enabled, false otherwise.  Default is enabled.
	 */
	public void setOwnTrackingEnabled(boolean enable) {
		_ownTrackingEnabled = enable;
	}

}
