package com.aldero.toolkit.webview;

import android.view.MotionEvent;
import android.view.View;

import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.analytics.TrackerService;
import com.aldero.toolkit.analytics.UrlDestination;
import com.aldero.toolkit.content.overlays.web.WebOverlayView;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.foliomodel.WebviewOverlay;
import com.aldero.toolkit.foliomodel.parser.OverlayType;
import com.aldero.toolkit.folioview.gesture.OnGestureListener;
import com.aldero.toolkit.utils.UriUtils;

import javax.inject.Inject;

/**
 * Handles touches on one web view. A hidden view always takes a tap so it can load; a visible one
 * takes taps only when interaction is enabled.
 */
public class DpsWebViewGestureListener extends OnGestureListener.SimpleOnGestureListener {

    @Inject
    TrackerService _trackerService;

    private final DpsAbstractWebView _dpsWebView;

    /**
     * Injection runs inside the constructor, so _trackerService is set once construction returns.
     */
    DpsWebViewGestureListener(DpsAbstractWebView dpsWebView) {
        this._dpsWebView = dpsWebView;
        // Load the dependency graph defined through Dagger
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Decides whether this web view takes the touch.
     *
     * @param e MotionEvent
     * @return boolean
     */
    @Override
    public boolean onDown(MotionEvent e) {
        // Every touch down on a web overlay starts tracking, whether or not this view takes the
        // touch.
        if (_dpsWebView instanceof WebOverlayView) {
            ((WebOverlayView) _dpsWebView).getTracker().trackStart(false /* autoTracking */);
        }

        // A web view that is not yet visible always takes the touch.
        return _dpsWebView.getVisibility() != View.VISIBLE ||
                // We return true if the overlay is interactable, otherwise the touch goes through the overlay.
                _dpsWebView.isUserInteractionEnabled();
    }

    /**
     * User tapped on a web view that is not yet visible, which loads its content.
     *
     * @param e MotionEvent
     * @return boolean
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        boolean eventConsumed = false;
        // Only taps on a hidden view are consumed. A visible view returns false.
        if (_dpsWebView.getVisibility() != View.VISIBLE) {
            // If loading fails, nothing is tracked, but the tap is still consumed.
            if (_dpsWebView.loadContent()) {
                // If we clicked on an external resource, track it
                if (_dpsWebView instanceof WebOverlayView) {
                    final WebviewOverlay folioOverlay = ((WebOverlayView) _dpsWebView).getFolioOverlay();
                    // Only HTTP overlay URIs count as link clicks, recorded as opened in the web
                    // viewer.
                    if (UriUtils.isHttpUri(folioOverlay.uri)) {
                        _trackerService.trackURLClicks(folioOverlay.uri.toString(), UrlDestination.IN_WEB_VIEWER,
                                folioOverlay.id, OverlayType.WEBVIEW);
                    }
                }
            }
            eventConsumed = true;
        }

        return eventConsumed;
    }

    @Override
    public OnGestureListener.Vector2D allowScroll(OnGestureListener.Vector2D delta) {
        // Every scroll delta is allowed unchanged.
        DpsLog.d(DpsLogCategory.WEBVIEW, "WebOverlayView allowScroll [%d, %d]", delta.x, delta.y);
        return delta;
    }
}
