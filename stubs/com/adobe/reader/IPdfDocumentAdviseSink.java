/*
 * Stand-in for the PDF engine's document callback interface, which does not ship with this build:
 * the engine reports a rendered page through it.
 */
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Rect;

public interface IPdfDocumentAdviseSink
{
    /**
     * @param status 0 on success, 7 when out of memory, any other value for a failure
     * @param pageNum the page rendered
     * @param bmp the rendered page, valid until the next request on the document
     * @param cropBox the page's crop box, in points
     */
    public void onPageBitmapReady(int status, int pageNum, Bitmap bmp, Rect cropBox);
}
