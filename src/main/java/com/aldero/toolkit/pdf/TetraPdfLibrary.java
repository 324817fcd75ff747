/*
 * Loads the native reader library from the app's data directory. On success it initializes ARApp
 * and a shared ARViewer; on failure it logs and leaves _initialized false, so newPdfDocument
 * returns null. Documents are cached by path in _pdfDocMap and are reference counted, so asking
 * again for the same path returns the same instance with one more reference. Worker posting and
 * cache trimming are forwarded to the viewer and do nothing while it is null.
 */
package com.aldero.toolkit.pdf;

import android.content.Context;

import com.adobe.reader.ARApp;
import com.adobe.reader.ARDocViewManager;
import com.adobe.reader.ARViewer;
import com.adobe.reader.JNIInitializer;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;

public class TetraPdfLibrary extends PdfLibrary
{
  /**
   * This field is static, so all library instances share it, and each successful construction
   * replaces it.
   */
  private static ARViewer _arViewer = null;
  
  public TetraPdfLibrary(Context appContext)
  {
    super(appContext);

    String nativeLib = appContext.getApplicationInfo().dataDir + "/lib/libAdobeReader.so";
    _initialized = JNIInitializer.ensureInit(nativeLib);
    
    if (_initialized)
    {
      ARApp.init(_appContext);
      _arViewer = new ARViewer(_appContext, this);
    }
    else
    {
      DpsLog.e(DpsLogCategory.PDF, "PdfLibrary initialization failed.");
    }
  }

  @Override
  public synchronized PdfDocument newPdfDocument(String documentPath)
  {
    // The path is checked before the initialization flag, so an invalid path throws even when the
    // library failed to initialize.
    if ((documentPath == null) || (documentPath.isEmpty()))
    {
      throw new IllegalArgumentException("PDF filePath argument is invalid.");
    }

    if (!_initialized)
    {
      return null;
    }
    else
    {
      // The bitmap pool is notified on every call, including calls that reuse a cached document.
      ARApp.getBitmapPool().onNewPDFDocument();

      PdfDocument pdfDocument = _pdfDocMap.get(documentPath);
      if (pdfDocument == null)
      {
        DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.newPdfDocument %s", documentPath);
        pdfDocument = new TetraPdfDocument(this, documentPath);
        _pdfDocMap.put(documentPath, pdfDocument);
      }
      // Both new and reused documents get a reference here; two calls for one path yield one
      // instance holding two added references.
      pdfDocument.AddRef();
      return pdfDocument;
    }
  }
  
  @Override
  public void postToWorkerThread(Runnable rb)
  {
    if (_arViewer != null)
    {
      _arViewer.postToWorkerThread(rb);
    }
  }
  
  @Override
  public synchronized void releaseResources()
  {
    super.releaseResources();
    // This runs after the base release: the viewer cache is trimmed with no doc view manager, and
    // then the bitmap pool releases its resources.
    trimCache(null);
    ARApp.getBitmapPool().releaseResource();
  }
  
  public synchronized void trimCache(ARDocViewManager docViewManager)
  {
    if (_arViewer != null)
    {
      _arViewer.trimCache(docViewManager);
    }
  }
}
