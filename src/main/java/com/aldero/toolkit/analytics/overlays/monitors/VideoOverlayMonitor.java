/*
 * Reuses the start events cached by the stop monitor to fill in later video events, either by
 * copying a start's engagement type onto a video event or by retyping the cached start itself as a
 * milestone event.
 */
package com.aldero.toolkit.analytics.overlays.monitors;

import com.aldero.toolkit.analytics.AnalyticsEventHelper;
import com.aldero.toolkit.analytics.TrackEvent;
import com.aldero.toolkit.analytics.TrackEventType;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.foliomodel.parser.OverlayType;
import com.aldero.toolkit.signal.Signal;

/**
 * Monitor to do some translation on the video overlay's events
 *
 */
public class VideoOverlayMonitor extends OverlayStopMonitor {
	public VideoOverlayMonitor(Signal.Handler<TrackEvent> handler) {
		super(handler);
	}

	public TrackEvent updateEventFromStart(TrackEvent originalEvent) {
		// Only VIDEO events whose overlay has a cached start are changed; the same object is
		// returned, modified in place.
		if (originalEvent.overlayType == OverlayType.VIDEO) {
			if (_overlayStartEvents.containsKey(originalEvent.overlayName)) {
				originalEvent.engagementType = _overlayStartEvents.get(originalEvent.overlayName).engagementType;
			}
		}

		return originalEvent;
	}

	public TrackEvent getMilestoneVideoEvent(String overlayId, TrackEventType eventType) {
		TrackEvent milestoneEvent;
		// With no cached start this logs an error and returns null; otherwise the cached start
		// event itself, not a copy, is retyped to eventType and stays in the cache.
		if (!_overlayStartEvents.containsKey(overlayId)) {
			DpsLog.e(DpsLogCategory.ANALYTICS, "Video-Milestone id: %s not tracked (no start event found)", overlayId);
			milestoneEvent = null;
		} else {
			milestoneEvent = _overlayStartEvents.get(overlayId);
			milestoneEvent.eventTypes.clear();
			milestoneEvent.eventTypes.add(eventType);
			AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(milestoneEvent, milestoneEvent);
		}
		return milestoneEvent;
	}
}
