package com.aldero.toolkit.foliomodel;

import android.graphics.Rect;

public abstract class Overlay {

	protected Overlay(String id) {
		this.id = id;
	}
	
	/**
	 * The id of the overlay
	 */
	public String id;

	/**
	 * The bounds of the overlay for a portrait orientation
	 */
	public Rect portraitBounds;
	
	/**
	 * The bounds of the overlay for a landscape orientation
	 */
	public Rect landscapeBounds;
	
	/**
	 * An automation-only UI element coupling used to uniquely identify a control within a page for automation purposes.
	 */
	public String contentDescriptionForAutomation;
}
