/*
 * Turns touch events reported by page script into a decision on who owns the gesture: the web view
 * or the central FolioViewGestureDetector. The web view holds the shared state: gesture target,
 * saved down and up events, and latest coordinates. A touchmove that the script consumed, or that
 * the page can scroll with, sets the target to WEBVIEW. An unconsumed move on an undecided gesture
 * is replayed to the central detector. End events replay the saved events to the detector. Script
 * callbacks arrive off the main thread, so all detector and MotionEvent work is posted to the main
 * looper.
 */
package com.aldero.toolkit.webview;

import static com.aldero.toolkit.debug.log.DpsLogCategory.JS_BRIDGE;
import static com.aldero.toolkit.debug.log.DpsLogCategory.WEBVIEW;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.folioview.gesture.FolioViewGestureDetector;

import javax.inject.Inject;

public class JavascriptEventToViewerGesture implements JavascriptEventHandler{
	@Inject
	FolioViewGestureDetector _centralGestureDetector;
	private final DpsAbstractWebView _webView;

    /**
     * The detector is injected here. The web view is kept for its gesture state and its saved
     * events.
     */
    public JavascriptEventToViewerGesture(DpsAbstractWebView webView){
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _webView = webView;
    }

    public void onJSEvent(String type, int posX, int posY, int deltaX, int deltaY, final boolean consumed) {
        // Handle touchstart events from the script engine
        if ("touchstart".equals(type)) {
            DpsLog.d(JS_BRIDGE, "Handling touchstart.");
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                _webView.setDownReturned(true);
            }
        }

        // Handle touchmove events from the script engine, handing the gesture to the webview or to the central detector
        if ("touchmove".equals(type)) {
            DpsLog.d(JS_BRIDGE, "Handling touchmove. consumed? %s", consumed);
            // Either the script used the move, or the page still has room to scroll in that
            // direction.
            if(consumed || canScroll(posX, posY, deltaX, deltaY)) {
                DpsLog.d(WEBVIEW, "Setting target to WEBVIEW based on touchmove event from JS.");
                _webView.setGestureTarget(GestureTarget.WEBVIEW);
            }
            // Only a move the script did not consume, on a gesture whose target is still UNKNOWN,
            // is handed to the central detector.
            if (!consumed && _webView.getGestureTarget() == GestureTarget.UNKNOWN) {
            	//A reminder that we are on the secondary javascript thread from WebView when handling the javascript event.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        MotionEvent motionEvent = _webView.retrieveLatestDownEventForConsumption();
                        // If the detector is no longer handling the pointer, nothing is sent and
                        // the target stays as it is.
                        if(_centralGestureDetector.isDpsHandlingPointer()) {
                            DpsLog.d(JS_BRIDGE, "Sending move to central");
                            _webView.setGestureTarget(GestureTarget.CENTRAL);

                            if (motionEvent != null) {
                                // The saved down event is moved to its raw screen coordinates, so
                                // the detector sees screen positions rather than coordinates local
                                // to the web view.
                                motionEvent.setLocation(motionEvent.getRawX(), motionEvent.getRawY());
                                DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]", motionEvent.hashCode(), motionEvent.getAction(), motionEvent.getX(), motionEvent.getY(), motionEvent.getRawX(), motionEvent.getRawY());
                                _centralGestureDetector.onTouchEvent(motionEvent);
                                motionEvent.recycle();
                            }

                            // A synthetic move with zero down time, event time and meta state is
                            // built at the latest position the web view recorded.
                            motionEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, _webView.getLatestX(), _webView.getLatestY(), 0);
                            DpsLog.d(JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]", motionEvent.hashCode(), motionEvent.getAction(), motionEvent.getX(), motionEvent.getY(), motionEvent.getRawX(), motionEvent.getRawY());
                            _centralGestureDetector.onTouchEvent(motionEvent);

                            // A cancel copy of the move goes to the web view so it drops the
                            // gesture the detector now owns. Both events are recycled after use.
                            MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                            cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                            _webView.consumeTouchEvent(cancelEvent);
                            cancelEvent.recycle();
                            motionEvent.recycle();
                        } else {
                            DpsLog.d(JS_BRIDGE, "WAS going to send move to central, but am too late.");
                        }
                    }
                });
            }
        } else if ("touchend".equals(type) || "touchcancel".equals(type) || "touchleave".equals(type)) {
            DpsLog.d(JS_BRIDGE, "Handling touchend so resetting. consumed? %s", consumed);
            // on touch end, we'll always reset
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // When the web view owned the gesture, the detector gets only the saved up
                    // event, turned into a cancel, so it ends its own tracking without acting on a
                    // tap.
                    if (consumed || _webView.getGestureTarget() == GestureTarget.WEBVIEW) {
                        MotionEvent motionEvent = _webView.retrieveLatestUpEventForConsumption();
                        if (motionEvent != null) {
                            motionEvent.setAction(MotionEvent.ACTION_CANCEL);
                            DpsLog.d(JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]", motionEvent.hashCode(), motionEvent.getAction(), motionEvent.getX(), motionEvent.getY(), motionEvent.getRawX(), motionEvent.getRawY());
                            _centralGestureDetector.onTouchEvent(motionEvent);
                        }
                    } else {
                        // ensure we handle up/cancel/leave events
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // The down is sent before the up, so the detector receives a
                                // complete press and release sequence.
                                MotionEvent motionEvent = _webView.retrieveLatestDownEventForConsumption();
                                if (motionEvent != null) {
                                    _centralGestureDetector.onTouchEvent(motionEvent);
                                    motionEvent.recycle();
                                }
                                motionEvent = _webView.retrieveLatestUpEventForConsumption();
                                if (motionEvent != null) {
                                    _centralGestureDetector.onTouchEvent(motionEvent);
                                    motionEvent.recycle();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * The slope uses integer division, so it is 0 for mostly horizontal moves and MAX_VALUE when
     * deltaX is 0. Example: dx=3, dy=2 gives 0, which needs isOffsetX, posX>0 and dx>0. dx=2,
     * dy=-5 gives 2 and is vertical, but fails because dy must be positive. dx=-3, dy=2 gives 0
     * and fails on dx>0.
     */
    public boolean canScroll(int posX, int posY, int deltaX, int deltaY) {
        int slope = (deltaX != 0) ? Math.abs(deltaY/deltaX) : Integer.MAX_VALUE;
        return (slope < 1 && _webView.isOffsetX() && posX > 0 && deltaX > 0) ||
                (slope >= 1 && _webView.isOffsetY() && posY > 0 && deltaY > 0);
    }

}
