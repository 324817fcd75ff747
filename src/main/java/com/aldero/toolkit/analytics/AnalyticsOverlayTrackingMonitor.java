/*
 * Routes overlay track events, by overlay type, to one stop monitor per type and keeps the
 * reader's current folio position. initWithHandler must run first, because it creates the monitors
 * and the hyperlink list that the other methods use without null checks. Hyperlink overlays send
 * only a start, so those start events are held in a list. They are later sent again as
 * FOLIO_OVERLAY_STOP when the reader leaves the stack (or, in horizontal layout, the screen), when
 * the app closes, or when the folio activity finishes. The same flush then asks the other
 * non-video monitors to send their own pending stops.
 */
package com.aldero.toolkit.analytics;

import com.aldero.toolkit.analytics.overlays.monitors.AudioOverlayMonitor;
import com.aldero.toolkit.analytics.overlays.monitors.OverlayStopMonitor;
import com.aldero.toolkit.analytics.overlays.monitors.VideoOverlayMonitor;
import com.aldero.toolkit.foliomodel.LayoutType;
import com.aldero.toolkit.signal.Signal;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * AnalyticsOverlayTrackingMonitor - This class gathers all types of overlay trackers and
 * calls through to the appropriate overlay tracking monitor for each overlay type.
 * Hyperlink overlays only have a start event and are kept here until they are stopped.
 */
@Singleton
public class AnalyticsOverlayTrackingMonitor {

    /**
     * Stays null until initWithHandler runs, and also serves as the flag that makes initialization
     * happen once.
     */
    private Signal.Handler<TrackEvent> _handler = null;
    private OverlayStopMonitor _slideshowMonitor;
    private OverlayStopMonitor _scrollableFrameMonitor;
    private OverlayStopMonitor _webMonitor;
    private OverlayStopMonitor _imageSequenceMonitor;
    private OverlayStopMonitor _audioMonitor;
    private VideoOverlayMonitor _videoMonitor;
    /**
     * Hyperlink start events waiting for the stop event that dispatchOverlayStoppedEvents builds
     * from them.
     */
    private List<TrackEvent> _startOnlyOverlayEvents;
    /**
     * Folio, stack and screen of the last content view, used to detect when the reader moves on.
     */
    private FolioPosition _currentPosition;

    @Inject
    public AnalyticsOverlayTrackingMonitor() {
        _currentPosition = new FolioPosition();
    }

    /**
     * Only the first call has any effect. Later calls keep the first handler and the existing
     * monitors, so no pending state is lost.
     */
    public void initWithHandler(final Signal.Handler<TrackEvent> handler) {
        if (_handler == null) {
            _handler = handler;
            _startOnlyOverlayEvents = new LinkedList<TrackEvent>();
            _slideshowMonitor = new OverlayStopMonitor(handler);
            _videoMonitor = new VideoOverlayMonitor(handler);
            _scrollableFrameMonitor = new OverlayStopMonitor(handler);
            _webMonitor = new OverlayStopMonitor(handler);
            _imageSequenceMonitor = new OverlayStopMonitor(handler);
            _audioMonitor = new AudioOverlayMonitor(handler);
        }
    }

    public VideoOverlayMonitor getVideoOverlayMonitor() {
        return _videoMonitor;
    }

    public void monitorOverlayStarted(TrackEvent event) {
        // Records the position only when none has been recorded, so starts never move an existing
        // position. Only content views and resets do.
        _currentPosition.setPositionIfNeeded(event);
        // Overlay types without a case here are ignored.
        switch (event.overlayType) {
            case VIDEO : {
                _videoMonitor.monitorOverlayStarted(event);
                break;
            }
            case SLIDESHOW : {
                _slideshowMonitor.monitorOverlayStarted(event);
                break;
            }
            case SCROLLABLE_FRAME : {
                _scrollableFrameMonitor.monitorOverlayStarted(event);
                break;
            }
            case WEBVIEW : {
                _webMonitor.monitorOverlayStarted(event);
                break;
            }
            case IMAGE_SEQUENCE : {
                _imageSequenceMonitor.monitorOverlayStarted(event);
                break;
            }
            case AUDIO : {
                _audioMonitor.monitorOverlayStarted(event);
                break;
            }
            case HYPERLINK: {
                // There is no stop event for hyperlinks, so the event is kept until the next
                // flush. If the same event arrives twice, it is held twice and dispatched twice.
                _startOnlyOverlayEvents.add(event);
                break;
            }
        }
    }

    public void monitorOverlayStopped(TrackEvent event) {
        // HYPERLINK has no case. Its stop comes only from dispatchOverlayStoppedEvents.
        switch (event.overlayType) {
            case VIDEO : {
                _videoMonitor.monitorOverlayStopped(event);
                break;
            }
            case SLIDESHOW : {
                _slideshowMonitor.monitorOverlayStopped(event);
                break;
            }
            case SCROLLABLE_FRAME : {
                _scrollableFrameMonitor.monitorOverlayStopped(event);
                break;
            }
            case WEBVIEW : {
                _webMonitor.monitorOverlayStopped(event);
                break;
            }
            case IMAGE_SEQUENCE : {
                _imageSequenceMonitor.monitorOverlayStopped(event);
                break;
            }
            case AUDIO : {
                _audioMonitor.monitorOverlayStopped(event);
                break;
            }
        }
    }

    public void monitorContentView(TrackEvent event) {
        // && binds tighter than ||, so a flush happens when the stack changes, or when only the
        // screen changes in horizontal layout. Example: same folio and stack but a new screen
        // flushes for HORIZONTAL and does nothing for other layouts. The event's ids must be
        // non-null, because equals is called on them.
        if (!_currentPosition.isSameStackAs(event) || event.folioLayoutType == LayoutType.HORIZONTAL && !_currentPosition.isSameScreenAs(event)) {
            // Flushes before the position is overwritten, so the pending stops are sent while the
            // old position is still recorded.
            dispatchOverlayStoppedEvents(event);
            _currentPosition.setPositionFrom(event);
        }
    }


    public void monitorAppClose(TrackEvent event) {
        dispatchOverlayStoppedEvents(event);
        // A fresh position has a null folio id, so the next overlay start records its position
        // again.
        _currentPosition = new FolioPosition();
    }

    public void monitorFolioActivityIsFinishing(TrackEvent event) {
        dispatchOverlayStoppedEvents(event);
        _currentPosition = new FolioPosition();
    }

    private void dispatchOverlayStoppedEvents(TrackEvent event) {
        for (TrackEvent ole : _startOnlyOverlayEvents) {
            // The cached start event object is reused. Its types are replaced in place by a single
            // FOLIO_OVERLAY_STOP.
            ole.eventTypes.clear();
            ole.eventTypes.add(TrackEventType.FOLIO_OVERLAY_STOP);
            // Updates the cached event from the current event through AnalyticsEventHelper before
            // it is sent.
            AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(ole, event);
            _handler.onDispatch(ole);
        }

        // Cleared after the loop, since removing entries inside the for-each would throw
        // ConcurrentModificationException.
        _startOnlyOverlayEvents.clear();

        _slideshowMonitor.dispatchOverlayStoppedEvents(event);
        _scrollableFrameMonitor.dispatchOverlayStoppedEvents(event);
        _webMonitor.dispatchOverlayStoppedEvents(event);
        _imageSequenceMonitor.dispatchOverlayStoppedEvents(event);
        _audioMonitor.dispatchOverlayStoppedEvents(event);
    }


    /**
     * Returns false for HYPERLINK and for types without a case, even while a hyperlink start is
     * still held.
     */
    public boolean isOverlayMonitored(TrackEvent event) {
        boolean isMonitored = false;
        switch (event.overlayType) {
            case VIDEO : {
                isMonitored = _videoMonitor.isOverlayMonitored(event.overlayName);
                break;
            }
            case SLIDESHOW : {
                isMonitored = _slideshowMonitor.isOverlayMonitored(event.overlayName);
                break;
            }
            case SCROLLABLE_FRAME : {
                isMonitored = _scrollableFrameMonitor.isOverlayMonitored(event.overlayName);
                break;
            }
            case WEBVIEW : {
                isMonitored = _webMonitor.isOverlayMonitored(event.overlayName);
                break;
            }
            case IMAGE_SEQUENCE : {
                isMonitored = _imageSequenceMonitor.isOverlayMonitored(event.overlayName);
                break;
            }
            case AUDIO : {
                isMonitored = _audioMonitor.isOverlayMonitored(event.overlayName);
                break;
            }
        }

        return isMonitored;
    }

    public boolean shouldSendOverlayStop(TrackEvent event) {
        // Defaults to true, so HYPERLINK and any type without a monitor always get a stop.
        boolean shouldSendOverlayStop = true;
        switch (event.overlayType) {
            case VIDEO : {
                shouldSendOverlayStop = _videoMonitor.shouldSendOverlayStop(event.overlayName);
                break;
            }
            case SLIDESHOW : {
                shouldSendOverlayStop = _slideshowMonitor.shouldSendOverlayStop(event.overlayName);
                break;
            }
            case SCROLLABLE_FRAME : {
                shouldSendOverlayStop = _scrollableFrameMonitor.shouldSendOverlayStop(event.overlayName);
                break;
            }
            case WEBVIEW : {
                shouldSendOverlayStop = _webMonitor.shouldSendOverlayStop(event.overlayName);
                break;
            }
            case IMAGE_SEQUENCE : {
                shouldSendOverlayStop = _imageSequenceMonitor.shouldSendOverlayStop(event.overlayName);
                break;
            }
            case AUDIO : {
                shouldSendOverlayStop = _audioMonitor.shouldSendOverlayStop(event.overlayName);
                break;
            }
        }
        return shouldSendOverlayStop;
    }

    public EngagementType getEngagementTypeOfTriggeringOverlay(TrackEvent event) {
        // Stays null when no monitor case applies or no held hyperlink matches.
        EngagementType engagementType = null;
        // Switches on the triggering overlay's type and id, not on the event's own overlayType and
        // overlayName.
        switch (event.triggeringOverlayType) {
            case VIDEO : {
                engagementType = _videoMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);
                break;
            }
            case SLIDESHOW : {
                engagementType = _slideshowMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);
                break;
            }
            case SCROLLABLE_FRAME : {
                engagementType = _scrollableFrameMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);
                break;
            }
            case WEBVIEW : {
                engagementType = _webMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);
                break;
            }
            case IMAGE_SEQUENCE : {
                engagementType = _imageSequenceMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);
                break;
            }
            case AUDIO : {
                engagementType = _audioMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);
                break;
            }
            case HYPERLINK: {
                // Any held hyperlink whose name equals the triggering id makes the result
                // USER_INITIATED. Later matches only set the same value again.
                for (TrackEvent ole : _startOnlyOverlayEvents) {
                    if (ole.overlayName != null && ole.overlayName.equals(event.triggeringOverlayId)) {
                        engagementType = EngagementType.USER_INITIATED;
                    }
                }
            }
        }
        return engagementType;
    }

    /**
     * Non-static inner class whose three ids start as null, meaning no position is recorded.
     */
    private class FolioPosition {
        private String folioFulfillmentId;
        private String stackId;
        private String screenId;

        public boolean isSameStackAs(TrackEvent event) {
            // equals is called on the event's values, so null stored ids give false rather than
            // throwing, while null event ids throw NullPointerException.
            return event.folioFulfillmentId.equals(folioFulfillmentId) && event.stackId.equals(stackId);
        }

        public boolean isSameScreenAs(TrackEvent event) {
            // Same screen also requires the same folio and stack.
            return event.screenId.equals(screenId) && isSameStackAs(event);
        }

        public void setPositionFrom(TrackEvent event) {
            folioFulfillmentId = event.folioFulfillmentId;
            stackId = event.stackId;
            screenId = event.screenId;
        }

        public void setPositionIfNeeded(TrackEvent event) {
            // a saved folioFulfillmentId means a position is already recorded.
            if (folioFulfillmentId == null) {
                setPositionFrom(event);
            }
        }
    }
}
