/*
 * Abstract base for an open PDF file that is shared by reference count and tracked by PdfLibrary
 * under its file path. It holds the sinks told when a page bitmap is ready, a flag that admits one
 * render at a time, and an opened flag that subclasses set. Subclasses supply the sync, async and
 * cancel render methods and extend close.
 */
package com.aldero.toolkit.pdf;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.reader.IPdfDocumentAdviseSink;
import com.aldero.toolkit.image.RefCountedBitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class PdfDocument
{
    public PdfDocument(PdfLibrary pdfLibrary, String filePath)
    {
        _pdfLibrary = pdfLibrary;
        _filePath = filePath;
    }
    
    public synchronized void AddRef()
    {
        _refCount++;
    }
    
    /**
     * Decrements the count and returns the new value; a release at zero throws, so each Release
     * must pair with an earlier AddRef, and PdfLibrary closes the document when this returns 0.
     */
    public synchronized int Release()
    {
        if (_refCount <= 0)
        {
            throw new UnsupportedOperationException("Invalid refCount in PdfDocument.Release().");
        }
        _refCount--;
        return _refCount;
    }
    
    /**
     * Null and duplicate sinks are ignored, so a sink is notified at most once per callback.
     */
    public synchronized void attachSink(IPdfDocumentAdviseSink pdfDocumentAdviseSink)
    {
        if (pdfDocumentAdviseSink != null && _sinkList.contains(pdfDocumentAdviseSink) == false)
        {
            _sinkList.add(pdfDocumentAdviseSink);
        }
    }
    
    public synchronized void detachSink(IPdfDocumentAdviseSink pdfDocumentAdviseSink)
    {
        if (pdfDocumentAdviseSink != null && _sinkList.contains(pdfDocumentAdviseSink) == true)
        {
            _sinkList.remove(pdfDocumentAdviseSink);
        }
    }
    
    /**
     * The base version reports success without doing anything; MuPdfDocument opens its file in its
     * constructor instead.
     */
    public boolean open()
    {
        return true;
    }
    
    public boolean isOpened()
    {
        return _opened;
    }
    
    /**
     * Clears the render flag and marks the document closed; MuPdfDocument extends this to free its
     * native core afterwards.
     */
    synchronized public void close()
    {
        _renderPending.set(false);
        _opened = false;
    }
    
    public abstract void getPageBitmapAsync(PdfPageBitmapRequest request);
    public abstract RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest request);
    public abstract void cancelGetPageBitmap();
    
    public String getFilePath()
    {
        return _filePath;
    }
    
    /**
     * The pending flag is cleared before notifying so a sink may start another render from its
     * callback; sinks run on a copy made under the lock, so they can attach or detach during the
     * loop without disturbing the iteration.
     */
    public void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropBox)
    {
        // Clear the flag prior to calling method in sink object.
        _renderPending.set(false);
        
        // Use synchronized block to get a copy of the sink list
        List<IPdfDocumentAdviseSink> sinkList;
        synchronized (this)
        {
            sinkList = new ArrayList<IPdfDocumentAdviseSink>(_sinkList);
        }
        
        // Send notification to all the sink objects in the list
        for (IPdfDocumentAdviseSink sink : sinkList)
        {
            sink.onPageBitmapReady(status, pageNum, bitmap, cropBox);
        }
    }
    
    protected int                           _refCount = 0;
    protected final String                  _filePath;
    protected final PdfLibrary              _pdfLibrary;
    protected List<IPdfDocumentAdviseSink>  _sinkList = new ArrayList<IPdfDocumentAdviseSink>();
    /**
     * Set while a render is running; MuPdfDocument's compareAndSet on it rejects a second
     * overlapping request.
     */
    protected AtomicBoolean                 _renderPending = new AtomicBoolean(false);
    /**
     * Volatile so that render calls on other threads see a close without taking the lock.
     */
    protected volatile boolean              _opened = false;
}
