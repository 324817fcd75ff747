/*
 * Stand-in for the MuPDF engine's document core, which does not ship with this build. It opens a
 * PDF file by reading its page tree (PdfFileInfo), so the page count is the file's own; a page is
 * drawn as a plain page: white, or left transparent for an overlay, at the requested size. No
 * page content is rendered.
 */
package com.adobe.mupdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

public class MuPDFCore
{
    private PdfFileInfo _fileInfo;

    /**
     * Opens the document.
     *
     * @throws Exception if the file cannot be read or is no PDF file with pages
     */
    public MuPDFCore(Context context, String filename) throws Exception
    {
        _fileInfo = PdfFileInfo.read(filename);
    }

    public synchronized int countPages()
    {
        return _fileInfo == null ? 0 : _fileInfo.getPageCount();
    }

    /**
     * Draws a patch of a page into the bitmap: the page is laid out at pageW x pageH pixels and the
     * part at (patchX, patchY) of size patchW x patchH lands at the bitmap's top-left corner.
     */
    public synchronized void drawPage(Bitmap bm, int page, int pageW, int pageH, int patchX, int patchY, int patchW,
            int patchH, boolean isOverlay)
    {
        if (_fileInfo == null)
        {
            throw new IllegalStateException("The document was destroyed.");
        }
        if (page < 0 || page >= _fileInfo.getPageCount())
        {
            throw new IllegalArgumentException("No page " + page + " in a document of " + _fileInfo.getPageCount() + " pages.");
        }
        bm.eraseColor(Color.TRANSPARENT);
        if (!isOverlay)
        {
            Canvas canvas = new Canvas(bm);
            canvas.clipRect(0, 0, patchW, patchH);
            canvas.translate(-patchX, -patchY);
            canvas.clipRect(0, 0, pageW, pageH);
            canvas.drawColor(Color.WHITE);
        }
    }

    public synchronized void onDestroy()
    {
        _fileInfo = null;
    }
}
