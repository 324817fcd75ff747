package com.aldero.toolkit.pdf;

import android.graphics.Bitmap;

import com.adobe.mupdf.MuPDFCore;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.foliomodel.Dimension;
import com.aldero.toolkit.image.BitmapPool;
import com.aldero.toolkit.image.RefCountedBitmap;

public class MuPdfDocument extends PdfDocument
{
    private final BitmapPool _bitmapPool;
    private MuPDFCore        _muPdfCore = null; 
    private int              _numPages  = 0;
    
    public MuPdfDocument(MuPdfLibrary pdfLibrary, BitmapPool bitmapPool, final String filePath)
    {
        super(pdfLibrary, filePath);
        _bitmapPool = bitmapPool;
        
        // Create MuPdfCore object, which actually opens the file
        try {
            // Opening happens here in the constructor; any failure is swallowed and only recorded
            // through _opened.
            _muPdfCore = new MuPDFCore(null, filePath);
            _numPages = _muPdfCore.countPages();
            _opened = true;
        } catch (Exception e) {
            _opened = false;
        }
        
        // A zero-page file is logged as invalid but _opened stays true, so callers should also
        // look at the page count.
        if (_opened == false || _numPages == 0)
            DpsLog.e(DpsLogCategory.PDF, "Invalid PDF file: " + filePath); 
    }
    
    @Override
    public synchronized void close()
    {
        // Clears _opened and the pending-render flag at once so new render calls return null,
        // while the native core is destroyed later on the worker thread.
        super.close(); // mark the flag "_opened" first and the rest will be done in closeInternal 
        
        // Destroy the MuPdfCore object on the worker thread.
        _pdfLibrary.postToWorkerThread(new Runnable() {
            public void run() {
                closeInternal();
            }
        });
    }
    
    /**
     * Intentionally a no-op; MuPDF rendering goes only through getPageBitmapSync.
     */
    @Override
    public void getPageBitmapAsync(PdfPageBitmapRequest request)
    {
        // Method not used for the MuPDF implementation.
    }
 
    @Override
    public RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest request)
    {
        // Ensure the doc is still opened
        if (_opened == false)
            return null;
        
        // Only one call allowed at one time for each doc.
        if (!_renderPending.compareAndSet(false, true))
        {
            throw new UnsupportedOperationException("Prior getPageBitmap has not returned.");
        }
        
        // Signal pdfLibrary to cancel the pending getPageBitmap operation for the previous PdfDocument
        _pdfLibrary.onGetPageBitmap(this);
        
        RefCountedBitmap refBitmap = null;
        // The bitmap covers only the source rectangle, while drawWidth/drawHeight give the full
        // page at that zoom; e.g. 600x800 at zoom 1.5 draws as 900x1200 and srcRect picks the
        // visible part.
        Dimension expectedSize = new Dimension(request.srcRect.width(), request.srcRect.height());
        
        try
        {
            // Obtain the bitmap
            refBitmap = _bitmapPool.getBitmap(expectedSize, Bitmap.Config.ARGB_8888, false);
            
            if (refBitmap != null)
            {
                // Render the page on the bitmap.
                int drawWidth = (int)Math.round(request.declaredSize.width * request.zoomLevel);
                int drawHeight = (int)Math.round(request.declaredSize.height * request.zoomLevel);
                _muPdfCore.drawPage(refBitmap.getBitmap(), 
                                    request.pageNum,
                                    drawWidth,
                                    drawHeight,
                                    request.srcRect.left,
                                    request.srcRect.top,
                                    request.srcRect.width(),
                                    request.srcRect.height(),
                                    request.isOverlay);
    
                // Checking and clearing the interrupt flag drops the result of a cancelled render;
                // the bitmap is released so the pool gets it back.
                if (Thread.interrupted() == true)
                {
                    refBitmap.release();
                    refBitmap = null;
                }
            }
        }
        catch (OutOfMemoryError e)
        {
           throw e;
        }
        finally
        {
            // Always cleared, even when drawing throws, so the document does not stay locked
            // against later renders.
            _renderPending.set(false);
        }
        
        // Return the ref-counted bitmap
        return refBitmap;
    }
    
    @Override
    public void cancelGetPageBitmap()
    {
        _renderPending.set(false);
    }
    
    /**
     * Runs only on the worker thread, after close; the null check makes a repeated call harmless.
     */
    private void closeInternal()
    {
        if (_muPdfCore != null)
        {
            _muPdfCore.onDestroy();
            _muPdfCore = null;
        }
    }
}
