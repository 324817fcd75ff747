/*
 * Tracks where one piece of content sits relative to the viewable area and derives its load
 * priority from that position. Callers invoke the on* methods as the content moves through the
 * LifecycleState ranges. Each call stores the state and window location, and the far, near and
 * in-view calls rebuild the LoadPriority. Ready-state changes are broadcast through a signal to
 * registered handlers, and a set of visibility blockers keeps the content's view hidden while any
 * blocker is held. Subclasses read the protected fields directly.
 */
package com.aldero.toolkit.content.delegates;

import android.view.View;

import com.aldero.toolkit.content.IContent;
import com.aldero.toolkit.content.LoadPriority;
import com.aldero.toolkit.folioview.controller.WindowLocation;
import com.aldero.toolkit.signal.Signal;
import com.aldero.toolkit.signal.SignalFactory;

import java.util.HashSet;
import java.util.Set;

/**
 * Tracks the content's position relative to the viewable area, its load priority,
 * ready state and visibility blockers.
 */
public class ContentLifecycleDelegate implements IContentLifecycle {
	
	protected final IContent _content;
	/**
	 * Starts OUTSIDE with no location and no load priority until the content first enters the far,
	 * near or in-view range.
	 */
	protected LifecycleState _state = LifecycleState.OUTSIDE;
	protected WindowLocation _location = null;
	protected LoadPriority _loadPriority;
	protected boolean _isFocused = false;
	protected final Set<Object> _visibilityBlockers = new HashSet<Object>();
	protected final LoadPriority.ContentType _contentType;
	protected ReadyState _readyState = ReadyState.NONE;
	
	private final SignalFactory.SignalImpl<IContent> _readyToDisplaySignal;
	private final Set<Signal.Handler<IContent>> _readyToDisplayHandlers;
	private final SignalFactory.SignalImpl<Integer> _changingVisibilitySignal;
	
	public ContentLifecycleDelegate(IContent content, LoadPriority.ContentType type, SignalFactory signalFactory) {
		_content = content;
		_contentType = type;
		
		_readyToDisplaySignal = signalFactory.createSignal();
		// Mirrors the handlers on the ready signal so that each handler is added or removed at
		// most once; onExitFar clears both together.
		_readyToDisplayHandlers = new HashSet<Signal.Handler<IContent>>();
		_changingVisibilitySignal = signalFactory.createSignal();
	}
	
	////////////////////////////////////////////////////////////////////////////
	//                              Lifecycle                                 //
	////////////////////////////////////////////////////////////////////////////

	@Override
	public void onOutside() {
		_state = LifecycleState.OUTSIDE;
		_location = null;
	}
	
	@Override
	public void onFar(int subPriority, WindowLocation location) {
		_state = LifecycleState.FAR;
		_location = location;
		updateLoadPriority(subPriority);
	}
	
	@Override
	public void onNear(int subPriority, WindowLocation location) {
		_state = LifecycleState.NEAR;
		_location = location;
		updateLoadPriority(subPriority);
	}
	
	@Override
	public void onInView() {
		_state = LifecycleState.IN_VIEW;
		// In view always uses sub-priority 0, so content that was near with sub-priority 3 gets a
		// new LoadPriority of (type, IN_VIEW, 0).
		_location = WindowLocation.IN_VIEW;
		updateLoadPriority(0);
	}
	
	@Override
	public void onExitFar() {
		_state = LifecycleState.EXIT_FAR;
		_location = null;
		// Leaving the far range drops the load priority and every ready-to-display handler, so
		// handlers must be added again if the content comes back.
		_loadPriority = null;
		_readyToDisplaySignal.removeAll();
		_readyToDisplayHandlers.clear();
	} 
	
	@Override
	public void onFocus() {
		_isFocused = true;
	}

	@Override
	public void onUnfocus() {
		_isFocused = false;
	}
	
	////////////////////////////////////////////////////////////////////////////
	//                               Getters                                  //
	////////////////////////////////////////////////////////////////////////////
	
	@Override
	public synchronized LifecycleState getLifecycleState() {
		return _state;
	}
	
	public synchronized WindowLocation getWindowLocation(){
		return _location;
	}
	
	@Override
	public synchronized boolean isFocused() {
		return _isFocused;
	}
	
	@Override
	public void setReadyState(ReadyState readyState) {
		synchronized (_readyState) {
			// Handlers are dispatched only on a real change, so setting FULL twice notifies them
			// once.
			if (_readyState != readyState) {
				_readyState = readyState;
				_readyToDisplaySignal.dispatch(_content);
			}
		}
	}
	
	public synchronized LoadPriority getLoadPriority() {
		return _loadPriority;
	}
	
	@Override
	public void addReadyToDisplayHandler(Signal.Handler<IContent> handler) {
		if (_readyToDisplayHandlers.add(handler)) {
			_readyToDisplaySignal.add(handler);
		}
	}
	
	@Override
	public void removeReadyToDisplayHandler(Signal.Handler<IContent> handler) {
		if (_readyToDisplayHandlers.remove(handler)) {
			_readyToDisplaySignal.remove(handler);
		}
	}
	
	@Override
	public ReadyState getReadyState() {
		synchronized (_readyState) {
			return _readyState;
		}
	}

	@Override
	public boolean addVisibilityBlocker(Object visibilityBlocker) {
		boolean result = true;
		
		// Returns true only when this blocker is new and the set was empty. Adding A hides the
		// view and returns true; adding B then returns false; adding A again also returns false.
		if (_visibilityBlockers.add(visibilityBlocker) && _visibilityBlockers.size() == 1) {
			setContentVisibility(visibilityBlocker, View.INVISIBLE);
		} else {
			result = false;
		}
		
		return result;
	}
	
	@Override
	public boolean removeVisibilityBlocker(Object visibilityBlocker) {
		boolean result = false;
		
		if (_visibilityBlockers.remove(visibilityBlocker)) {
			// The view is shown only when the last blocker leaves. With {A, B}, removing A returns
			// false, and removing B shows the view and returns true. Removing an unknown blocker
			// returns false.
			if (_visibilityBlockers.isEmpty()) {
				setContentVisibility(visibilityBlocker, View.VISIBLE);
				result = true;
			}
		}
		
		return result;
	}
	
	protected void setContentVisibility(Object visibilityBlocker, int visibility) {
		_content.getView().setVisibility(visibility);
		// Listeners receive the View constant that was just applied, INVISIBLE or VISIBLE.
		_changingVisibilitySignal.dispatch(visibility);
	}

	@Override
	public Signal<Integer> getChangingVisibilitySignal() {
		return _changingVisibilitySignal;
	}
	
	protected void updateLoadPriority(int subPriority) {
		// A new LoadPriority is built only when the type, state or sub-priority differ. Repeated
		// onNear(2, ...) calls keep the same object, while onNear(3, ...) replaces it.
		if (	_loadPriority == null ||
				_loadPriority.getContentType() != _contentType ||
				_loadPriority.getLifecycleState() != _state ||
				_loadPriority.getSubPriority() != subPriority ) {
		
			_loadPriority = new LoadPriority(_contentType, _state, subPriority);
		}
	}
}
