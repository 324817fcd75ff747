/*
 * Turns the raw touch stream into gestures and routes them to the views under the finger.
 * onTouchEvent drops repeated events and stray events of gestures whose down it never saw. On each
 * down it fixes a target list for the whole gesture by hit-testing the current activity's view
 * tree. Moves become scroll deltas offered topmost first; the up becomes a fling, a single tap-up
 * or a double-tap event; pinches go through a ScaleGestureDetector to the first target view that
 * accepts them. Main-thread handler messages time long presses and the confirmation of single
 * taps. The last down and the last up are kept across gestures for the double-tap test.
 */
package com.aldero.toolkit.folioview.gesture;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The one gesture detector of the reading screen.
 * <p/>
 * It is fed the touches of the reading activity and the touches that web views hand over, always
 * with the location on the screen; an event that arrives by both ways is taken once. On a down it hit-tests the view tree of
 * the current activity and hands taps, double taps, long presses, scrolls, flings and pinches to
 * the views under the finger that take them ({@link HasOnGestureListener},
 * {@link HasOnDoubleTapListener}, {@link ScaleGestureDetector.OnScaleGestureListener}), topmost
 * first. Taps that no view consumes go to the {@link FolioViewGestureListener}.
 * <p/>
 * Runs on the main thread.
 */
@Singleton
public class FolioViewGestureDetector {

    /**
     * Handler message codes. TAP_CONFIRMED fires when the double-tap timeout passes after a tap's
     * up with no new down. LONG_PRESS fires after the long-press timeout unless a scroll, a second
     * pointer, a pinch, an up or a cancel removes it first.
     */
    private static final int TAP_CONFIRMED = 1;
    private static final int LONG_PRESS = 2;

    /**
     * A view under the touch and the listeners it offers.
     */
    private static final class Target {
        /**
         * The view is null only for the entry of the central listener, which hitTest appends after
         * all views.
         */
        final View view;
        final OnGestureListener gestureListener;
        final GestureDetector.OnDoubleTapListener doubleTapListener;

        Target(View view, OnGestureListener gestureListener, GestureDetector.OnDoubleTapListener doubleTapListener) {
            this.view = view;
            this.gestureListener = gestureListener;
            this.doubleTapListener = doubleTapListener;
        }
    }

    /**
     * The central listener is always the last target, so it sees a confirmed single tap or a
     * double tap only when no view before it consumes it.
     */
    private final FolioViewGestureListener _centralListener;

    /** Set by a web view while it owns the pointer; it then forwards what this detector must see. */
    private volatile boolean _dpsHandlingPointer = false;

    /**
     * The slops are kept squared so they can be compared with squared distances without a square
     * root. For example, a touch slop of 8 gives 64; a move of (5, 6) from the down gives 61,
     * which is still a tap.
     */
    private final int _touchSlopSquare;
    private final int _doubleTapSlopSquare;
    private final int _minimumFlingVelocity;
    private final int _maximumFlingVelocity;

    /**
     * Created lazily on the first event by ensureHelpers; the velocity tracker is obtained on
     * first use in trackVelocity.
     */
    private Handler _handler;
    private ScaleGestureDetector _scaleDetector;
    private VelocityTracker _velocityTracker;

    // State of the current gesture.
    private boolean _inGesture = false;
    /**
     * Replaced by a new list on each down and each cancel rather than cleared, so _tapTargets can
     * keep referring to the list of a finished gesture.
     */
    private List<Target> _targets = new ArrayList<Target>();
    /**
     * The listeners that took at least one scroll delta in this gesture; only these receive
     * onFling.
     */
    private final List<OnGestureListener> _scrolledListeners = new ArrayList<OnGestureListener>();
    private ScaleGestureDetector.OnScaleGestureListener _scaleTarget = null;
    private boolean _scaling = false;
    private boolean _scrolling = false;
    private boolean _longPressed = false;
    private boolean _gestureHandled = false;
    /**
     * Set when the pointer count changes or a pinch ends, so that the next move only re-bases
     * _lastX/_lastY instead of producing one large jump.
     */
    private boolean _resyncLastPosition = false;
    private boolean _isDoubleTapping = false;
    /**
     * Positions are raw screen coordinates, because events arrive from views with different
     * origins.
     */
    private float _downX, _downY;
    private float _lastX, _lastY;
    /**
     * These are copies taken with MotionEvent.obtain and recycled when replaced. They outlive the
     * gesture because the double-tap test and the single-tap confirmation read them later.
     */
    private MotionEvent _currentDown = null;
    private MotionEvent _previousUp = null;
    private List<Target> _tapTargets = null;
    /**
     * The identity of the last accepted event, used by isDuplicate; -1 means no event has been
     * seen yet.
     */
    private long _lastDownTime = -1;
    private long _lastEventTime = -1;
    private int _lastAction = -1;

    @Inject
    public FolioViewGestureDetector(FolioViewGestureListener centralListener) {
        _centralListener = centralListener;

        // Uses the application context, so the slops and velocities are already scaled for the
        // display density.
        ViewConfiguration configuration = ViewConfiguration.get(MainApplication.getAppContext());
        int touchSlop = configuration.getScaledTouchSlop();
        int doubleTapSlop = configuration.getScaledDoubleTapSlop();
        _touchSlopSquare = touchSlop * touchSlop;
        _doubleTapSlopSquare = doubleTapSlop * doubleTapSlop;
        _minimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        _maximumFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public boolean isDpsHandlingPointer() {
        return _dpsHandlingPointer;
    }

    public void setDpsHandlingPointer(boolean dpsHandlingPointer) {
        _dpsHandlingPointer = dpsHandlingPointer;
    }

    /**
     * @return true while a pinch is being handed to a view.
     */
    public boolean isScaling() {
        return _scaling;
    }

    /**
     * Takes one touch event whose location is on the screen.
     *
     * @return true if the event belonged to a gesture this detector follows.
     */
    public boolean onTouchEvent(MotionEvent event) {
        ensureHelpers();

        int action = event.getActionMasked();
        // A repeated event is not processed again; the result only reports whether a gesture is
        // still under way.
        if (isDuplicate(event, action)) {
            return _inGesture;
        }
        // Recorded before the gesture check, so a second copy of a stray event is also caught as a
        // duplicate.
        _lastDownTime = event.getDownTime();
        _lastEventTime = event.getEventTime();
        _lastAction = action;
        if (action != MotionEvent.ACTION_DOWN && !_inGesture) {
            // An event of a gesture whose down never arrived here.
            return false;
        }

        if (action == MotionEvent.ACTION_DOWN) {
            onDown(event);
        }

        // The scale detector sees the event before the switch, so flags set in onScaleBegin or
        // onScaleEnd are already in effect when the move or up is handled.
        trackVelocity(event);
        _scaleDetector.onTouchEvent(event);

        switch (action) {
            // A second finger cancels the long press and the pending tap confirmation. It also
            // marks the gesture handled, so its up is not taken as a tap.
            case MotionEvent.ACTION_POINTER_DOWN:
                cancelLongPress();
                _handler.removeMessages(TAP_CONFIRMED);
                _gestureHandled = true;
                _resyncLastPosition = true;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                _resyncLastPosition = true;
                break;
            case MotionEvent.ACTION_MOVE:
                onMove(event);
                break;
            case MotionEvent.ACTION_UP:
                onUp(event);
                break;
            case MotionEvent.ACTION_CANCEL:
                onCancel();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * @return true for an event already taken: the same event again, or a replayed down of the
     *         gesture followed now.
     */
    private boolean isDuplicate(MotionEvent event, int action) {
        // A replayed down matches the saved down by both down time and event time, even if other
        // events came in between.
        if (_currentDown != null && action == MotionEvent.ACTION_DOWN
                && event.getDownTime() == _currentDown.getDownTime() && event.getEventTime() == _currentDown.getEventTime()) {
            return true;
        }
        return action == _lastAction && event.getDownTime() == _lastDownTime && event.getEventTime() == _lastEventTime;
    }

    private void ensureHelpers() {
        if (_handler == null) {
            _handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(android.os.Message msg) {
                    if (msg.what == TAP_CONFIRMED) {
                        dispatchSingleTapConfirmed();
                    } else if (msg.what == LONG_PRESS) {
                        dispatchLongPress();
                    }
                }
            };
            _scaleDetector = new ScaleGestureDetector(MainApplication.getAppContext(), _scaleListener);
            _scaleDetector.setQuickScaleEnabled(false);
        }
    }

    private void onDown(MotionEvent event) {
        // Targets of a gesture that never got its up or cancel are told onCancel before new
        // targets are chosen.
        if (_inGesture) {
            // The previous gesture never ended here.
            dispatchCancel();
        }
        // Computed before the pending tap is removed and before _currentDown is replaced, so the
        // new down is compared with the previous gesture's down and up.
        boolean isSecondTap = _handler.hasMessages(TAP_CONFIRMED) && isConsideredDoubleTap(event);
        _handler.removeMessages(TAP_CONFIRMED);

        _inGesture = true;
        _scrolling = false;
        _longPressed = false;
        _gestureHandled = false;
        _resyncLastPosition = false;
        _scaling = false;
        _scaleTarget = null;
        _scrolledListeners.clear();
        _downX = _lastX = event.getRawX();
        _downY = _lastY = event.getRawY();
        if (_currentDown != null) {
            _currentDown.recycle();
        }
        _currentDown = MotionEvent.obtain(event);
        if (_velocityTracker != null) {
            _velocityTracker.clear();
        }

        // Targets come topmost first. A target whose onDown returns false is dropped for the whole
        // gesture.
        List<Target> hits = hitTest(_downX, _downY);
        _targets = new ArrayList<Target>();
        for (Target target : hits) {
            // A view without a gesture listener still takes taps through its double tap listener.
            if (target.gestureListener == null || target.gestureListener.onDown(event)) {
                _targets.add(target);
            }
        }
        DpsLog.v(DpsLogCategory.GESTURE, "Down at [%f, %f]: %d of %d views take the gesture", _downX, _downY, _targets.size(), hits.size());

        // A second tap is dispatched on its down, and no long press is scheduled. Its moves and up
        // then go to onDoubleTapEvent.
        if (isSecondTap) {
            _isDoubleTapping = true;
            _gestureHandled = true;
            dispatchDoubleTap(event);
        } else {
            _isDoubleTapping = false;
            _handler.sendEmptyMessageDelayed(LONG_PRESS, ViewConfiguration.getLongPressTimeout());
        }
    }

    private void onMove(MotionEvent event) {
        float x = event.getRawX();
        float y = event.getRawY();
        if (_resyncLastPosition) {
            _resyncLastPosition = false;
            _lastX = x;
            _lastY = y;
            return;
        }
        // A move passed on as a double-tap event can still go past the slop below and start a
        // scroll.
        if (_isDoubleTapping) {
            dispatchDoubleTapEvent(event);
        }
        // During a pinch or after a long press the position is tracked but no scroll is sent.
        if (_scaling || _longPressed) {
            _lastX = x;
            _lastY = y;
            return;
        }

        // The slop is measured from the down point only until scrolling starts; after that, every
        // move scrolls.
        if (!_scrolling) {
            float dx = x - _downX;
            float dy = y - _downY;
            if (dx * dx + dy * dy <= _touchSlopSquare) {
                return;
            }
            _scrolling = true;
            _gestureHandled = true;
            cancelLongPress();
        }

        // Deltas are previous minus current, so they run against the finger: a finger moving right
        // gives a negative deltaX. For example, _lastX 100 and x 97.6 give round(2.4) = 2, and
        // _lastX becomes 98, keeping the 0.4.
        int deltaX = Math.round(_lastX - x);
        int deltaY = Math.round(_lastY - y);
        if (deltaX == 0 && deltaY == 0) {
            return;
        }
        // Only the whole pixels handed out are used up, so no movement is lost to rounding.
        _lastX -= deltaX;
        _lastY -= deltaY;
        dispatchScroll(new OnGestureListener.Vector2D(deltaX, deltaY));
    }

    private void onUp(MotionEvent event) {
        cancelLongPress();

        // The three branches exclude each other: second tap of a double tap, end of a scroll, or a
        // plain tap.
        if (_isDoubleTapping) {
            dispatchDoubleTapEvent(event);
        } else if (_scrolling && !_scaling) {
            // A unit of 1000 gives pixels per second, capped at the maximum fling velocity on each
            // axis.
            _velocityTracker.computeCurrentVelocity(1000, _maximumFlingVelocity);
            // Scroll deltas run against the finger, so do fling velocities.
            float velocityX = -_velocityTracker.getXVelocity();
            float velocityY = -_velocityTracker.getYVelocity();
            // A fling needs only one axis above the minimum, and it goes only to the listeners
            // that scrolled.
            if (Math.abs(velocityX) > _minimumFlingVelocity || Math.abs(velocityY) > _minimumFlingVelocity) {
                for (OnGestureListener listener : _scrolledListeners) {
                    listener.onFling(velocityX, velocityY);
                }
            }
        } else if (!_gestureHandled) {
            // Every target with a gesture listener gets onSingleTapUp, whether or not an earlier
            // one consumed it.
            for (Target target : _targets) {
                if (target.gestureListener != null) {
                    target.gestureListener.onSingleTapUp(event);
                }
            }
            // Saved for the delayed confirmation, because the next down replaces _targets.
            _tapTargets = _targets;
            _handler.sendEmptyMessageDelayed(TAP_CONFIRMED, ViewConfiguration.getDoubleTapTimeout());
        }

        // onUp reaches every target with a gesture listener, whichever branch ran above.
        for (Target target : _targets) {
            if (target.gestureListener != null) {
                target.gestureListener.onUp(event);
            }
        }

        if (_previousUp != null) {
            _previousUp.recycle();
        }
        _previousUp = MotionEvent.obtain(event);
        endGesture();
    }

    /**
     * A pending tap confirmation is dropped. dispatchCancel tells the targets and empties the
     * list.
     */
    private void onCancel() {
        _handler.removeMessages(TAP_CONFIRMED);
        dispatchCancel();
        endGesture();
    }

    /**
     * Leaves _targets, _currentDown and _previousUp in place until the next down.
     */
    private void endGesture() {
        cancelLongPress();
        _inGesture = false;
        _isDoubleTapping = false;
        _scaling = false;
        _scaleTarget = null;
        _scrolledListeners.clear();
    }

    private void cancelLongPress() {
        _handler.removeMessages(LONG_PRESS);
    }

    /**
     * Two taps form a double tap when the time from the previous up to this down is within the
     * double-tap timeout and the two downs lie closer than the double-tap slop. For example, a
     * slop of 100 gives 10000, and downs 60 and 70 apart give 8500, which is a double tap.
     */
    private boolean isConsideredDoubleTap(MotionEvent secondDown) {
        if (_currentDown == null || _previousUp == null) {
            return false;
        }
        long time = secondDown.getEventTime() - _previousUp.getEventTime();
        if (time > ViewConfiguration.getDoubleTapTimeout()) {
            return false;
        }
        float dx = _currentDown.getRawX() - secondDown.getRawX();
        float dy = _currentDown.getRawY() - secondDown.getRawY();
        return dx * dx + dy * dy < _doubleTapSlopSquare;
    }

    /**
     * Offers the delta to the views topmost first: each scrolls the part it can take and passes on
     * what it allows.
     */
    private void dispatchScroll(OnGestureListener.Vector2D delta) {
        // Each listener is offered the remaining delta; what canScroll grants is scrolled and
        // subtracted, and allowScroll then decides what the next view is offered. For example, (0,
        // 30) with (0, 10) granted leaves (0, 20) for allowScroll. A null or zero remainder ends
        // the loop.
        OnGestureListener.Vector2D remaining = delta;
        for (Target target : _targets) {
            OnGestureListener listener = target.gestureListener;
            if (listener == null) {
                continue;
            }
            if (remaining == null || remaining.isZero()) {
                break;
            }
            OnGestureListener.ScrollDescriptor descriptor = listener.canScroll(remaining);
            if (descriptor != null && descriptor.delta != null && !descriptor.delta.isZero()) {
                listener.onScroll(descriptor.delta);
                // Each listener is added once, so it gets one fling however many deltas it took.
                if (!_scrolledListeners.contains(listener)) {
                    _scrolledListeners.add(listener);
                }
                remaining = remaining.minus(descriptor.delta);
            }
            remaining = listener.allowScroll(remaining);
        }
    }

    private void dispatchSingleTapConfirmed() {
        // _tapTargets is cleared first so the confirmation is delivered once. _currentDown is
        // still this tap's down, because a new down removes the message before replacing it.
        List<Target> targets = _tapTargets;
        _tapTargets = null;
        if (targets == null || _currentDown == null) {
            return;
        }
        for (Target target : targets) {
            // Dispatch stops at the first target that consumes the tap, so the central listener
            // sees it only if no view took it.
            if (target.doubleTapListener != null && target.doubleTapListener.onSingleTapConfirmed(_currentDown)) {
                DpsLog.d(DpsLogCategory.GESTURE, "Single tap taken by %s", target.view != null ? target.view : "the reading screen");
                return;
            }
        }
    }

    /**
     * Sent on the second down; as with single taps, the first target that consumes it ends the
     * dispatch.
     */
    private void dispatchDoubleTap(MotionEvent event) {
        for (Target target : _targets) {
            if (target.doubleTapListener != null && target.doubleTapListener.onDoubleTap(event)) {
                DpsLog.d(DpsLogCategory.GESTURE, "Double tap taken by %s", target.view != null ? target.view : "the reading screen");
                return;
            }
        }
    }

    /**
     * Carries the moves and the up of the second tap, stopping at the first target that consumes
     * them.
     */
    private void dispatchDoubleTapEvent(MotionEvent event) {
        for (Target target : _targets) {
            if (target.doubleTapListener != null && target.doubleTapListener.onDoubleTapEvent(event)) {
                return;
            }
        }
    }

    private void dispatchLongPress() {
        // Does nothing once the gesture has ended or turned into a scroll or pinch. Otherwise it
        // marks the gesture handled, so the up is no tap and later moves do not scroll.
        if (!_inGesture || _scrolling || _scaling || _currentDown == null) {
            return;
        }
        _longPressed = true;
        _gestureHandled = true;
        // Every target with a gesture listener gets onLongPress; none can stop it reaching the
        // others.
        for (Target target : _targets) {
            if (target.gestureListener != null) {
                target.gestureListener.onLongPress(_currentDown);
            }
        }
    }

    private void dispatchCancel() {
        for (Target target : _targets) {
            if (target.gestureListener != null) {
                target.gestureListener.onCancel();
            }
        }
        // A new list, so later events of this gesture reach no target.
        _targets = new ArrayList<Target>();
    }

    private void trackVelocity(MotionEvent event) {
        if (_velocityTracker == null) {
            _velocityTracker = VelocityTracker.obtain();
        }
        // The velocity is tracked on a copy moved to screen coordinates, matching the raw
        // positions used for scrolling; the copy is recycled once added.
        MotionEvent screenEvent = MotionEvent.obtain(event);
        screenEvent.setLocation(event.getRawX(), event.getRawY());
        _velocityTracker.addMovement(screenEvent);
        screenEvent.recycle();
    }

    /**
     * Only a target whose view itself implements the scale listener can take a pinch. The first
     * one whose onScaleBegin accepts owns the pinch until onScaleEnd.
     */
    private final ScaleGestureDetector.OnScaleGestureListener _scaleListener = new ScaleGestureDetector.OnScaleGestureListener() {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            if (!_inGesture) {
                return false;
            }
            for (Target target : _targets) {
                if (target.view instanceof ScaleGestureDetector.OnScaleGestureListener) {
                    ScaleGestureDetector.OnScaleGestureListener listener = (ScaleGestureDetector.OnScaleGestureListener) target.view;
                    if (listener.onScaleBegin(detector)) {
                        _scaleTarget = listener;
                        _scaling = true;
                        _gestureHandled = true;
                        cancelLongPress();
                        DpsLog.d(DpsLogCategory.GESTURE, "Pinch taken by %s", target.view);
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            return _scaleTarget != null && _scaleTarget.onScale(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (_scaleTarget != null) {
                _scaleTarget.onScaleEnd(detector);
            }
            _scaleTarget = null;
            _scaling = false;
            // The next move only re-bases the position, so the scroll does not jump after the
            // fingers spread.
            _resyncLastPosition = true;
        }
    };

    /**
     * @return the views under the screen point that take gestures, topmost and innermost first,
     *         with the central listener last.
     */
    private List<Target> hitTest(float rawX, float rawY) {
        List<Target> hits = new ArrayList<Target>();
        // Without a current activity or window only the central listener is hit.
        Activity activity = MainApplication.getCurrentActivity();
        if (activity != null && activity.getWindow() != null) {
            collectHits(activity.getWindow().getDecorView(), rawX, rawY, hits);
        }
        hits.add(new Target(null, _centralListener, _centralListener));
        return hits;
    }

    /**
     * Children are visited from last to first before the view itself, so inner and later-drawn
     * views come before their parents. A view that fails the visibility or hit test is skipped
     * with its whole subtree.
     */
    private void collectHits(View view, float rawX, float rawY, List<Target> hits) {
        if (!isTouchable(view) || !UiUtils.childViewHitTest(view, rawX, rawY)) {
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // The child drawn last lies on top.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                collectHits(group.getChildAt(i), rawX, rawY, hits);
            }
        }
        OnGestureListener gestureListener = view instanceof HasOnGestureListener ? ((HasOnGestureListener) view).getOnGestureListener() : null;
        GestureDetector.OnDoubleTapListener doubleTapListener = view instanceof HasOnDoubleTapListener ? ((HasOnDoubleTapListener) view).getOnDoubleTapListener() : null;
        // A view is a target if it offers any of the three listeners.
        if (gestureListener != null || doubleTapListener != null || view instanceof ScaleGestureDetector.OnScaleGestureListener) {
            hits.add(new Target(view, gestureListener, doubleTapListener));
        }
    }

    /**
     * A view that is not VISIBLE counts only when it is a VisibilityOverrider whose actingVisible
     * returns true.
     */
    private static boolean isTouchable(View view) {
        if (view.getVisibility() == View.VISIBLE) {
            return true;
        }
        return view instanceof VisibilityOverrider && ((VisibilityOverrider) view).actingVisible();
    }
}
