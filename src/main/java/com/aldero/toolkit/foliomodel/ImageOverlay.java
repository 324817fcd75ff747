/*
 * Image overlay with per-orientation assets and PDF thumbnails, background colors, and scaling and
 * justification settings.
 */
package com.aldero.toolkit.foliomodel;

import android.graphics.Color;

public class ImageOverlay extends Overlay {
	public Asset portraitAsset;
	public Asset portraitPdfThumbnail;
	public Asset landscapeAsset;
	public Asset landscapePdfThumbnail;
	/**
	 * Zero is a fully transparent Android ARGB color int, while the PDF background defaults to
	 * opaque white.
	 */
	public int backgroundColor = 0;
	public ScalingBehavior scalingBehavior = ScalingBehavior.NONE;
	public VerticalJustification verticalJustification = VerticalJustification.CENTER;
	public HorizontalJustification horizontalJustification = HorizontalJustification.CENTER;
	public int pdfBackgroundColor = Color.WHITE;

	public ImageOverlay(String id) {
		super(id);
	}

}
