package com.aldero.toolkit.foliomodel;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a tile (or page) of a folio Article
 */
public class Tile {
	
	/**
	 * The Tile's index in the Article
	 */
	public final int index;
	
	/**
	 * The tile content Asset
	 */
	public final Asset content;
	
	/**
	 * The tile bounds
	 */
	public final Rect bounds;
	
	/**
	 * The asset to use for browse view thumbnails
	 */
	public final Asset browseThumbnail;
	
	/**
	 * The Asset used for scrubber thumbnails
	 */
	public final Asset scrubberThumbnail;
	/**
	 * The Overlays for this Tile
	 */
	public final List<Overlay> overlays = new ArrayList<Overlay>();
	
	/**
	 * Construct a new {@link Tile}
	 */
	public Tile(int index, Asset content, Rect bounds, Asset browseThumbnail, Asset scrubberThumbnail) {
		// Fields are stored as given; no argument is checked for null, and overlays always starts
		// empty for the caller to fill.
		this.index = index;
		this.content = content;
		this.bounds = bounds;
		this.browseThumbnail = browseThumbnail;
		this.scrubberThumbnail = scrubberThumbnail;
	}

}
