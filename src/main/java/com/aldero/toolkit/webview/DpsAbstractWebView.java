package com.aldero.toolkit.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.content.IContent;
import com.aldero.toolkit.content.IScalableContent;
import com.aldero.toolkit.content.delegates.IContentLifecycle;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.folioview.FolioActivity;
import com.aldero.toolkit.folioview.gesture.FolioViewGestureDetector;
import com.aldero.toolkit.folioview.gesture.FolioViewGestureListener;
import com.aldero.toolkit.folioview.gesture.HasOnDoubleTapListener;
import com.aldero.toolkit.folioview.gesture.HasOnGestureListener;
import com.aldero.toolkit.folioview.gesture.OnGestureListener;
import com.aldero.toolkit.folioview.gesture.VisibilityOverrider;
import com.aldero.toolkit.jsapi.JsApiMediator;
import com.aldero.toolkit.jsapi.ReadingApiMediator;
import com.aldero.toolkit.signal.Signal;
import com.aldero.toolkit.signal.SignalFactory;
import com.aldero.toolkit.utils.ActivityLifecycleService;
import com.aldero.toolkit.utils.NetworkUtils;
import com.aldero.toolkit.utils.UriUtils;
import com.aldero.toolkit.utils.concurrent.BackgroundExecutor;
import com.aldero.toolkit.web.DpsWebChromeClient;
import com.aldero.toolkit.web.WebViewUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

/**
 * Generic webview.
 *
 * <p/>Base class for instantiating a Web View for Folio content.
 */
@SuppressLint("SetJavaScriptEnabled")
public abstract class DpsAbstractWebView extends WebView implements IContent,
                                                                    IScalableContent,
                                                                    HasOnDoubleTapListener,
                                                                    HasOnGestureListener,
                                                                    VisibilityOverrider {
    private enum Direction {
        NONE, LEFT, RIGHT;
    };

    /**
     * Tracks the view's own screen x across one gesture, so that routeEvent can notice when the
     * page is dragged back past its resting position.
     */
    private class GestureMotionState {
        public int offsetXPos = 0;
        public int prevXPos = 0;
        public Direction direction = Direction.NONE;

        public void reset() {
            // This writes through the outer _gestureMotionState field. That field is final and
            // holds the only instance, so it is the same object as this one.
            getLocationOnScreen(_viewLocation);
            _gestureMotionState.offsetXPos = _viewLocation[0];
            _gestureMotionState.prevXPos = _viewLocation[0];
            this.direction = Direction.NONE;
        }
    }

    @Inject
    protected SignalFactory _signalFactory;
    @Inject
    protected FolioViewGestureDetector _centralGestureDetector;
    @Inject
    protected FolioViewGestureListener _centralGestureListener;
    @Inject
    protected BackgroundExecutor _backgroundExecutor;
    @Inject
    protected NetworkUtils _networkUtils;
    @Inject
    WebViewUtils _webViewUtils;

    protected DpsWebViewGestureListener _localGestureListener = null;
    protected IContentLifecycle _lifecycleDelegate = null;
    protected boolean _scaleContentToFit = true;
    protected boolean _useTransparentBackground = false;
    protected boolean _userInteractionEnabled = true;
    protected Uri _uri = null;
    protected AtomicReference<String> _namedAnchor = new AtomicReference<String>(null);
    protected boolean _hasLoaded = false;
    protected boolean _loadCompleted = false;
    /**
     * Only pause and resume of a FolioActivity reach onPause/onResume; other activities are
     * ignored. Both handlers are added in loadContent and removed in unloadContent.
     */
    private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity dispatcher) {

            if ( dispatcher instanceof FolioActivity ) {
                onResume();
            }

        }
    };
    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity dispatcher) {

            if ( dispatcher instanceof FolioActivity ) {
                onPause();
            }

        }
    };
    private float _latestX, _latestY;
    /**
     * This is volatile so that a write from setDownReturned on another thread is seen by
     * onTouchEvent and by the replay runnable.
     */
    private volatile boolean _downReturned;
    /**
     * Posted 100 ms after an UP on the ICS MR1 path and cancelled by setDownReturned. If the down
     * is still unanswered when it runs, it feeds every cached event to the central detector.
     */
    private Runnable _replayToCentral = new Runnable() {
        @Override
        public void run() {
            if (!_downReturned) {
                for (MotionEvent e : _motionEventCache) {
                    DpsLog.w(DpsLogCategory.WEBVIEW, "JavaScript is unable to process events, so now replaying events to viewer.");
                    _centralGestureDetector.onTouchEvent(e);
                }
            }
        }
    };
    protected boolean _hasSentDownToWebView = false;
    protected GestureTarget _gestureTarget = GestureTarget.UNKNOWN;
    private MotionEvent _latestDownEvent = null;
    private MotionEvent _latestUpEvent = null;
    private List<MotionEvent> _motionEventCache = new ArrayList<MotionEvent>();
    /**
     * Counts the events cached while the down is unanswered. It is reset together with
     * _motionEventCache on each DOWN, so a count above 3 means the cache holds at least four
     * events.
     */
    private int _numUnansweredEvents = 0;
    private final GestureMotionState _gestureMotionState = new GestureMotionState();
    private final int[] _viewLocation = new int[2];
    protected final ActivityLifecycleService _activityLifecycleService;

    /**
     * Constructor.
     *
     * @param context  Android context object
     * @param h5AuthToken The auth token handed to the JavaScript interface.
     * @param activityLifecycleService The activity lifecycle service.
     */
    public DpsAbstractWebView(Context context, String h5AuthToken, ActivityLifecycleService activityLifecycleService) {
        super(context);

        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
        _activityLifecycleService = activityLifecycleService;
        initViews(h5AuthToken);

        // Initialize the local gesture listener
        // Note that if you want to override the gesture listening mechanism, then getOnGestureListener() needs to be overridden.
        _localGestureListener = new DpsWebViewGestureListener(this);

    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // On KitKat and later, _lifecycleDelegate must already be set when an input connection is
        // requested. It starts null in this class.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
            IContentLifecycle.LifecycleState.IN_VIEW == _lifecycleDelegate.getLifecycleState()) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            // Turn hardware acceleration "off and on" when a webview text element comes into focus
            if(imm != null && imm.isAcceptingText()) {
                // Going to software and then hardware forces the layer to be rebuilt. The view
                // always ends with a hardware layer, whatever type it had before.
                DpsLog.w(DpsLogCategory.WEBVIEW, "Now toggling hardware acceleration in webview with URI: %s.", _uri);
                // Turn off hw acceleration
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                // Turn hw acceleration back on
                setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
        }

        return super.onCreateInputConnection(outAttrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // This is the central point on which all touches come
        // if Android > ICS, let folio know the location of supporting views
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            // Passing equal old and new values reports the current scroll position without any
            // actual scrolling.
            onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
        }

        boolean consumed = false;

        // Touches are refused until onPageFinished has run and interaction is enabled. Returning
        // false leaves the event to other views.
        if (_userInteractionEnabled && _loadCompleted) {
            int action = event.getActionMasked();
            // While the central detector already owns a pointer, a new DOWN is not consumed here.
            if (_centralGestureDetector.isDpsHandlingPointer() && action == MotionEvent.ACTION_DOWN) {
                consumed = false;
            } else {
                // A second finger hands the rest of the gesture to the WebView. From then on
                // routeEvent no longer diverts events to the central detector.
                if (action == MotionEvent.ACTION_POINTER_DOWN) {
                    // Indicate to routeEvent() that a multi-touch activity has begun
                    setGestureTarget(GestureTarget.WEBVIEW);

                    // On ICS, induce an ACTION_CANCEL for the latest down event, then resend it
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        MotionEvent me;

                        // This assumes a DOWN was recorded for this gesture; otherwise
                        // _latestDownEvent is null.
                        me = MotionEvent.obtain(_latestDownEvent);
                        me.setAction(MotionEvent.ACTION_CANCEL);
                        super.onTouchEvent(me);

                        // Now restore _latestDownEvent, so it isn't lost on ICS
                        super.onTouchEvent(_latestDownEvent);
                    }
                }

                // We should always have the latest Android positions of the webview.
                int axy[] = new int[2];
                getLocationOnScreen(axy);

                if (action == MotionEvent.ACTION_DOWN) {
                    // The flag set here is what the DOWN check above reads; it is cleared on UP or
                    // CANCEL.
                    _centralGestureDetector.setDpsHandlingPointer(true);
                    resetGestureState(event, axy);
                } else if (action == MotionEvent.ACTION_UP) {
                    _centralGestureDetector.setDpsHandlingPointer(false);
                    // A copy is kept because the framework may reuse the dispatched event. The
                    // copy is recycled on the next DOWN unless it is retrieved first.
                    MotionEvent me = MotionEvent.obtain(event);
                    setLatestUpEvent(me);
                } else if (action == MotionEvent.ACTION_CANCEL) {
                    _centralGestureDetector.setDpsHandlingPointer(false);
                }

                // The following section of code must NEVER be run for multi-touch!!
                if (android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && this.getGestureTarget() == GestureTarget.UNKNOWN) {
                    // The fourth or later unanswered event forces a decision. dX is first x minus
                    // last x: a first x of 300 and a last x of 260 give dX 40, a finger moving
                    // left, so the question is whether the content can still scroll right.
                    if (_numUnansweredEvents > 3) {
                        DpsLog.w(DpsLogCategory.WEBVIEW, "Too many unanswered events so cutting our losses to allow folio navigation.");

                        boolean percolateToWebView;
                        int dX = (Math.round(_motionEventCache.get(0).getX() - _motionEventCache.get(_motionEventCache.size() - 1).getX()));
                        int dY = (Math.round(_motionEventCache.get(0).getY() - _motionEventCache.get(_motionEventCache.size() - 1).getY()));

                        percolateToWebView = canWebViewScroll(dX, dY);

                        if (percolateToWebView) {
                            setGestureTarget(GestureTarget.WEBVIEW);
                        } else {
                            this.setGestureTarget(GestureTarget.CENTRAL);
                            // Go ahead and process the cached events.
                            MotionEvent me;
                            Iterator<MotionEvent> it = _motionEventCache.iterator();
                            while (it.hasNext()) {
                                me = it.next();
                                DpsLog.d(DpsLogCategory.WEBVIEW, "SENDING TO CENTRAL FROM CACHE Action=%d [%f, %f].", action, me.getRawX(), me.getRawY());
                                _centralGestureDetector.onTouchEvent(me);
                            }

                            // One final replay of _latestDownEvent, but cancelled.
                            if (_latestDownEvent != null) {
                                // A cancelled copy of the down ends the WebView's own gesture now
                                // that the central detector owns it.
                                me = MotionEvent.obtain(_latestDownEvent);
                                me.setAction(MotionEvent.ACTION_CANCEL);
                                consumeTouchEvent(me);
                            }
                        }
                    } else {
                        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                            // With three or fewer events on UP, script gets 100 ms to answer
                            // before the cache is replayed.
                            postDelayed(_replayToCentral, 100);
                        }
                    }

                    // The current event is cached after the check above, so a decision only uses
                    // the events that came before it.
                    if (!_downReturned) {
                        _numUnansweredEvents++;
                        _motionEventCache.add(MotionEvent.obtain(event));
                    }
                }

                // These are raw screen coordinates, exposed through getLatestX and getLatestY.
                _latestX = event.getRawX();
                _latestY = event.getRawY();

                DpsLog.d(DpsLogCategory.WEBVIEW, "ABOUT TO SEND Action=%d [%f, %f] TO GT=%s", action, event.getRawX(), event.getRawY(), _gestureTarget);

                routeEvent(event);

                // Every event that passes the gates is reported as consumed, even if it was routed
                // to the central detector.
                consumed = true;
            }
        } else {
            DpsLog.d(DpsLogCategory.WEBVIEW, "Refusing touch event. userInteractionEnabled? %s, loadCompleted? %s", _userInteractionEnabled, _loadCompleted);
        }

        return consumed;
    }

    /**
     * @return an <code>OnGestureListener</code> object. Should not be null otherwise results are undefined.
     */
    @Override
    public OnGestureListener getOnGestureListener() {
        return _localGestureListener;
    }

    /**
     * @return an <code>OnDoubleTapListener</code> object. Should not be null otherwise results are undefined.
     */
    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _localGestureListener;
    }

    /**
     * @return <code>View</code> object. Should not be null otherwise results are undefined.
     */
    @Override
    public View getView() {
        return this;
    }

    /**
     * @return a lifecycle delegate instance
     */
    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    /**
     * Sets the layer type for this view
     *
     * @param layerType Required. Either {@link #LAYER_TYPE_SOFTWARE} or {@link #LAYER_TYPE_HARDWARE}.
     *                  Specifying any other layer type will not do anything.
     * @return true, if the layer type was successfully set
     * @see #LAYER_TYPE_SOFTWARE
     * @see #LAYER_TYPE_HARDWARE
     *
     */
    @Override
    public boolean setLayerType(int layerType) {
        boolean typeSet = false;
        // Other types, including LAYER_TYPE_NONE, are ignored and return false.
        if (layerType == LAYER_TYPE_SOFTWARE || layerType == LAYER_TYPE_HARDWARE) {
            super.setLayerType(layerType, null);
            typeSet = true;
        }
        return typeSet;

    }

    /**
     * @param toState a {@link com.aldero.toolkit.content.delegates.IContentLifecycle.LifecycleState} object
     * @return a memory estimate in bytes
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState toState) {
        // Return 0 for now.  Some day might be good to try to return an estimate.
        return 0;
    }

    /**
     * Indicates whether it appears to the user that he or she can interact with the UI.
     * overrides {@link VisibilityOverrider#actingVisible()}
     *
     * @return a <code>boolean</code> indicating its visibility.
     */
    @Override
    public boolean actingVisible() {
        return true;
    }

    /**
     * Tell the content to scale.
     *
     * @param factor the scaling factor
     * @param scale  the scaling rectangle
     * @param animate  hint to animate scaling if possible
     */
    @Override
    public void setScalingFactor(float factor, float angle, Rect scale, boolean animate) {
        if (android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && Float.compare(factor, angle) != 0 && getLayerType() != View.LAYER_TYPE_SOFTWARE) {
            DpsLog.i(DpsLogCategory.WEBVIEW, "Now scaling on ICS, so turning off hardware acceleration");
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Hands the stored down event to the caller and clears it, so a second call returns null.
     * resetGestureState will not recycle an event taken this way.
     */
    public MotionEvent retrieveLatestDownEventForConsumption() {
        MotionEvent me = getLatestDownEvent();
        setLatestDownEvent(null);
        return me;
    }

    public MotionEvent retrieveLatestUpEventForConsumption() {
        MotionEvent me = getLatestUpEvent();
        setLatestUpEvent(null);
        return me;
    }

    public float getLatestX() {
        return _latestX;
    }

    public float getLatestY() {
        return _latestY;
    }

    public void setDownReturned( boolean returned ) {
        _downReturned = returned;
        // The pending replay is cancelled whatever value is passed.
        removeCallbacks(_replayToCentral);
    }

    /**
     * Goes straight to the WebView's own handling and skips the routing in onTouchEvent.
     */
    public void consumeTouchEvent(MotionEvent event) {
        if (event != null) {
            super.onTouchEvent(event);
        } else {
            DpsLog.e(DpsLogCategory.WEBVIEW, "Attempted to send a null MotionEvent.");
        }
    }

    public boolean isOffsetX() {
        return (this.getScrollX() > 0);
    }

    public boolean isOffsetY() {
        return (this.getScrollY() > 0);
    }

    public boolean isUserInteractionEnabled() {
        return _userInteractionEnabled;
    }

    public GestureTarget getGestureTarget() {
        return _gestureTarget;
    }

    public void setGestureTarget(GestureTarget gestureTarget) {
        _gestureTarget = gestureTarget;
    }

    public MotionEvent getLatestDownEvent() {
        return _latestDownEvent;
    }

    public int getVerticalScrollExtent() {
        return computeVerticalScrollExtent();
    }

    public int getVerticalScrollOffset() {
        return computeVerticalScrollOffset();
    }

    public int getVerticalScrollRange() {
        return computeVerticalScrollRange();
    }

    public int getHorizontalScrollExtent() {
        return computeHorizontalScrollExtent();
    }

    public int getHorizontalScrollOffset() {
        return computeHorizontalScrollOffset();
    }

    public int getHorizontalScrollRange() {
        return computeHorizontalScrollRange();
    }

    /**
     * This method is responsible for configuring the <code>WebView</code> prior to the web page load
     * and setting the web page load URL.
     *
     * @return true, if the content had not been loaded yet
     */
    public boolean loadContent() {

        DpsLog.d(DpsLogCategory.WEBVIEW, "loadContent(). hasLoaded=%s for DpsAbstractWebView: %s", _hasLoaded, _uri);

        boolean wasNotYetLoaded = false;
        // The type is saved before the transparent-background step. On KitKat and later it is
        // restored at the end, so the software layer set at that step only remains on ICS MR1.
        int savedLayerType = getLayerType();

        // By default we want users to be able to zoom
        getSettings().setSupportZoom(true);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);

        // Setup, loading and handler registration run only while _hasLoaded is false. If the URI
        // is not resolvable, _hasLoaded stays false and the next call tries again, yet this still
        // returns true.
        if (!_hasLoaded) {
            wasNotYetLoaded = true;
            // Apply overview mode to WebViews that shall fit our page automatically
            if ( _scaleContentToFit ) {
                getSettings().setLoadWithOverviewMode(true);
                getSettings().setUseWideViewPort(true);
            }

            // If this view is to have a transparent background then we must take some precautions.
            if ( _useTransparentBackground ) {
                setBackgroundColor(Color.TRANSPARENT);

                // Hardware acceleration can cause weird colors to appear on certain Android versions
                if(Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }

            }

            if (UriUtils.isResolvableUri(_uri, _networkUtils)) {
                Uri.Builder uriBuilder = _uri.buildUpon();
                // The anchor is taken and cleared atomically, so it applies to a single load. A
                // null anchor gives a URL with no fragment.
                uriBuilder.encodedFragment(_namedAnchor.getAndSet(null));
                String url = uriBuilder.build().toString();
                DpsLog.d(DpsLogCategory.WEBVIEW, "Now loading URL: %s", url);
                loadUrl(url);
                _hasLoaded = true;
            }

            // Add our activity lifecycle listeners
            _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
            _activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);

        }

        // Finally, make ourselves visible to the client.
        makeVisible();
        // The ready state is set to FULL even when no URL was loaded.
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //Set the layer type to the value stored before we load the content
            setLayerType(savedLayerType, null);
        }

        return wasNotYetLoaded;
    }

    public void forceNextReload() {
        DpsLog.d(DpsLogCategory.WEBVIEW, "forceNextReload(). hasLoaded=%s for DpsAbstractWebView: %s", _hasLoaded, _uri);
        _hasLoaded = false;
    }

    /**
     * Unloads the content from the view by loading a blank page.
     */
    public void unloadContent() {
        DpsLog.d(DpsLogCategory.WEBVIEW, "unloadContent(). hasLoaded=%s for DpsAbstractWebView: %s", _hasLoaded, _uri);

        // The blocker is added before the blank page loads, and makeVisible removes it. Clearing
        // _loadCompleted makes touches refused until the next onPageFinished.
        _lifecycleDelegate.addVisibilityBlocker(this);
        // Blank the view.
        loadUrl("about:blank");
        _hasLoaded = false;
        _loadCompleted = false;
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
        // Remove our activity lifecycle listeners
        _activityLifecycleService.getActivityPausedSignal().remove(_activityPausedHandler);
        _activityLifecycleService.getActivityResumedSignal().remove(_activityResumedHandler);

    }

    public void onPageFinished() {
        _loadCompleted = true;
    }

    /**
     * Make the web view visible to touch.
     * <p/>This exists to ensure any development work that adjusts the visibility conditions works as expected.
     */
    void makeVisible() {
        _lifecycleDelegate.removeVisibilityBlocker(this);
        onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
    }

    /**
     * Set up views and lifecycle for subclassed webview.
     *
     * @param h5AuthToken The auth token handed to the JavaScript interface.
     */
    @SuppressLint("NewApi")
    void initViews(String h5AuthToken) {

        _webViewUtils.applyViewerConfig(this);

        // Allow cross origin file access if API level is high enough
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getSettings().setAllowUniversalAccessFromFileURLs(true);
        }

        // Bind the appropriate JavaScript interface
        DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now adding js interface");
        DpsWebViewJavascriptInterface jsInterface = new DpsWebViewJavascriptInterface(new JavascriptEventToViewerGesture(this), h5AuthToken);
        // Page script reaches jsInterface under this global name. Any page loaded in this view can
        // call it.
        addJavascriptInterface(jsInterface, "_adobedps_native_overlay");

        // Set the web view client
        setWebViewClient(new DpsWebViewClient());
        // Set the web chrome client
        setWebChromeClient(new DpsWebChromeClient());
    }

    private void setLatestDownEvent(MotionEvent latestDownEvent) {
        _latestDownEvent = latestDownEvent;
    }

    private MotionEvent getLatestUpEvent() {
        return _latestUpEvent;
    }

    private void setLatestUpEvent(MotionEvent latestUpEvent) {
        _latestUpEvent = latestUpEvent;
    }

    private void routeEvent(MotionEvent event) {
        // Only a CENTRAL target is examined here. UNKNOWN and WEBVIEW targets go straight to the
        // WebView.
        if (_gestureTarget == GestureTarget.CENTRAL) {
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // let's see if there is a change in direction
                // initializing the current orientation

                this.getLocationOnScreen(_viewLocation);
                // Direction comes from the view's screen x, which moves when the viewer drags the
                // page, not from the finger. An unchanged x keeps the previous direction.
                if ( _viewLocation[0] < _gestureMotionState.prevXPos ) {
                    _gestureMotionState.direction = Direction.LEFT;
                } else if ( _viewLocation[0] > _gestureMotionState.prevXPos) {
                    _gestureMotionState.direction = Direction.RIGHT;
                }

                // Hand off when the view crosses back over its resting x. For example, with a rest
                // of 0, a previous x of 15 and a current x of -2 while moving left, the WebView
                // takes over if its content can scroll.
                if ( _gestureMotionState.direction == Direction.LEFT &&
                        _gestureMotionState.prevXPos > _gestureMotionState.offsetXPos &&
                        _viewLocation[0] <= _gestureMotionState.offsetXPos ) {

                    // ok so if the webview can scroll, let it
                    if (willWebViewScroll(_gestureMotionState)) {
                        setGestureTarget(GestureTarget.WEBVIEW);
                    }

                } else if ( _gestureMotionState.direction == Direction.RIGHT &&
                        _gestureMotionState.prevXPos < _gestureMotionState.offsetXPos &&
                        _viewLocation[0] >= _gestureMotionState.offsetXPos ) {

                    // ok so if the webview can scroll, let it
                    if (willWebViewScroll(_gestureMotionState)) {
                        setGestureTarget(GestureTarget.WEBVIEW);
                    }

                }

                _gestureMotionState.prevXPos = _viewLocation[0];
            }

            // Cancel action events or events that were intended for the WebView can be safely
            //  sent for processing.
            if (_gestureTarget == GestureTarget.CENTRAL) {
                sendToCentral(event);
                // Some events indicate we should do more:
                if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    // UP and CANCEL also reach the WebView so that it ends its own gesture state.
                    super.onTouchEvent(event);
                }
            } else {
                super.onTouchEvent(event);
            }

        } else {
            super.onTouchEvent(event);
        }
    }

    private void sendToCentral(MotionEvent event) {
        // This rewrites the caller's event in place to screen coordinates before the central
        // detector sees it.
        event.setLocation(event.getRawX(), event.getRawY());
        _centralGestureDetector.onTouchEvent(event);
    }

    private boolean canWebViewScroll(int dX, int dY) {
        boolean percolateToWebView;
        float slope;
        int vScrollOffset, vScrollRange;
        int hScrollOffset, hScrollRange, hScrollExtent;

        // slope is |dY/dX|: dX 10 and dY 30 give 3, which is treated as vertical. dX 0 with a
        // nonzero dY counts as vertical. When both are 0, the slope is 1 and the result is false.
        if (dX != 0) { // avoid pathological div by 0 error
            slope = Math.abs((float) dY / dX);
        } else {
            if (dY != 0) {
                slope = Float.MAX_VALUE;
            } else {
                slope = 1.0f;
            }
        }

        if (slope > 1.0f) {
            vScrollOffset = this.getVerticalScrollOffset();
            vScrollRange = this.getVerticalScrollRange();
            int augmentY;

            // dY is first y minus last y, so a negative value means the finger moved down. That
            // can only scroll the content up if it is already offset from the top.
            if (dY < 0) {
                // if the webview is offset and the fingers move downwards...
                if (vScrollOffset > 0) {
                    DpsLog.d(DpsLogCategory.WEBVIEW, "Finger DOWN / scrolling UP. Returning true since vScrollOffset =%d.", vScrollOffset);
                    percolateToWebView = true;
                } else {
                    // We are not offset from the top, so there is nowhere to navigate to.
                    percolateToWebView = false;
                }
            } else if (dY > 0) {
                // finger scrolls up
                int vScrollExtent = this.getVerticalScrollExtent();

                if (vScrollOffset + vScrollExtent < vScrollRange) {
                    // Room left below: with a range of 2000, an offset of 500 and an extent of
                    // 800, there are 700 pixels left.
                    augmentY = vScrollRange - (vScrollOffset + vScrollExtent);
                    if (augmentY > 0) {
                        DpsLog.d(DpsLogCategory.WEBVIEW, "Finger UP / scrolling DOWN. Returning true since availableY =%d.", augmentY);
                        percolateToWebView = true;
                    } else {
                        percolateToWebView = false;
                    }
                } else {
                    percolateToWebView = false;
                }
            } else {
                DpsLog.e(DpsLogCategory.WEBVIEW, "WebOverlayView is being asked to move in a y direction, because slope is > 1 [%f], yet dY=0.", slope);
                percolateToWebView = false;
            }
        } else {
            hScrollOffset = this.getHorizontalScrollOffset();
            hScrollRange = this.getHorizontalScrollRange();

            if (dX < 0) {
                // if the webview is offset and the fingers move to the right...
                if (hScrollOffset > 0) {
                    DpsLog.d(DpsLogCategory.WEBVIEW, "Finger RIGHT / scrolling LEFT. Returning true since hScrollOffset =%d.", hScrollOffset);
                    percolateToWebView = true;
                } else {
                    // We are not hoffset from the left, so there is no where to navigate to.
                    percolateToWebView = false;
                }
            } else if (dX > 0) {
                // finger scrolls left
                hScrollExtent = this.getHorizontalScrollExtent();

                // Horizontal room to the right exists while offset plus extent is still below the
                // range.
                if (hScrollOffset + hScrollExtent < hScrollRange) {
                    DpsLog.d(DpsLogCategory.WEBVIEW, "Finger LEFT / scrolling RIGHT. Returning true since availableX =%d.", hScrollRange - (hScrollOffset + hScrollExtent));
                    percolateToWebView = true;
                } else {
                    percolateToWebView = false;
                }
            } else {
                DpsLog.e(DpsLogCategory.WEBVIEW, "WebOverlayView is being asked to move in an x direction, because slope is < 1 [%f], yet dX=0.", slope);
                percolateToWebView = false;
            }
        }
        return percolateToWebView;
    }

    /**
     * Prepares the webview for a new touch gesture.
     *
     * @param event  a touch event
     * @param axy    screen coordinates
     */
    private void resetGestureState(MotionEvent event, int[] axy) {
        // The events from the previous gesture are recycled before they are replaced. Events
        // already taken by a retrieve method are null here and are skipped.
        MotionEvent me = getLatestUpEvent();
        setLatestUpEvent(null);
        if (me != null) {
            me.recycle();
        }
        me = getLatestDownEvent();
        setLatestDownEvent(MotionEvent.obtain(event));
        if (me != null) {
            me.recycle();
        }

        onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
        _hasSentDownToWebView = false;
        this.setGestureTarget(GestureTarget.UNKNOWN);
        // A new gesture starts with script's answer still pending.
        _downReturned = false;

        // Reset motion event cache
        _numUnansweredEvents = 0;
        _motionEventCache.clear();
        _gestureMotionState.reset();

    }

    /**
     * Binds either the {@link com.aldero.toolkit.jsapi.ReadingApiMediator} or the
     * {@link com.aldero.toolkit.jsapi.JsApiMediator} java script interface to this web view under the same name.
     *
     * @param enable  toggles reading api on
     */
    protected void setReadingApiEnabled(boolean enable) {
        if (enable) {
            // Both mediators use the same name, so the last call wins. A newly added object only
            // becomes visible to script on the next page load.
            addJavascriptInterface( new ReadingApiMediator(this), "_adobedps_native_bridge" );
        } else {
            addJavascriptInterface( new JsApiMediator(this), "_adobedps_native_bridge" );
        }
    }

    private boolean willWebViewScroll(GestureMotionState gestureMotionState) {
        boolean willScroll = false;
        int webOffsetX = this.computeHorizontalScrollRange();
        int webWidth = this.getWidth();
        int scrollXPos = this.getScrollX();

        if ( gestureMotionState.direction == Direction.LEFT ) {
            // LEFT can scroll unless the right edge is shown. With a range of 1200, a width of 800
            // and a scroll x of 400, the edge is reached. RIGHT can scroll whenever scroll x is
            // not 0.
            if ( webWidth + scrollXPos != webOffsetX ) {
                willScroll = true;
            }
        } else if ( gestureMotionState.direction == Direction.RIGHT ) {
            if ( scrollXPos != 0 ) {
                willScroll = true;
            }
        }

        return willScroll;
    }
}
