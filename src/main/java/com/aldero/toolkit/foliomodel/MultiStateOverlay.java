/*
 * Groups named states, each holding its own portrait and landscape child overlays and a
 * back-reference to the owning overlay. The swipe, transition, circular-view and
 * hidden-until-triggered settings apply to the whole overlay.
 */
package com.aldero.toolkit.foliomodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MultiStateOverlay extends BindableOverlay {
	public static enum SwipeBehavior {NONE, VERTICAL, VERTICAL_REVERSE, HORIZONTAL, HORIZONTAL_REVERSE};
	
	public static class State {
		public final String id;
		
		public State(String id, MultiStateOverlay parent) {
			this.id = id;
			this.parent = parent;
			this.portraitChildren = new ArrayList<Overlay>();
			this.landscapeChildren = new ArrayList<Overlay>();
		}
		
	    @Override
	    public String toString() {
	    	return this.id;
	    }
	    
	    public final MultiStateOverlay parent;
		public final List<Overlay> portraitChildren;
		public final List<Overlay> landscapeChildren;
	}
	
	public SwipeBehavior swipeBehavior = SwipeBehavior.NONE;
	public boolean hiddenUntilTriggered = false;
	public boolean circularViewEnabled = false;
	public int stateTransitionDuration = 500;
	public State defaultState;
	/**
	 * Keyed by state id in insertion order; nothing here ties defaultState to an entry of this
	 * map.
	 */
	public final Map<String, State> states = new LinkedHashMap<String, State>();
	
	public MultiStateOverlay(String id) {
		super(id);
	}
}
