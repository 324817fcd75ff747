/*
 * MuPDF-backed PDF library that starts a dedicated worker thread at construction and blocks until
 * that thread's message handler exists. It then hands out documents cached by file path, adding a
 * reference on each request. Every document shares the statically injected bitmap pool, and work
 * such as destroying a document's native core is posted to the worker thread.
 */
package com.aldero.toolkit.pdf;

import android.content.Context;

import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.image.BitmapPool;

import javax.inject.Inject;

public class MuPdfLibrary extends PdfLibrary
{
    private static MuPdfWorkerThread        _workerThread = null;
    @Inject static BitmapPool               _bitmapPool;
    
    // Constructor
    public MuPdfLibrary(Context context)
    {
        super(context);
        // Sets the shared static flag that releasePdfDocument and releaseResources check before
        // doing any work.
        _initialized = true;
        
        // Create and start the worker thread, then wait until it is ready
        final Object readySignal = new Object();
        _workerThread = new MuPdfWorkerThread(readySignal);
        _workerThread.start();
        synchronized(readySignal)
        {
            try
            {
                // Checking isReady while holding readySignal means the worker's notify, which
                // needs the same lock, cannot slip in between the check and the wait; the loop
                // also absorbs spurious wakeups.
                while (!_workerThread.isReady())
                {
                    readySignal.wait();
                }
            }
            catch (InterruptedException ignore)
            {
            }
        }
    }
    
    @SuppressWarnings("deprecation")
    @Override
    public synchronized MuPdfDocument newPdfDocument(String filePath)
    {
        // Ensure the filePath is specified correctly
        if (filePath == null || filePath.isEmpty() == true)
            throw new IllegalArgumentException("PDF filePath argument is invalid.");
        
        // Get PDF document from the map by filePath
        MuPdfDocument pdfDocument = (MuPdfDocument)_pdfDocMap.get(filePath);
        // A cache hit reuses the open document, and every call adds one reference, so each
        // newPdfDocument must be balanced by a releasePdfDocument; two calls for one path give a
        // count of 2, and the document closes only after the second release.
        if (pdfDocument == null)
        {
            DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.newPdfDocument %s", filePath);
            pdfDocument = new MuPdfDocument(this, _bitmapPool, filePath);
            _pdfDocMap.put(filePath, pdfDocument);
        }
        
        // Adjust ref-count and return pdfDocument
        pdfDocument.AddRef();
        return pdfDocument;
    }
    
    @Override
    public void postToWorkerThread(Runnable runnable)
    {
        // Queues the runnable to run later on the worker thread, in post order; MuPdfDocument uses
        // this to destroy its core off the calling thread.
        _workerThread.post(runnable);
    }
}
