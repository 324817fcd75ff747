/*
 * Pannable image with per-orientation assets and initial viewports. The anchor point defaults to
 * (0.5, 0.5).
 */
package com.aldero.toolkit.foliomodel;

import android.graphics.PointF;
import android.graphics.Rect;

public class ImagePanOverlay extends Overlay {
	public Asset portraitAsset;
	public Asset landscapeAsset;
	public Rect portraitInitialViewport;
	public Rect landscapeInitialViewport;
	public PointF anchorPoint = new PointF(0.5f, 0.5f);

	public ImagePanOverlay(String id) {
		super(id);
	}

}
