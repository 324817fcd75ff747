/*
 * Result of one page render, with -1 in status and pageNum until filled in, and a ref-counted
 * bitmap and crop box that start null.
 */
package com.aldero.toolkit.pdf;

import android.graphics.Rect;

import com.aldero.toolkit.image.RefCountedPdfBitmap;

public class PdfPageBitmapResponse
{
    public int                      status;
    public int                      pageNum;
    public RefCountedPdfBitmap      refPdfBitmap;
    public Rect                     cropBox;
    
    public PdfPageBitmapResponse()
    {
        status = -1;
        pageNum = -1;
        refPdfBitmap = null;
        cropBox = null;
    }
}
