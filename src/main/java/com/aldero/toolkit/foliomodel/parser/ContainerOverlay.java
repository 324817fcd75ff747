package com.aldero.toolkit.foliomodel.parser;

import com.aldero.toolkit.foliomodel.BindableOverlay;
import com.aldero.toolkit.foliomodel.Overlay;
import com.aldero.toolkit.foliomodel.OverlayEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * A collection of overlays grouped together.
 * 
 */
class ContainerOverlay extends BindableOverlay {

	// Determines how the container's children layout
	public LayoutPolicy layoutPolicy = LayoutPolicy.NONE;

	// Whether or not scroll indicators should appear on this container
	public boolean showScrollIndicators = true;

	// Whether or not this container should be hidden until triggered via an overlay event
	public boolean hiddenUntilTriggered = false;

	// Whether or not this container should continue pagination after the last item has been paged to
	public boolean circularViewEnabled = false;

	// The length of time it takes for a state transition on this container, in
	// milliseconds
	public int stateTransitionDuration = 500;

	// The overlay children of this container.
	public final List<Overlay> portraitChildren = new ArrayList<Overlay>();
	/**
	 * Children are kept per orientation; an overlay appearing in both orientations is added to
	 * both lists.
	 */
	public final List<Overlay> landscapeChildren = new ArrayList<Overlay>();

	// State lists for this container
	public final LinkedHashMap<String, Set<String>> overlayStates = new LinkedHashMap<String, Set<String>>();

	// The overlay event definitions for this container.
	public final List<OverlayEvent> overlayEvents = new ArrayList<OverlayEvent>();

	// The default state id
	public String defaultState;

	/**
	 * The policy to use when a {@link ContainerOverlay}'s scroll offset changes.  This determines
	 * whether the children of the container will maintain their relative offsets as the container scrolls, behaving
	 * like a normal scroll view, or will alternatively remain completely static, behaving more like a paged scroll
	 * view instead.
	 * 
	 */
	enum LayoutPolicy {

		/**
		 * Overlays in the container will maintain their relative offsets as the container scrolls, behaving like a
		 * normal scroll view.
		 */
		NONE("none"),

		/**
		 * Overlays in the container will remain completely static as the container is scrolled, behaving more like a
		 * paged scroll view.
		 */
		SNAP("snap");

		/**
		 * Name used by toString and by fromString for exact matching.
		 */
		private String _name;

		/**
		 * Construct a new {@link LayoutPolicy} value.
		 * 
		 * @param name - The string name of the value.
		 */
		LayoutPolicy(String name) {
			this._name = name;
		}

		/*
		 * (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return _name;
		}

		/**
		 * Converts from a string to a {@link LayoutPolicy} value
		 * 
		 * @param value the string
		 * @return The corresponding {@link LayoutPolicy} value.
		 */
		public static LayoutPolicy fromString(CharSequence value) {
			if (value != null) {
				for (LayoutPolicy sm : values()) {
					// contentEquals compares case-sensitively, so only "none" and "snap" are
					// accepted.
					if (sm.toString().contentEquals(value)) {
						return sm;
					}
				}
			}
			// Null input also lands here, since the loop is skipped.
			throw new IllegalArgumentException("Unknown container overlay layout type");
		}
	}

	/**
	 * Construct a new {@link ContainerOverlay}.
	 * 
	 * @param uid - The identifier for this overlay
	 */
	public ContainerOverlay(String uid) {
		// Unset properties keep their defaults: no snapping, scroll indicators shown, visible from
		// the start, no wrap-around paging and a 500 ms state transition.
		super(uid);
	}
}
