/*
 * Alongside the inherited FOLIO_OVERLAY_STOP handling, dispatches one AUDIO_STARTED on an
 * overlay's first start and one AUDIO_STOPPED after its stop, both copied from the cached start
 * event.
 */
package com.aldero.toolkit.analytics.overlays.monitors;

import com.aldero.toolkit.analytics.TrackEvent;
import com.aldero.toolkit.analytics.TrackEventType;
import com.aldero.toolkit.signal.Signal;

/**
 * Monitor used to monitor Overlays and translate them to a single AUDIO_STARTED and
 * AUDIO_STOPPED event
 *
 */
public class AudioOverlayMonitor extends OverlayStopMonitor {

	public AudioOverlayMonitor(Signal.Handler<TrackEvent> handler) {
		super(handler);
	}

	@Override
	public void monitorOverlayStarted(TrackEvent startEvent) {
		// Read before the super call, which caches the event; a repeated start for an already
		// cached name sends nothing.
		boolean shouldSendAudioStart = !isOverlayMonitored(startEvent.overlayName);
		super.monitorOverlayStarted(startEvent);
		if (shouldSendAudioStart) {
			TrackEvent audioStartEvent = TrackEvent.duplicateEventWithAllProperties(startEvent, TrackEventType.AUDIO_STARTED);
			_handler.onDispatch(audioStartEvent);
		}
	}

	@Override
	public void dispatchOverlayStoppedEvent(String overlayName, TrackEvent stopEvent) {
		// Fetched first because the super call removes the cache entry; AUDIO_STOPPED follows the
		// overlay stop only if an entry existed.
		TrackEvent startEvent = _overlayStartEvents.get(overlayName);
		super.dispatchOverlayStoppedEvent(overlayName, stopEvent);
		if (startEvent != null) {
			TrackEvent audioStopEvent = TrackEvent.duplicateEventWithAllProperties(startEvent, TrackEventType.AUDIO_STOPPED);
			_handler.onDispatch(audioStopEvent);
		}
	}
}
