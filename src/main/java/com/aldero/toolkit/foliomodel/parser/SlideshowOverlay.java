package com.aldero.toolkit.foliomodel.parser;

import android.graphics.Rect;

import com.aldero.toolkit.foliomodel.Asset;
import com.aldero.toolkit.foliomodel.Overlay;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Overlay holding a set of slides per orientation plus optional buttons that select slides.
 */
class SlideshowOverlay extends Overlay {

	// If the images in the slideshow should cross fade to the next
	public boolean crossFadeImages = true;

	// The delay time to perform the cross fade.
	public float crossFadeImageDelay = .5f;

	// Whether or not this overlay should be the default overlay
	public boolean defaultSelected = true;

	// Whether the slideshow should auto start
	public boolean autoStart = false;

	// How long to wait for the autostart
	public float autoStartDelay = 0;

	// The number of times to loop through the slide show
	public int loopCount = -1;

	// Whether to display the slides in reverse order
	public boolean reverseImageOrder = false;

	// Whether the slideshow responds to touch events
	public boolean tapEnabled = true;

	// Whether the slideshow responds to swipe events
	public boolean swipeEnabled = true;

	// Whether the slideshow should stop on swipes
	public boolean swipeStop = false;

	// How long the slide show should wait between transitioning to the next slide
	public float autoTransitionDuration = 2;

	// Whether autoplay should stop at the last slide
	public boolean autoPlayStopAtLast = false;

	// The landscape layout
	public Layout landscapeLayout;

	// The portrait layout
	public Layout portraitLayout;

	// The slides in landscape orientation
	public LinkedHashMap<String, Asset> landscapeAssets;

	// The slides in portrait orientation
	public LinkedHashMap<String, Asset> portraitAssets;

	/**
	 * Per-orientation placement of the slideshow and its buttons.
	 */
	static final class Layout {
		// The frame to display the slideshow at
		public Rect displayBounds;
		public List<Button> buttons;
	}

	/**
	 * A button placed over the slideshow that targets a slide by id, with separate ids for its
	 * default and selected look.
	 */
	static final class Button {
		public Rect bounds;
		public String targetId;
		public String defaultId;
		public String selectedId;
		public boolean stopEnabled;
	}

	/**
	 * Construct a new {@link SlideshowOverlay}.
	 * 
	 * @param uid - The identifier for the overlay.
	 */
	public SlideshowOverlay(String uid) {
		super(uid);
	}
}
