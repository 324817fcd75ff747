/*
 * Computes where a scaled PDF crop box sits inside a page or window, which part of it a viewport
 * shows, and scale factors for rendering.
 */
package com.aldero.toolkit.utils;

import android.graphics.Point;
import android.graphics.Rect;

import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.foliomodel.Dimension;
import com.aldero.toolkit.foliomodel.HorizontalJustification;
import com.aldero.toolkit.foliomodel.PdfAsset;
import com.aldero.toolkit.foliomodel.ScalingBehavior;
import com.aldero.toolkit.foliomodel.VerticalJustification;
import com.aldero.toolkit.image.BitmapFactory;

public class PdfUtils
{
	public static boolean engraveRenderedDuration = false;
	
	public static boolean enableMuPDF = true;
	
	/**
	 * Each side is rounded on its own, for example 101x51 at 0.5 gives 51x26.
	 */
	public static Dimension calScaledSize(Dimension pt, double scalingfactor) {
		int width = (int)(Math.round(pt.width * scalingfactor));
		int height = (int)(Math.round(pt.height * scalingfactor));
		return new Dimension(width, height);
	}
	
	/**
	 * Returns the overlay's placement in page pixels, or null if either size is missing. For
	 * example, with a 1000x800 page, a 500x500 crop box and ISOMORPHIC, the scale is min(2, 1.6) =
	 * 1.6, giving 800x800. Centered, that is Rect(100, 0, 900, 800).
	 */
	public static Rect calculateOverlayRect(Dimension fullPageSize, Dimension cropBox, ScalingBehavior alignmentPolicy, double yscaling, VerticalJustification vjustify, HorizontalJustification hjustify) 
	{
	    if (fullPageSize == null || fullPageSize.isNull())
	    {
	    	DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateCanvasOffset windowSize is null");
	    	return null;
	    }
	    
	    if (cropBox == null || cropBox.isNull())
	    {
	    	DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateCanvasOffset cropBoxSize is null");
	    	return null;
	    }

	    final double xscaling = fullPageSize.width / (double)cropBox.width;
	    final double ymaxscaling = fullPageSize.height / (double)cropBox.height;

		double xscale = xscaling;
		double yscale = yscaling;
		if (alignmentPolicy == ScalingBehavior.ISOMORPHIC) {
			xscale = yscale = Math.min(xscaling, ymaxscaling);
		} else if (alignmentPolicy == ScalingBehavior.ANISOMORPHIC) {
			xscale = xscaling;
			yscale = ymaxscaling;
		} else {
			// any other policy scales both axes by the given factor
			xscale = yscaling;
		}
		
	    // Rounding may exceed the page by a pixel, so the size is capped at the page size.
	    final int scaledW = (int)Math.min(Math.round(cropBox.width * xscale), fullPageSize.width);
	    final int scaledH = (int)Math.min(Math.round(cropBox.height * yscale), fullPageSize.height);
	    int sx;
	    if (hjustify == HorizontalJustification.LEFT) 
	    {
	    	sx = 0;
	    }
	    else if (hjustify == HorizontalJustification.RIGHT)
	    {
	        sx = fullPageSize.width - scaledW;
	    }
	    else
	    {
		    sx = (fullPageSize.width - scaledW) / 2;
	    }
        int sy;
	    if (vjustify == VerticalJustification.TOP) 
        {
            sy = 0;
        }
	    else if (vjustify == VerticalJustification.BOTTOM)
	    {
	    	sy = (fullPageSize.height - scaledH);
	    }
	    else
	    {
	    	sy = (fullPageSize.height - scaledH) / 2;
	    }
	    return new Rect(sx, sy, scaledW + sx, scaledH + sy);
	}
	
	/**
	 * Returns the visible part of the overlay in the overlay's own coordinates. With an offset of
	 * (100, 0), an 800x800 overlay and viewport (0, 0, 500, 400), the window-space frame (100, 0,
	 * 900, 800) clips to (100, 0, 500, 400) and shifts back to (0, 0, 400, 400).
	 */
	public static Rect calculateOverlaySrcRectClippedToViewport(Dimension windowSize, Dimension cropBoxSize,
			Rect windowFrameFullPage, ScalingBehavior alignmentPolicy, double overlayScalingFactor,
			VerticalJustification vjustify, HorizontalJustification hjustify)
	{
	    final int sw = (int)Math.round(cropBoxSize.width * overlayScalingFactor);
	    final int sh = (int)Math.round(cropBoxSize.height * overlayScalingFactor);
	    

		final Rect srcRefFrame = new Rect(0, 0, sw, sh);

		final Point canvasOffset = PdfUtils.calculateOverlayOffset(
	    		windowSize,
	    		cropBoxSize,
	    		alignmentPolicy,
	    		overlayScalingFactor,
	    		vjustify,
	    		hjustify
	    		);

		
		if (canvasOffset != null)
		{
			srcRefFrame.offset(canvasOffset.x, canvasOffset.y);
		}
		

		// A null or empty viewport skips clipping, so the whole overlay is returned. A viewport
		// that does not overlap it gives an empty rect.
		if (windowFrameFullPage != null && !windowFrameFullPage.isEmpty()) {
			if (!srcRefFrame.intersect(windowFrameFullPage)) {
				srcRefFrame.setEmpty();
			}
		}
		
		
		if (canvasOffset != null)
		{
			int nl = srcRefFrame.left >= canvasOffset.x ? srcRefFrame.left-canvasOffset.x : srcRefFrame.left;
			int nt = srcRefFrame.top >= canvasOffset.y ? srcRefFrame.top-canvasOffset.y : srcRefFrame.top;
			int nw =  srcRefFrame.width();
			int nh = srcRefFrame.height();

			srcRefFrame.set(nl, nt, nl+nw, nt+nh);
		}
		
		
		return srcRefFrame;
	}
	
	/**
	 * Scales the longest side down to the largest bitmap size, for example 0.5 when that side is
	 * twice the limit. A missing asset or an empty size gives 1.
	 */
	public static float calculateMaxAnchorScalingFactor(PdfAsset pdfAsset)
	{
		float scalingFactor = 1.f;
		
	    if (pdfAsset != null && !pdfAsset.size.isNull())
	    {
			float longestSide = Math.max(pdfAsset.size.width, pdfAsset.size.height);
			scalingFactor = ((float)BitmapFactory.MAX_BITMAP_SIZE)/longestSide;
	    }		
	    
		return scalingFactor;
	}

	/**
	 * Top-left corner of the overlay rect, or null when either size is missing.
	 */
	private static Point calculateOverlayOffset(Dimension windowSize, Dimension cropBox, ScalingBehavior alignmentPolicy, double yscaling, VerticalJustification vjustify, HorizontalJustification hjustify)
	{
		Rect rect = calculateOverlayRect(windowSize, cropBox, alignmentPolicy, yscaling, vjustify, hjustify);
		
		if (rect == null)
		{
			return null;
		}
		
		return new Point(rect.left, rect.top);
	}
}
