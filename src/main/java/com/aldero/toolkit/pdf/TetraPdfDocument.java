/*
 * Wraps one PDF document around a PageView that does the rendering, and forwards bitmap requests
 * and cancellation to it. The first async request opens the document through the view. After
 * onOpened sets the opened flag, later requests ask the view for a page bitmap instead. An atomic
 * pending flag allows one outstanding request at a time, and cancelGetPageBitmap clears it.
 * Worker-thread posting and cache trimming are passed on to the owning TetraPdfLibrary.
 */
package com.aldero.toolkit.pdf;

import com.adobe.reader.ARDocViewManager;
import com.adobe.reader.PageView;
import com.aldero.toolkit.image.RefCountedBitmap;

public class TetraPdfDocument extends PdfDocument
{
  private final PageView _pageView;

  public TetraPdfDocument(TetraPdfLibrary pdfLibrary, String documentPath)
  {
    super(pdfLibrary, documentPath);
    _pageView = new PageView(this);
  }

  @Override
  public synchronized void close()
  {
    super.close();
    _pageView.closeDocument();
  }
  
  public void postToWorkerThread(Runnable rb)
  {
    if (_pdfLibrary == null)
    {
      throw new IllegalStateException("_pdfLibrary is null");
    }
    ((TetraPdfLibrary)_pdfLibrary).postToWorkerThread(rb);
  }

  @Override
  public void getPageBitmapAsync( PdfPageBitmapRequest request)
  {
    // The compare-and-set claims the single pending slot, so a second call made before the flag is
    // cleared throws instead of queueing.
    if (!_renderPending.compareAndSet(false, true))
    {
      throw new UnsupportedOperationException("Prior getPageBitmap has not returned.");
    }
    _pdfLibrary.onGetPageBitmap(this);

    // This locks the same monitor as close, so opening or rendering cannot interleave with closing
    // the view.
    synchronized (this)
    {
      if (!_opened)
      {
        // The first request on a document opens it.
        _pageView.openDocument(request);
      }
      else
      {
        _pageView.getPageBitmap(request);
      }
    }
  }

  @Override
  public RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest request)
  {
    return null;
  }

  @Override
  public void cancelGetPageBitmap()
  {
    // getAndSet both clears the flag and reports whether a request was pending, so the view is
    // only told to cancel when something is in flight.
    if (_renderPending.getAndSet(false))
    {
      _pageView.cancelGetPageBitmap();
    }
  }
  
  public void trimCache(ARDocViewManager docViewManager)
  {
    if (_pdfLibrary != null)
    {
      ((TetraPdfLibrary)_pdfLibrary).trimCache(docViewManager);
    }
  }

  /**
   * Until this runs, every async request goes to openDocument rather than getPageBitmap.
   */
  public void onOpened()
  {
    _opened = true;
  }

  public PageView getPageView()
  {
    return _pageView;
  }
}
