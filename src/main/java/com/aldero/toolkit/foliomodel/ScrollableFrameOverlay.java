/*
 * Scrollable container with per-orientation child lists, scrollable bounds and scroll flags. Both
 * scroll directions start disabled.
 */
package com.aldero.toolkit.foliomodel;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class ScrollableFrameOverlay extends BindableOverlay {
	public boolean showScrollIndicators = true;
	public boolean allowVerticalScroll = false;
	public boolean allowHorizontalScroll = false;
	public Rect portraitScrollableBounds = null;
	public Rect landscapeScrollableBounds = null;
	public final List<Overlay> portraitChildren = new ArrayList<Overlay>();
	public final List<Overlay> landscapeChildren = new ArrayList<Overlay>();
	
	/**
	 * Three-level arrays of overlays, null until assigned; nothing here fills them from the child
	 * lists.
	 */
	public Overlay[][][] portraitOverlayChunkGrid;
	public Overlay[][][] landscapeOverlayChunkGrid;
	
	public ScrollableFrameOverlay(String id) {
		super(id);
	}
}
