package com.aldero.toolkit.analytics.overlays.monitors;

import com.aldero.toolkit.analytics.AnalyticsEventHelper;
import com.aldero.toolkit.analytics.EngagementType;
import com.aldero.toolkit.analytics.TrackEvent;
import com.aldero.toolkit.analytics.TrackEventType;
import com.aldero.toolkit.signal.Signal;

import java.util.HashMap;
import java.util.Map;

/**
 * Class that keeps a running tab on Overlays and triggers FOLIO_OVERLAY_STOP at the appropriate time
 *
 */
public class OverlayStopMonitor {

	/**
	 * Start events keyed by overlay name; only the first start per name is kept until it stops.
	 */
	protected Map<String, TrackEvent> _overlayStartEvents;
	protected Signal.Handler<TrackEvent> _handler;
	/**
	 * Non-null only while a stop event is being dispatched, so handlers can use
	 * shouldSendOverlayStop to tell this dispatch apart.
	 */
	private String _currentOverlayBeingStopped;

	public OverlayStopMonitor(Signal.Handler<TrackEvent> handler) {
		_handler = handler;
		_overlayStartEvents = new HashMap<String, TrackEvent>();
	}

	/**
	 * Asks if the OverlayStopMonitor is following a given overlay
	 * @param overlayId the id of the overlay
	 * @return true if the OverlayStopMonitor is following/tracking the overlay, false otherwise
	 */
	public boolean isOverlayMonitored(String overlayId) {
		return _overlayStartEvents.containsKey(overlayId);
	}

	/**
	 * Asks if the OverlayStopMonitor is currently stopping the given overlay and so should send
	 * the stop event.
	 * @param overlayId the id of the overlay
	 * @return True if the overlayStop event should be sent, false otherwise
	 */
	public boolean shouldSendOverlayStop(String overlayId) {
		return ((_currentOverlayBeingStopped != null) && _currentOverlayBeingStopped.equals(overlayId));
	}

	/**
	 * Whenever the monitor receives an overlayStop event, this method should be called with this
	 * event so that the monitor can now dispatch all stopEvents
	 * @param stopEvent the stop event used to update the cached start events
	 */
	public void dispatchOverlayStoppedEvents(TrackEvent stopEvent) {
		// Iterates over a copy of the keys because each dispatch removes its entry from the map.
		String[] overlaysToStop = _overlayStartEvents.keySet().toArray(new String[0]);
		for (String overlayId : overlaysToStop) {
			dispatchOverlayStoppedEvent(overlayId, stopEvent);
		}
	}

	public void monitorOverlayStarted(TrackEvent startEvent) {
		if (!isOverlayMonitored(startEvent.overlayName)) {
			_overlayStartEvents.put(startEvent.overlayName, startEvent);
		}
	}

	/**
	 * Stops for overlays that were never started are ignored.
	 */
	public void monitorOverlayStopped(TrackEvent stopEvent) {
		if (isOverlayMonitored(stopEvent.overlayName)) {
			dispatchOverlayStoppedEvent(stopEvent.overlayName, stopEvent);
		}
	}

	/**
	 * Handles the overlay stop event -> converts OVERLAY_START to OVERLAY_STOP and triggers it
	 * @param overlayId the id of the overlay
	 * @param stopEvent stop event of the overlay
	 */
	protected void dispatchOverlayStoppedEvent(String overlayId, TrackEvent stopEvent) {
		TrackEvent startEvent = _overlayStartEvents.get(overlayId);
		if (startEvent != null) {
			// The cached start event is reused and changed in place into the stop event, so it
			// keeps the start's name, indices and engagement type.
			startEvent.eventTypes.clear();
			startEvent.eventTypes.add(TrackEventType.FOLIO_OVERLAY_STOP);
			AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(startEvent, stopEvent);
			// Removed before dispatch so a handler that reenters sees the overlay as no longer
			// monitored.
			_overlayStartEvents.remove(overlayId);
			_currentOverlayBeingStopped = overlayId;
			_handler.onDispatch(startEvent);
			_currentOverlayBeingStopped = null;
		}
	}


	/**
	 * Returns the engagement type recorded in the start event of the given overlay.
	 * @param overlayName the name of the overlay that originated the request for engagementType
	 * @return the engagement type of the overlay, or null if the overlay is not monitored
	 */
	public EngagementType getEngagementTypeOfTriggeringOverlay(String overlayName) {
		TrackEvent startEvent = _overlayStartEvents.get(overlayName);
		return startEvent != null ? startEvent.engagementType : null;
	}

}
