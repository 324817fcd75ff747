package com.aldero.toolkit.content.delegates;

import com.aldero.toolkit.content.IContent;
import com.aldero.toolkit.folioview.controller.WindowLocation;
import com.aldero.toolkit.signal.Signal;

/**
 * Lifecycle contract for content in a paged window: position, focus, readiness and visibility.
 */
public interface IContentLifecycle {
	
	/**
	 * The position of the content relative to the viewable area.
	 * Ordered from farthest to in view; ordinals are compared.
	 */
	public enum LifecycleState {
		EXIT_FAR,
		OUTSIDE,
		FAR,
		NEAR,
		IN_VIEW
	}

	/**
	 * How far the content has been loaded.
	 */
	public enum ReadyState {
		/** Nothing has been loaded. */
		NONE,
		/** The content has been partially loaded. */
		PARTIAL,
		/** The content is ready to be viewed by the user. */
		FULL;
	}

	/**
	 * The content leaves the far range entirely.
	 *
	 * @see {@link LifecycleState#EXIT_FAR}.
	 */
	public void onExitFar();
	
	/**
	 * The content is outside of the window range.
	 */
	public void onOutside();
	
	/**
	 * The content is in the far range.
	 * 
	 * @param subPriority The sub priority used for the content's load priority.
	 * 
	 * @param windowLocation The location of the content's window.
	 */
	public void onFar(int subPriority, WindowLocation windowLocation);
	
	/**
	 * The content is in the near range.
	 * 
	 * @param subPriority The sub priority used for the content's load priority.
	 * 
	 * @param windowLocation The location of the content's window.
	 */
	public void onNear(int subPriority, WindowLocation windowLocation);

	/**
	 * The content is in view.
	 * 
	 * @see {@link LifecycleState#IN_VIEW}.
	 */
	public void onInView();

	/**
	 * The content has gained focus.
	 */
	public void onFocus();
	
	/**
	 * The content has lost focus.
	 */
	public void onUnfocus();
	
	/** Adds a handler notified when the ready state changes. */
	public void addReadyToDisplayHandler(Signal.Handler<IContent> handler);

	/**
	 * Removes a handler added by {@link #addReadyToDisplayHandler}.
	 */
	public void removeReadyToDisplayHandler(Signal.Handler<IContent> handler);
	
	/** @return {@link Signal} dispatched with the new visibility when the content's visibility is changed. */
	public Signal<Integer> getChangingVisibilitySignal();

	/** @return the current lifecycle state */
	public LifecycleState getLifecycleState();
	
	/** @return the current ready state */
	public ReadyState getReadyState();
	
	/** @return true if the content is focused */
	public boolean isFocused();
	
	/** Sets the ready state, notifying the ready to display handlers if it changed. */
	public void setReadyState(ReadyState readyState);
	
	/**
	 * Blockers keep the content hidden. Adding the first blocker hides the content;
	 * it is shown again once all blockers have been removed.
	 * @return true if adding the blocker hid the content, false otherwise.
	 */
	public boolean addVisibilityBlocker(Object visibilityBlocker);
	
	/**
	 * @return true if removing the visibility blocker causes all blockers to be removed, false otherwise.
	 * @see #addVisibilityBlocker(Object).
	 */
	public boolean removeVisibilityBlocker(Object visibilityBlocker);
}
