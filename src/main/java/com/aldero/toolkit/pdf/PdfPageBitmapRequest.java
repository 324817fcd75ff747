/*
 * Mutable parameter bundle for rendering part of a PDF page into a bitmap; MuPdfDocument reads
 * pageNum, srcRect, declaredSize, zoomLevel and isOverlay from it.
 */
package com.aldero.toolkit.pdf;

import android.graphics.Rect;

import com.aldero.toolkit.foliomodel.Dimension;
import com.aldero.toolkit.foliomodel.HorizontalJustification;
import com.aldero.toolkit.foliomodel.ScalingBehavior;
import com.aldero.toolkit.foliomodel.VerticalJustification;

public class PdfPageBitmapRequest
{
    public String                   filePath;
    public int                      pageNum;
    /**
     * MuPdfDocument scales declaredSize by this to get the full drawn page size; a 600x800 page at
     * zoom 1.5 draws at 900x1200, and srcRect picks the region copied into a bitmap of srcRect's
     * size.
     */
    public double                   zoomLevel;
    public double                   anchorZoomLevel;
    public Rect                     srcRect;
    public Dimension                declaredSize;
    public Dimension                windowSize;
    public Rect                     viewportRect;
    public boolean                  isOverlay;
    public ScalingBehavior          scalingBehavior;
    public HorizontalJustification  horizontalJustification;
    public VerticalJustification    verticalJustification;
    
    public PdfPageBitmapRequest()
    {
        // Initialize all variables to default
        filePath = null;
        // -1 means no page chosen yet; srcRect and declaredSize start null, and a render call
        // dereferences both, so they must be set first.
        pageNum = -1;
        zoomLevel = 1.0f;
        anchorZoomLevel = 1.0f;
        srcRect = null;
        declaredSize = null;
        windowSize = null;
        viewportRect = null;
        isOverlay = false;
        scalingBehavior = null;
        horizontalJustification = HorizontalJustification.LEFT;
        verticalJustification = VerticalJustification.TOP;
    }
}
