/*
 * Adds two things to the content lifecycle for overlays: registration with the binding service and
 * an optional auto start. The overlay is registered on every in-view, near and far transition, and
 * unregistered when it exits far. Auto start is armed only when the overlay is in view, focused
 * and has no visibility blockers. It runs a DelayedStarter either inline or on the executor, and
 * that starter calls onAutoStart, which subclasses override. The pending start is cancelled on
 * near, far, exit far and when a FolioActivity pauses, and it is reset on unfocus so that the next
 * focus can start the overlay again.
 */
package com.aldero.toolkit.content.overlays;

import android.app.Activity;

import com.aldero.toolkit.content.LoadPriority;
import com.aldero.toolkit.content.delegates.ContentLifecycleDelegate;
import com.aldero.toolkit.content.delegates.IContentLifecycle;
import com.aldero.toolkit.content.overlays.binding.OverlayBindingActionService;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.foliomodel.Overlay;
import com.aldero.toolkit.folioview.FolioActivity;
import com.aldero.toolkit.folioview.controller.WindowLocation;
import com.aldero.toolkit.model.Article;
import com.aldero.toolkit.signal.Signal;
import com.aldero.toolkit.signal.SignalFactory;
import com.aldero.toolkit.utils.ActivityLifecycleService;

import java.util.concurrent.Executor;

public class OverlayLifecycleDelegate extends ContentLifecycleDelegate
{
    private boolean _autoStart = false;
    private int _autoStartDelay = 0;
    /**
     * _starter holds the pending or already-fired auto start; while it is non-null, autoStart will
     * not arm another one.
     */
    private DelayedStarter _starter;
	private OverlayBindingActionService _bindingService;
	private Executor _executor;
    private final ActivityLifecycleService _activityLifecycleService;
    private final Signal.Handler<Activity> _activityPausedHandler;
	
	/**
	 * Constructor
	 * 
	 * @param autoStart Whether or not to auto start the content when it transitions into a view.
	 * @param autoStartDelay Delay on auto start if auto start is enabled.
	 */
	public OverlayLifecycleDelegate(IOverlayView content, OverlayBindingActionService bindingService, boolean autoStart, int autoStartDelay, Executor executor, ActivityLifecycleService activityLifecycleService, SignalFactory signalFactory)
	{	
	    super(content, LoadPriority.ContentType.OVERLAY, signalFactory);
        this._bindingService = bindingService;
        this._autoStart = autoStart;
        this._autoStartDelay = autoStartDelay;
        this._executor = executor;
	    // The pause handler is added only when a lifecycle service is supplied, and it stays in
	    // that service's signal until onExitFar removes it.
	    if (activityLifecycleService != null) {
            this._activityLifecycleService = activityLifecycleService;
	        this._activityPausedHandler = new Signal.Handler<Activity>() {
                @Override
                public void onDispatch(Activity object) {
                    if (object instanceof FolioActivity) {
                        cancelAutoStart();
                    }
                }
            };
	        activityLifecycleService.getActivityPausedSignal().add(this._activityPausedHandler);
        } else {
            this._activityLifecycleService = null;
            this._activityPausedHandler = null;
        }
	}
	
	/**
	 * This constructor leaves out the binding service, so the register and unregister calls do
	 * nothing.
	 */
	public OverlayLifecycleDelegate(IOverlayView content, boolean autoStart, int autoStartDelay, Executor executor, ActivityLifecycleService activityLifecycleService, SignalFactory signalFactory) {
        this(content, null, autoStart, autoStartDelay, executor, activityLifecycleService, signalFactory);
	}
	
	/**
	 * This constructor turns auto start off and passes no executor and no lifecycle service, so no
	 * pause handler is registered.
	 */
	public OverlayLifecycleDelegate(IOverlayView content, OverlayBindingActionService bindingService, SignalFactory signalFactory) {
        this(content, bindingService, false, 0, null, null, signalFactory);
    }

    @Override
    public void onInView() {
        // Registration happens on every onInView, onNear and onFar call, so registerOverlay can
        // receive the same overlay several times in a row.
        registerWithBindingService();
        super.onInView();
		// autoStart runs after the base class has handled the transition, because canAutoStart
		// reads the _state and _isFocused values that the base class manages.
		autoStart();
	}
	
	/**
	 * Called by this class when the overlay should start automatically because auto start is enabled.
	 */
	public void onAutoStart()
	{
		// nothing to do by default
	}
	
	/**
	 * Called when the overlay is started manually; cancels a pending auto start.
	 */
	public void manuallyStart()
	{
		// Outside IN_VIEW the call only logs an error and any pending starter is left in place.
		if(_state != IContentLifecycle.LifecycleState.IN_VIEW) {
			DpsLog.e(DpsLogCategory.OVERLAYS, "OverlayLifecycleDelegate.manuallyStart(%s) _state(%s) != LifecycleState.IN_VIEW", _content.getClass().getSimpleName(), _state);
		} else {
			cancelAutoStart();
		}
	}

    @Override
    public void onNear(int page, WindowLocation location)
    {
        registerWithBindingService();
        super.onNear(page, location);
        cancelAutoStart();
    }

    @Override
    public void onFar(int page, WindowLocation location)
    {
        registerWithBindingService();
        super.onFar(page, location);
        cancelAutoStart();
    }

    @Override
    public void onExitFar()
    {
        // The order matters here: after the base class handles the exit, any pending start is
        // cancelled, the overlay is unregistered and the pause handler is dropped.
        super.onExitFar();
        cancelAutoStart();
        unregisterWithBindingService();
        if (this._activityLifecycleService != null)
        {
            this._activityLifecycleService.getActivityPausedSignal().remove(this._activityPausedHandler);
        }
    }

    @Override
	public void onFocus()
	{
		super.onFocus();
		autoStart();
	}

	@Override
	public void onUnfocus()
	{
		super.onUnfocus();
		// Unlike cancelAutoStart, resetting clears _starter even after it has fired. For example,
		// focus then unfocus then focus again fires onAutoStart twice, whereas after a near
		// transition a fired starter stays in place and blocks any later auto start.
		resetAutoStart();
	}
    

    @Override
    public boolean removeVisibilityBlocker(Object blocker)
    {
        // Removing the last blocker can make canAutoStart true, so auto start is tried after every
        // removal, whether or not the blocker was present.
        boolean didRemove = super.removeVisibilityBlocker(blocker);
        autoStart();
        
        return didRemove;
    }

	protected boolean canAutoStart()
	{
		// All three conditions must hold: in view, focused and an empty set of visibility
		// blockers.
		return (_state == IContentLifecycle.LifecycleState.IN_VIEW 
				&& _isFocused 
				&& _visibilityBlockers.isEmpty());
	}
	
	private void autoStart()
	{
		if(_autoStart && _starter == null) {
			if (canAutoStart()) {
                // With no delay, the starter runs on the executor if there is one, and otherwise
                // synchronously on the calling thread before autoStart returns. A positive delay
                // requires a non-null executor, because the starter blocks for the whole delay.
                if(_autoStartDelay <= 0) {
                    // no delay, just start it instantly
                    _starter = new DelayedStarter(0);
                    if(_executor != null) {
                        _executor.execute(_starter);
                    } else {
                        _starter.run();
                    }
                } else {
                    _starter = new DelayedStarter(_autoStartDelay);
                    _executor.execute(_starter);
                }
			}
		}
	}
	
	protected void resetAutoStart()
	{
		// Cancels the starter and always forgets it, even if onAutoStart has already run.
		if(_starter != null) {
			_starter.cancel();
			_starter = null;
		}
	}
	
	private void cancelAutoStart()
	{
		// cancel returns false once onAutoStart has run, so a fired starter stays in _starter and
		// stops autoStart from firing again until resetAutoStart clears it.
		if(_starter != null) {
			// don't remove the starter if it can't cancel
			if(_starter.cancel()) {
				_starter = null;
			}
		}
	}
	
	private void registerWithBindingService()
	{
		if(_bindingService != null) {
			
			// The content is treated as an IOverlayView to read the article and overlay model that
			// the binding service keys its registration on.
			Article article = ((IOverlayView)_content).getArticle();
			Overlay overlay = ((IOverlayView)_content).getData();
			_bindingService.registerOverlay(article, overlay, _content.getView());
		}
	}
	
	private void unregisterWithBindingService()
	{
		if(_bindingService != null) {
			Article article = ((IOverlayView)_content).getArticle();
			Overlay overlay = ((IOverlayView)_content).getData();
			_bindingService.unregisterOverlay(article, overlay);
		}
	}
		
	// runnable to autostart the overlay and track whether it has already started
	private class DelayedStarter implements Runnable
	{
		private int _delay;
		private boolean _canceled = false;
		private boolean _hasStarted = false;
		
		public DelayedStarter(int delay) 
		{
			_delay = delay;
		}
		
		@Override
		public synchronized void run()
		{
			// wait releases this starter's monitor, so the synchronized cancel can get in, and its
			// notifyAll ends the wait early. An interrupt also just falls through to the checks
			// below.
			if(_delay > 0) {
				try  {
					wait(_delay);
				} catch(InterruptedException e) {
				}
			}
			
			// State and focus are checked again after the wait. For example, with a 500 ms delay
			// and an unfocus at 200 ms, cancel wakes the wait with _canceled set, so onAutoStart
			// is skipped.
			if(!_canceled && _state == IContentLifecycle.LifecycleState.IN_VIEW && _isFocused) {
				_hasStarted = true;
				onAutoStart();
			}
		}
		
		/**
		 * Because this method is synchronized, a cancel that arrives while run is executing
		 * onAutoStart blocks until onAutoStart finishes, and then returns false.
		 */
		public synchronized boolean cancel()
		{
			_canceled = true;
			notifyAll();
	
			// did it already start?
			return !_hasStarted;
		}
	}
}
