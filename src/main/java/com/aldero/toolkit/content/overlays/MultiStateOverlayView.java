/*
 * Shows one StateView per state of a multi-state overlay and keeps only the current one visible by
 * adding this view as a visibility blocker on all the others. Every state change goes through
 * goToState, which either cross-fades with a SlideshowAnimator or swaps at once, then dispatches
 * the new state id on the property-change signal. Changes arrive from executeAction (posted to the
 * UI thread), from swipes in the gesture listener, and from a PlaySlideshowTask that reposts
 * itself after each step. The anonymous lifecycle delegate forwards lifecycle calls to every state
 * and saves the current state id in the data store on onExitFar; the constructor reads that id
 * back to restore the state. _animator is read and written only under _animationLock, which is
 * also passed to each animator.
 */
package com.aldero.toolkit.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.aldero.toolkit.analytics.overlays.ITrackableOverlay;
import com.aldero.toolkit.analytics.overlays.OverlayTracker;
import com.aldero.toolkit.content.ContentReadyHandler;
import com.aldero.toolkit.content.IContent;
import com.aldero.toolkit.content.IScalableContent;
import com.aldero.toolkit.content.delegates.IContentLifecycle;
import com.aldero.toolkit.content.overlays.binding.IBindableOverlayView;
import com.aldero.toolkit.content.overlays.binding.IOverlayActionTarget;
import com.aldero.toolkit.content.overlays.binding.OverlayBindingActionService;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.foliomodel.ChangeStateOverlayAction;
import com.aldero.toolkit.foliomodel.MatchOverlayBinding;
import com.aldero.toolkit.foliomodel.MultiStateOverlay;
import com.aldero.toolkit.foliomodel.NextStateOverlayAction;
import com.aldero.toolkit.foliomodel.OnEventOverlayBinding;
import com.aldero.toolkit.foliomodel.OverlayAction;
import com.aldero.toolkit.foliomodel.PauseOverlayAction;
import com.aldero.toolkit.foliomodel.PlaySlideshowOverlayAction;
import com.aldero.toolkit.foliomodel.ResetOverlayAction;
import com.aldero.toolkit.foliomodel.StopOverlayAction;
import com.aldero.toolkit.foliomodel.parser.OverlayType;
import com.aldero.toolkit.folioview.controller.WindowLocation;
import com.aldero.toolkit.folioview.gesture.HasOnDoubleTapListener;
import com.aldero.toolkit.folioview.gesture.HasOnGestureListener;
import com.aldero.toolkit.folioview.gesture.OnGestureListener;
import com.aldero.toolkit.model.Article;
import com.aldero.toolkit.model.Orientation;
import com.aldero.toolkit.signal.Signal;
import com.aldero.toolkit.signal.SignalFactory;
import com.aldero.toolkit.utils.ActivityLifecycleService;
import com.aldero.toolkit.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The view of a multi-state overlay (also slideshows): one {@link StateView} per state, of which
 * only the current one is visible. States change through overlay actions (change state, next
 * state, play slideshow, reset) and through swipes, with a cross-dissolve by
 * {@link SlideshowAnimator}. The current state is published as the property "state".
 */
public class MultiStateOverlayView extends FrameLayout implements IBindableOverlayView, IOverlayActionTarget,
        IScalableContent, ITrackableOverlay, HasOnGestureListener, HasOnDoubleTapListener
{
    /** The property that carries the current state id. */
    public static final String STATE_PROPERTY = "state";

    /**
     * Builds the tasks that play a slideshow.
     */
    public static class PlaySlideshowTaskFactory
    {
        public PlaySlideshowTaskFactory()
        {
        }

        /**
         * startSlideshow gets every task through the factory passed to the view's constructor
         * rather than building it directly.
         */
        PlaySlideshowTask createTask(MultiStateOverlayView view, PlaySlideshowOverlayAction action, ThreadUtils threadUtils)
        {
            return new PlaySlideshowTask(view, action, threadUtils);
        }
    }

    /**
     * Advances the slideshow on the UI thread every delay until it has shown every state the given
     * number of times (a loop count below 1 plays on until stopped).
     */
    static class PlaySlideshowTask implements Runnable
    {
        private final MultiStateOverlayView _view;
        private final PlaySlideshowOverlayAction _action;
        private final ThreadUtils _threadUtils;
        /**
         * Number of steps still to take; -1 means no limit, and because only positive values are
         * decremented, -1 never reaches 0.
         */
        private int _stepsLeft;
        /**
         * Volatile so that a run on the UI thread sees a cancel made on another thread; run checks
         * it first, so a run that still executes after cancel does nothing.
         */
        private volatile boolean _canceled = false;

        PlaySlideshowTask(MultiStateOverlayView view, PlaySlideshowOverlayAction action, ThreadUtils threadUtils)
        {
            _view = view;
            _action = action;
            _threadUtils = threadUtils;
            // startSlideshow only builds a task when there are at least two states. Worked example
            // for the step count: 4 states, loopCount 2 and stopAtEnd give 2 * 4 - 1 = 7 steps,
            // and loopCount 0 gives -1.
            int stateCount = view._stateViews.size();
            // Each pass shows every other state once; stopping at the end stops on the last state.
            _stepsLeft = action.loopCount > 0 ? action.loopCount * stateCount - (_action.stopAtEnd ? 1 : 0) : -1;
        }

        void start()
        {
            // The first step comes only after one delay, so the state already showing stays up for
            // a full delay before the slideshow moves on.
            _threadUtils.postOnUiThread(this, _action.delayInMs, true);
        }

        void cancel()
        {
            // The flag is set before the pending post is removed, so a run that was already
            // dispatched still sees the cancel.
            _canceled = true;
            _threadUtils.removeUiThreadRunnable(this);
        }

        boolean isCanceled()
        {
            return _canceled;
        }

        @Override
        public void run()
        {
            if (_canceled) {
                return;
            }
            // On the last pass (fewer steps left than states), a stopAtEnd slideshow ends as soon
            // as it reaches the end in its direction of travel. Example: 4 states, start at index
            // 2, loopCount 1, stopAtEnd gives 3 steps; the first run steps to index 3 and leaves 2
            // steps, and the next run finds 2 < 4 at the end, so it finishes.
            if (_action.stopAtEnd && _stepsLeft < _view._stateViews.size() && _view.isAtEnd(!_action.reverseDirection)) {
                _view.onSlideshowFinished(this);
                return;
            }
            // The action's own transition duration wins when it is positive; otherwise the
            // overlay's duration is used.
            int duration = _action.stateTransitionDurationInMs > 0 ? _action.stateTransitionDurationInMs
                    : _view._overlay.stateTransitionDuration;
            // Wrap is always on here, so a slideshow goes from the last state back to the first
            // (or the reverse).
            _view.stepState(!_action.reverseDirection, true, duration, null);
            if (_stepsLeft > 0) {
                _stepsLeft--;
            }
            // A finished task is not reposted and is cleared from the view; an unlimited task (-1)
            // is reposted until it is canceled.
            if (_stepsLeft == 0) {
                _view.onSlideshowFinished(this);
            } else {
                _threadUtils.postOnUiThread(this, _action.delayInMs, true);
            }
        }
    }

    private final Article _article;
    private final MultiStateOverlay _overlay;
    /**
     * Keeps the current state id across view drops: read in the constructor, written in onExitFar
     * and cleared to null by resetToInitialState.
     */
    private final IOverlayDataStore _dataStore;
    private final Orientation _orientation;
    private final PlaySlideshowTaskFactory _slideshowTaskFactory;
    private final SignalFactory _signalFactory;
    private final ThreadUtils _threadUtils;
    private final OverlayTracker _tracker;
    private final OverlayLifecycleDelegate _lifecycleDelegate;

    private final SignalFactory.SignalImpl<IBindableOverlayView.PropertyChange> _propertyChangeSignal;
    private final SignalFactory.SignalImpl<IBindableOverlayView.Event> _eventSignal;

    /**
     * Indexes into this list are the state indexes used by _currentIndex, in the iteration order
     * of overlay.states.values().
     */
    private final List<StateView> _stateViews = new ArrayList<StateView>();
    /**
     * Holds the same StateView objects as _stateViews and is the list watched by _readyHandler.
     */
    private final List<IContent> _stateContents = new ArrayList<IContent>();
    private final ContentReadyHandler _readyHandler;

    /** Lock shared with the animators. */
    private final Object _animationLock = new Object();
    /**
     * The running cross-fade, or null; it is replaced when a new goToState starts and cleared by
     * the animator's completion handler only while it is still the same animator.
     */
    private SlideshowAnimator _animator = null;
    /**
     * At most one slideshow task is kept; stopSlideshow cancels it and onSlideshowFinished drops
     * it.
     */
    private PlaySlideshowTask _slideshowTask = null;

    /**
     * While _triggered is false this still points at the state that will show once the overlay is
     * triggered, even though no state is visible.
     */
    private int _currentIndex;
    /**
     * False while a hidden-until-triggered overlay has not yet been shown; the first goToState
     * sets it, and resetToInitialState can clear it again.
     */
    private boolean _triggered;

    MultiStateOverlayView(Article article, MultiStateOverlay overlay, IOverlayDataStore dataStore, Context context,
                          Orientation orientation, OverlayFactory overlayFactory,
                          ActivityLifecycleService activityLifecycleService,
                          PlaySlideshowTaskFactory slideshowTaskFactory, SignalFactory signalFactory,
                          ThreadUtils threadUtils, OverlayBindingActionService bindingService)
    {
        super(context);

        _article = article;
        _overlay = overlay;
        _dataStore = dataStore;
        _orientation = orientation;
        _slideshowTaskFactory = slideshowTaskFactory;
        _signalFactory = signalFactory;
        _threadUtils = threadUtils;
        // The same tracker is handed to every StateView, so the states report through this
        // overlay's tracker.
        _tracker = new OverlayTracker(overlay, article, OverlayType.CONTAINER);

        _propertyChangeSignal = signalFactory.createSignal();
        _eventSignal = signalFactory.createSignal();

        if (overlay.contentDescriptionForAutomation != null) {
            setContentDescription(overlay.contentDescriptionForAutomation);
        }

        // Views added later draw above earlier ones, which is why goToState brings the incoming
        // state to the front.
        for (MultiStateOverlay.State state : overlay.states.values()) {
            StateView stateView = overlayFactory.createStateView(context, article, state, dataStore, orientation, _tracker);
            _stateViews.add(stateView);
            _stateContents.add(stateView);
            addView(stateView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }

        // The state stored when the view was last dropped wins over the default state.
        Object stored = dataStore.retrieveDataForOverlay(overlay);
        // The stored value is used only if it is a String naming an existing state; anything else
        // gives -1 and falls back to the default.
        int initialIndex = indexOfState(stored instanceof String ? (String) stored : null);
        // A restored state counts as triggered. Example: with hiddenUntilTriggered set and nothing
        // stored, _triggered is false and _currentIndex is the default index, but no state is
        // shown.
        _triggered = initialIndex >= 0 || !overlay.hiddenUntilTriggered;
        _currentIndex = initialIndex >= 0 ? initialIndex : defaultIndex();

        _lifecycleDelegate = new OverlayLifecycleDelegate(this, bindingService, signalFactory)
        {
            // The states build their children before this overlay registers with the binding
            // service, so the children register along with it.
            @Override
            public void onInView()
            {
                for (StateView stateView : _stateViews) {
                    stateView.getLifecycleDelegate().onInView();
                }
                super.onInView();
                // The view is tracked after the overlay and its states have entered view, and
                // before the ENTERVIEW event goes out.
                _tracker.trackView();
                // Registered with the binding service now, so enter-view bindings (auto-play) fire.
                IBindableOverlayView.Event enterView = new IBindableOverlayView.Event();
                enterView.type = OnEventOverlayBinding.Type.ENTERVIEW;
                enterView.view = MultiStateOverlayView.this;
                _eventSignal.dispatch(enterView);
            }

            @Override
            public void onNear(int subPriority, WindowLocation location)
            {
                // Near, far and outside are forwarded to every state, hidden or not, before this
                // overlay's own handling.
                for (StateView stateView : _stateViews) {
                    stateView.getLifecycleDelegate().onNear(subPriority, location);
                }
                super.onNear(subPriority, location);
            }

            @Override
            public void onFar(int subPriority, WindowLocation location)
            {
                for (StateView stateView : _stateViews) {
                    stateView.getLifecycleDelegate().onFar(subPriority, location);
                }
                super.onFar(subPriority, location);
            }

            @Override
            public void onOutside()
            {
                for (StateView stateView : _stateViews) {
                    stateView.getLifecycleDelegate().onOutside();
                }
                super.onOutside();
            }

            @Override
            public void onExitFar()
            {
                // The slideshow stops first so the saved id is the state on screen now; while
                // untriggered nothing is written, so the stored value stays as it was.
                stopSlideshow();
                StateView current = getCurrentStateView();
                if (current != null && _triggered) {
                    _dataStore.storeDataForOverlay(_overlay, current.getName());
                }
                for (StateView stateView : _stateViews) {
                    stateView.getLifecycleDelegate().onExitFar();
                }
                super.onExitFar();
            }

            @Override
            public void onFocus()
            {
                // Only the current state becomes active on focus, and only once the overlay has
                // been triggered.
                super.onFocus();
                StateView current = getCurrentStateView();
                if (current != null && _triggered) {
                    current.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_ACTIVE);
                }
            }

            @Override
            public void onUnfocus()
            {
                super.onUnfocus();
                // Losing focus stops the slideshow and sets every state's active change back to
                // NONE.
                stopSlideshow();
                for (StateView stateView : _stateViews) {
                    stateView.onStateTransitionBegin(StateView.ActiveStateChange.NONE);
                }
            }
        };

        // Every state but the current one is hidden, keyed by this overlay as the animator does.
        for (int i = 0; i < _stateViews.size(); i++) {
            // While untriggered, every state, including the current one, is blocked. The key is
            // this view, the same key goToState removes and adds.
            if (i != _currentIndex || !_triggered) {
                _stateViews.get(i).getLifecycleDelegate().addVisibilityBlocker(this);
            }
        }

        // The handler watches all state contents; onShowContent sets the overlay's ready state to
        // FULL and onHideContent sets it to NONE.
        _readyHandler = new ContentReadyHandler(this, _stateContents, new ContentReadyHandler.ContentReadyListener()
        {
            @Override
            public void onShowContent(Object key)
            {
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
            }

            @Override
            public void onHideContent(Object key)
            {
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
            }
        }, IContentLifecycle.ReadyState.PARTIAL, threadUtils);
    }

    /**
     * Falls back to index 0 when there is no default state or its id matches no state; with no
     * states at all it still returns 0, which getCurrentStateView treats as out of range.
     */
    private int defaultIndex()
    {
        int index = _overlay.defaultState != null ? indexOfState(_overlay.defaultState.id) : -1;
        return index >= 0 ? index : 0;
    }

    /**
     * Linear search by state name; the first match wins, and a null id or an unknown name gives
     * -1.
     */
    private int indexOfState(String stateId)
    {
        if (stateId != null) {
            for (int i = 0; i < _stateViews.size(); i++) {
                if (stateId.equals(_stateViews.get(i).getName())) {
                    return i;
                }
            }
        }
        return -1;
    }

    private StateView getCurrentStateView()
    {
        // The bounds check makes an overlay with no states return null instead of throwing.
        return _currentIndex >= 0 && _currentIndex < _stateViews.size() ? _stateViews.get(_currentIndex) : null;
    }

    /**
     * @return the id of the state shown, or null while the overlay waits to be triggered.
     */
    public String getCurrentStateName()
    {
        StateView current = getCurrentStateView();
        return current != null && _triggered ? current.getName() : null;
    }

    boolean isAtEnd(boolean forward)
    {
        // Example with 4 states: forward is at the end from index 3, backward at index 0; with a
        // single state both directions are at the end.
        return forward ? _currentIndex >= _stateViews.size() - 1 : _currentIndex <= 0;
    }

    /**
     * Moves one state forward or back.
     *
     * @return false when there is no state that way.
     */
    boolean stepState(boolean forward, boolean wrap, int duration, IOverlayActionTarget.ExecutionDelegate delegate)
    {
        // Returns false without touching the delegate, so callers must finish it themselves, as
        // executeAction does.
        int count = _stateViews.size();
        if (count == 0) {
            return false;
        }
        // Wrapping example with 4 states: forward from 3 gives 4, then (4 + 4) % 4 = 0; backward
        // from 0 gives -1, then (-1 + 4) % 4 = 3.
        int next = _currentIndex + (forward ? 1 : -1);
        if (next < 0 || next >= count) {
            if (!wrap) {
                return false;
            }
            next = (next + count) % count;
        }
        goToState(next, duration, delegate);
        return true;
    }

    /**
     * Shows the state at the index, dissolving over the duration (0 switches at once).
     */
    void goToState(int index, int duration, final IOverlayActionTarget.ExecutionDelegate delegate)
    {
        // An out-of-range index, including the -1 from an unknown state name, changes nothing but
        // still completes the delegate.
        if (index < 0 || index >= _stateViews.size()) {
            if (delegate != null) {
                delegate.done();
            }
            return;
        }

        // A running cross-fade is canceled before the new transition decides what fades out.
        synchronized (_animationLock) {
            if (_animator != null) {
                _animator.cancel();
                _animator = null;
            }
        }

        // While untriggered no state is visible, so nothing fades out.
        final StateView fadeOut = _triggered ? getCurrentStateView() : null;
        final StateView fadeIn = _stateViews.get(index);
        _currentIndex = index;
        _triggered = true;

        // Going to the state already current only lifts its blocker (which shows it if it was
        // waiting for a trigger); no property change is dispatched.
        if (fadeOut == fadeIn) {
            fadeIn.getLifecycleDelegate().removeVisibilityBlocker(this);
            if (delegate != null) {
                delegate.done();
            }
            return;
        }

        DpsLog.d(DpsLogCategory.MSO, "MultiStateOverlayView %s: going to state %s", _overlay.id, fadeIn.getName());

        if (fadeOut != null) {
            fadeOut.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_INACTIVE);
        }
        // An unfocused overlay does not activate the incoming state here; onFocus does that later.
        if (_lifecycleDelegate.isFocused()) {
            fadeIn.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_ACTIVE);
        }
        // The incoming state sits on top while it fades in.
        fadeIn.bringToFront();

        // The new state is published when the transition starts, not when the fade ends.
        dispatchStateChange(fadeIn.getName());

        if (duration > 0) {
            // The completion handler resets the outgoing state and clears _animator only if no
            // later goToState has replaced it, then completes the delegate.
            final SlideshowAnimator animator = new SlideshowAnimator(this, fadeIn, fadeOut, duration, _signalFactory, _animationLock);
            animator.setAnimationsCompleteHandler(new Signal.Handler<StateView>()
            {
                @Override
                public void onDispatch(StateView value)
                {
                    finishTransition(fadeOut);
                    synchronized (_animationLock) {
                        if (_animator == animator) {
                            _animator = null;
                        }
                    }
                    if (delegate != null) {
                        delegate.done();
                    }
                }
            });
            synchronized (_animationLock) {
                // Stored under the lock before start, so a goToState that follows can find and
                // cancel it.
                _animator = animator;
            }
            animator.start();
        } else {
            // Immediate swap: reset the incoming state, show it and hide the outgoing one with
            // this view's blocker.
            fadeIn.resetToInitialState();
            fadeIn.getLifecycleDelegate().removeVisibilityBlocker(this);
            if (fadeOut != null) {
                fadeOut.getLifecycleDelegate().addVisibilityBlocker(this);
            }
            finishTransition(fadeOut);
            if (delegate != null) {
                delegate.done();
            }
        }
    }

    /**
     * Puts the outgoing state back to inactive and to its initial content, so it starts fresh the
     * next time it is shown.
     */
    private void finishTransition(StateView fadeOut)
    {
        if (fadeOut != null) {
            fadeOut.onStateTransitionBegin(StateView.ActiveStateChange.NONE);
            fadeOut.resetToInitialState();
        }
    }

    private void dispatchStateChange(String stateName)
    {
        IBindableOverlayView.PropertyChange change = new IBindableOverlayView.PropertyChange();
        change.view = this;
        change.name = STATE_PROPERTY;
        change.value = stateName;
        _propertyChangeSignal.dispatch(change);
    }

    /**
     * Also clears the stored state, so a rebuilt view starts from the default. A
     * hidden-until-triggered overlay hides its current state and goes back to untriggered at the
     * default index without dispatching a property change; otherwise it switches to the default at
     * once, which dispatches one unless that state is already current.
     */
    private void resetToInitialState()
    {
        stopSlideshow();
        synchronized (_animationLock) {
            if (_animator != null) {
                _animator.cancel();
                _animator = null;
            }
        }
        _dataStore.storeDataForOverlay(_overlay, null);
        int initial = defaultIndex();
        if (_overlay.hiddenUntilTriggered) {
            StateView current = getCurrentStateView();
            if (current != null) {
                current.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_INACTIVE);
                current.getLifecycleDelegate().addVisibilityBlocker(this);
                current.resetToInitialState();
            }
            _currentIndex = initial;
            _triggered = false;
        } else {
            goToState(initial, 0, null);
        }
    }

    private void startSlideshow(PlaySlideshowOverlayAction action)
    {
        stopSlideshow();
        // With fewer than two states there is nothing to cycle, but any earlier slideshow has
        // still been stopped.
        if (_stateViews.size() < 2) {
            return;
        }
        // An untriggered overlay first shows its current state at once, so the first step starts
        // from a visible state.
        if (!_triggered) {
            goToState(_currentIndex, 0, null);
        }
        _slideshowTask = _slideshowTaskFactory.createTask(this, action, _threadUtils);
        _slideshowTask.start();
    }

    private void stopSlideshow()
    {
        if (_slideshowTask != null) {
            _slideshowTask.cancel();
            _slideshowTask = null;
        }
    }

    void onSlideshowFinished(PlaySlideshowTask task)
    {
        // Only the task the view still holds is cleared, so a finished older task cannot drop a
        // newer one.
        if (_slideshowTask == task) {
            _slideshowTask = null;
        }
    }

    // <editor-fold desc="IOverlayActionTarget">
    @Override
    public void executeAction(final OverlayAction action, final ExecutionDelegate delegate, OnEventOverlayBinding.Type event)
    {
        // Views change on the UI thread only.
        _threadUtils.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (action instanceof ChangeStateOverlayAction) {
                    // An unknown state is logged, and goToState then receives -1, which only
                    // completes the delegate.
                    int index = indexOfState(((ChangeStateOverlayAction) action).state);
                    if (index < 0) {
                        DpsLog.w(DpsLogCategory.MSO, "MultiStateOverlayView %s has no state %s", _overlay.id, ((ChangeStateOverlayAction) action).state);
                    }
                    _tracker.trackStart(false);
                    goToState(index, _overlay.stateTransitionDuration, delegate);
                } else if (action instanceof NextStateOverlayAction) {
                    NextStateOverlayAction next = (NextStateOverlayAction) action;
                    _tracker.trackStart(false);
                    // Wraps only when circular view is on and the action does not ask to stop at
                    // the end; when stepState returns false at an end, the delegate is completed
                    // here.
                    if (!stepState(next.isForwardDirection, _overlay.circularViewEnabled && !next.stopAtEnd,
                            _overlay.stateTransitionDuration, delegate)) {
                        delegate.done();
                    }
                } else if (action instanceof PlaySlideshowOverlayAction) {
                    PlaySlideshowOverlayAction play = (PlaySlideshowOverlayAction) action;
                    // A toggle stops a running slideshow; any other play (re)starts it. Either way
                    // the delegate completes at once, not when the slideshow ends.
                    if (play.toggle && _slideshowTask != null) {
                        stopSlideshow();
                    } else {
                        _tracker.trackStart(false);
                        startSlideshow(play);
                    }
                    delegate.done();
                } else if (action instanceof StopOverlayAction || action instanceof PauseOverlayAction) {
                    // Stop and pause both cancel the slideshow task, and the shown state stays
                    // where it is.
                    stopSlideshow();
                    delegate.done();
                } else if (action instanceof ResetOverlayAction) {
                    resetToInitialState();
                    delegate.done();
                } else {
                    DpsLog.w(DpsLogCategory.MSO, "MultiStateOverlayView cannot execute %s", action.getClass().getSimpleName());
                    // Actions this view does not handle are logged and canceled rather than
                    // completed.
                    delegate.cancel();
                }
            }
        });
    }
    // </editor-fold>

    // <editor-fold desc="Swipes and taps">
    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener()
    {
        // Distance moved since onDown; _swiped limits each gesture to one state step.
        private int _swipeDistance = 0;
        private boolean _swiped = false;

        @Override
        public boolean onDown(MotionEvent e)
        {
            // Resets per gesture; an untriggered overlay returns false, so it takes neither swipes
            // nor taps.
            _swipeDistance = 0;
            _swiped = false;
            // Taken for swipes and for taps, which are sent as click events.
            return _triggered;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            // Taps do not change state here; they go out as CLICK events for bindings to act on.
            IBindableOverlayView.Event click = new IBindableOverlayView.Event();
            click.type = OnEventOverlayBinding.Type.CLICK;
            click.view = MultiStateOverlayView.this;
            _eventSignal.dispatch(click);
            return true;
        }

        @Override
        public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D delta)
        {
            if (_overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.NONE) {
                return null;
            }
            boolean horizontal = _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL
                    || _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE;
            int along = horizontal ? delta.x : delta.y;
            int across = horizontal ? delta.y : delta.x;
            // Movement that is zero along the swipe axis or mostly across it is declined. Example
            // for a horizontal overlay: delta (5, 8) has 5 < 8, so null is returned.
            if (along == 0 || Math.abs(along) < Math.abs(across)) {
                return null;
            }
            // A swipe toward a state that does not exist is left to the views beneath.
            if (!_swiped && !_overlay.circularViewEnabled && isAtEnd(isForward(along))) {
                return null;
            }
            // The returned descriptor keeps only the component along the swipe axis.
            return new OnGestureListener.ScrollDescriptor(horizontal ? new OnGestureListener.Vector2D(along, 0)
                    : new OnGestureListener.Vector2D(0, along));
        }

        @Override
        public boolean onScroll(OnGestureListener.Vector2D delta)
        {
            _swipeDistance += delta.x + delta.y;
            // Example: an 800 x 600 view needs 600 / 8 = 75 pixels; Math.max keeps the threshold
            // at least 1 for views smaller than 8 pixels.
            int threshold = Math.max(1, Math.min(getWidth(), getHeight()) / 8);
            if (!_swiped && Math.abs(_swipeDistance) >= threshold) {
                _swiped = true;
                // A swipe stops any slideshow and steps once, wrapping only when circular view is
                // on.
                stopSlideshow();
                _tracker.trackStart(false);
                stepState(isForward(_swipeDistance), _overlay.circularViewEnabled, _overlay.stateTransitionDuration, null);
            }
            return true;
        }

        private boolean isForward(int distance)
        {
            // Example: a distance of +40 is forward for HORIZONTAL and backward for
            // HORIZONTAL_REVERSE.
            boolean reverse = _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE
                    || _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.VERTICAL_REVERSE;
            // Moving the finger left or up (a positive distance) shows the next state.
            return (distance > 0) != reverse;
        }
    };

    /**
     * Tells the scroll views around this one that a swipe over it changes its state, as long as
     * there is a state that way.
     */
    @Override
    public boolean canScrollHorizontally(int direction)
    {
        return canSwipe(true, direction);
    }

    @Override
    public boolean canScrollVertically(int direction)
    {
        return canSwipe(false, direction);
    }

    /**
     * Example: HORIZONTAL, direction 1, not circular, current state last: isAtEnd(true) is true,
     * so the method returns false and the scroll goes to the surrounding views.
     */
    private boolean canSwipe(boolean horizontal, int direction)
    {
        MultiStateOverlay.SwipeBehavior behavior = _overlay.swipeBehavior;
        boolean reverse = behavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE
                || behavior == MultiStateOverlay.SwipeBehavior.VERTICAL_REVERSE;
        boolean swipesHorizontally = behavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL
                || behavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE;
        boolean swipesVertically = behavior == MultiStateOverlay.SwipeBehavior.VERTICAL
                || behavior == MultiStateOverlay.SwipeBehavior.VERTICAL_REVERSE;
        if (!_triggered || direction == 0 || (horizontal ? !swipesHorizontally : !swipesVertically)) {
            return false;
        }
        return _overlay.circularViewEnabled || !isAtEnd((direction > 0) != reverse);
    }

    @Override
    public OnGestureListener getOnGestureListener()
    {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener()
    {
        // The same listener object serves both gestures and double taps.
        return _gestureListener;
    }
    // </editor-fold>

    // <editor-fold desc="IBindableOverlayView">
    @Override
    public Signal<IBindableOverlayView.Event> getEventSignal()
    {
        return _eventSignal;
    }

    @Override
    public Signal<IBindableOverlayView.PropertyChange> getPropertyChangeSignal()
    {
        return _propertyChangeSignal;
    }

    /**
     * A match binding on this overlay can show or hide it ("visible").
     */
    @Override
    public void handleMatch(final MatchOverlayBinding binding, boolean pass)
    {
        // Only the "visible" attribute is handled. Boolean.parseBoolean treats anything but "true"
        // (any case), null included, as false, which hides the overlay; the binding itself is the
        // blocker key, so each binding adds or lifts only its own blocker.
        if ("visible".equals(binding.attributeToSet)) {
            final String value = pass ? binding.valueToSetIfMatch : binding.valueToSetIfNoMatch;
            _threadUtils.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (Boolean.parseBoolean(value)) {
                        _lifecycleDelegate.removeVisibilityBlocker(binding);
                    } else {
                        _lifecycleDelegate.addVisibilityBlocker(binding);
                    }
                }
            });
        }
    }

    @Override
    public void registerChildrenForBinding(OverlayBindingActionService service)
    {
        // Children of every state are registered, not just those of the state on screen.
        for (StateView stateView : _stateViews) {
            stateView.registerChildrenForBinding(service);
        }
    }

    @Override
    public void unregisterChildrenForBinding(OverlayBindingActionService service)
    {
        for (StateView stateView : _stateViews) {
            stateView.unregisterChildrenForBinding(service);
        }
    }
    // </editor-fold>

    // <editor-fold desc="IScalableContent">
    @Override
    public void setScalingFactor(float anchorScalingFactor, float scalingFactor, Rect viewport, boolean isSynchronous)
    {
        // Scaling goes to every state, so hidden states are already scaled when shown.
        for (StateView stateView : _stateViews) {
            stateView.setScalingFactor(anchorScalingFactor, scalingFactor, viewport, isSynchronous);
        }
    }

    @Override
    public void setViewportWhenScaled(Rect viewport, boolean isSynchronous)
    {
        for (StateView stateView : _stateViews) {
            stateView.setViewportWhenScaled(viewport, isSynchronous);
        }
    }
    // </editor-fold>

    // <editor-fold desc="IOverlayView">
    @Override
    public IContentLifecycle getLifecycleDelegate()
    {
        return _lifecycleDelegate;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state)
    {
        // Sums all states, hidden ones included, since all of them stay attached.
        int estimate = 0;
        for (StateView stateView : _stateViews) {
            estimate += stateView.getMemoryEstimate(state);
        }
        return estimate;
    }

    @Override
    public View getView()
    {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType)
    {
        // Every state is called, because |= does not short-circuit; the result is true if any
        // state reported true.
        boolean result = false;
        for (StateView stateView : _stateViews) {
            result |= stateView.setLayerType(layerType);
        }
        return result;
    }

    @Override
    public MultiStateOverlay getData()
    {
        return _overlay;
    }

    @Override
    public Article getArticle()
    {
        return _article;
    }

    @Override
    public OverlayTracker getTracker()
    {
        return _tracker;
    }
    // </editor-fold>
}
