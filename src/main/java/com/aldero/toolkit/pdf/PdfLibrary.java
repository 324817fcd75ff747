/*
 * Abstract PDF engine front end that keeps one process-wide set of open documents in static fields
 * keyed by file path. Documents are handed out with a reference taken and come back through
 * releasePdfDocument, which closes and unmaps a document once its count reaches zero. The library
 * also holds its own reference on the document most recently rendered and swaps it on each render;
 * releaseResources drops that reference and force-closes anything still mapped.
 */
package com.aldero.toolkit.pdf;

import android.content.Context;

import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class PdfLibrary
{
    protected static boolean                                _initialized = false;
    protected static Context                                _appContext = null;
    protected static PdfDocument                            _currentPdf = null;
    /**
     * Static and replaced on each constructor call; keyed by the file path passed to
     * newPdfDocument.
     */
    protected static ConcurrentHashMap<String, PdfDocument> _pdfDocMap = null;
    
    public PdfLibrary(Context context)
    {
        if (context == null)
            throw new NullPointerException("context was null");
        
        _appContext = context;
        _pdfDocMap = new ConcurrentHashMap<String, PdfDocument>();
    }
    
    public abstract PdfDocument newPdfDocument(String filePath);
    public abstract void postToWorkerThread(Runnable runnable);

    /**
     * Does nothing before a subclass sets _initialized, or for null; close and removal happen only
     * when the count drops to zero.
     */
    public synchronized void releasePdfDocument(PdfDocument pdfDocument)
    {
        if (_initialized == false || pdfDocument == null)
            return;
        
        if (pdfDocument.Release() == 0)
        {
            DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.releasePdfDocument: %s", pdfDocument.getFilePath());
            pdfDocument.close();
            _pdfDocMap.remove(pdfDocument.getFilePath());
        }
    }
    
    /**
     * Moves the library's own reference from the previously rendered document to this one; after
     * newPdfDocument, A has count 1, rendering A makes it 2, and rendering B drops A back to 1, so
     * A stays open.
     */
    public synchronized void onGetPageBitmap(PdfDocument pdfDocument)
    {
        DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.onGetPageBitmap: %s", pdfDocument.getFilePath());
        
        // Release the previous PdfDocument
        releasePdfDocument(_currentPdf);
        
        // Mark the current PdfDocument        
        _currentPdf = pdfDocument;
        _currentPdf.AddRef();
    }
    
    public synchronized void releaseResources()
    {
        if (!_initialized)
            return;
        
        releasePdfDocument(_currentPdf);
        _currentPdf = null;
        
        // Any document still mapped here was never fully released; each one is closed and the map
        // emptied, whatever its count.
        if (!_pdfDocMap.isEmpty())
        {
            DpsLog.w(DpsLogCategory.PDF, "PdfLibrary.releaseResources: PdfDocument leak(%d) is detected", _pdfDocMap.size());
            for (Map.Entry<String, PdfDocument> entry : _pdfDocMap.entrySet())
            {
                entry.getValue().close();
            }
            _pdfDocMap.clear();
        }
    }
    
    public PdfDocument getCurrentPdf()
    {
        return _currentPdf;
    }
}
