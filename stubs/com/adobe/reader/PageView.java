/*
 * Stand-in for the PDF engine's page view, which does not ship with this build. It opens the
 * document by reading its page tree (com.adobe.mupdf.PdfFileInfo) and renders the requested page
 * as a plain page (white, or transparent for an overlay) of the requested size, on the viewer's
 * worker thread, then reports it to the document. No page content is rendered.
 */
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.adobe.mupdf.PdfFileInfo;
import com.aldero.toolkit.image.RefCountedBitmap;
import com.aldero.toolkit.pdf.PdfPageBitmapRequest;
import com.aldero.toolkit.pdf.TetraPdfDocument;

public class PageView
{
    private static final int STATUS_SUCCESS = 0;
    private static final int STATUS_INVALID_PARAMETER = 1;
    private static final int STATUS_FAILED = 2;
    private static final int STATUS_OUT_OF_MEMORY = 7;

    private final TetraPdfDocument _document;
    /**
     * Read on the worker thread only.
     */
    private PdfFileInfo _fileInfo = null;
    /**
     * The last page delivered; it stays valid until the next request or until the document closes.
     */
    private RefCountedBitmap _pageBitmap = null;
    /**
     * Each request, cancel and close takes a new number; a render delivers only if its number is
     * still the latest.
     */
    private int _requestNumber = 0;

    public PageView(TetraPdfDocument document)
    {
        _document = document;
    }

    /**
     * Opens the document, then renders the requested page.
     */
    public void openDocument(final PdfPageBitmapRequest request)
    {
        final int requestNumber = nextRequestNumber();
        _document.postToWorkerThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (!isLatest(requestNumber))
                {
                    return;
                }
                try
                {
                    _fileInfo = PdfFileInfo.read(request.filePath);
                }
                catch (Exception e)
                {
                    deliver(requestNumber, STATUS_FAILED, request.pageNum, null, null);
                    return;
                }
                _document.onOpened();
                render(requestNumber, request);
            }
        });
    }

    public void getPageBitmap(final PdfPageBitmapRequest request)
    {
        final int requestNumber = nextRequestNumber();
        _document.postToWorkerThread(new Runnable()
        {
            @Override
            public void run()
            {
                render(requestNumber, request);
            }
        });
    }

    /**
     * Drops the result of the pending request.
     */
    public void cancelGetPageBitmap()
    {
        nextRequestNumber();
    }

    public void closeDocument()
    {
        nextRequestNumber();
        _document.postToWorkerThread(new Runnable()
        {
            @Override
            public void run()
            {
                _fileInfo = null;
                releasePageBitmap();
            }
        });
    }

    private void render(int requestNumber, PdfPageBitmapRequest request)
    {
        if (!isLatest(requestNumber))
        {
            return;
        }
        if (_fileInfo == null || request.pageNum < 0 || request.pageNum >= _fileInfo.getPageCount())
        {
            deliver(requestNumber, STATUS_INVALID_PARAMETER, request.pageNum, null, null);
            return;
        }
        PdfFileInfo.Page page = _fileInfo.getPage(request.pageNum);

        // The page laid out at the zoom level, of which the source rect is the part wanted.
        int pageWidth = (int) Math.round(request.declaredSize.width * request.zoomLevel);
        int pageHeight = (int) Math.round(request.declaredSize.height * request.zoomLevel);
        Rect srcRect = (request.srcRect != null && !request.srcRect.isEmpty())
                ? request.srcRect : new Rect(0, 0, pageWidth, pageHeight);

        // The previous page was copied by the renderer before this request was made.
        releasePageBitmap();
        RefCountedBitmap pageBitmap;
        try
        {
            pageBitmap = ARApp.getBitmapPool().getBitmap(srcRect.width(), srcRect.height());
        }
        catch (OutOfMemoryError e)
        {
            deliver(requestNumber, STATUS_OUT_OF_MEMORY, request.pageNum, null, null);
            return;
        }
        if (pageBitmap == null)
        {
            deliver(requestNumber, STATUS_INVALID_PARAMETER, request.pageNum, null, null);
            return;
        }
        _pageBitmap = pageBitmap;

        Bitmap bitmap = pageBitmap.getBitmap();
        bitmap.eraseColor(Color.TRANSPARENT);
        if (!request.isOverlay)
        {
            Canvas canvas = new Canvas(bitmap);
            canvas.translate(-srcRect.left, -srcRect.top);
            canvas.clipRect(0, 0, pageWidth, pageHeight);
            canvas.drawColor(Color.WHITE);
        }
        Rect cropBox = new Rect(0, 0, Math.round(page.getWidth()), Math.round(page.getHeight()));
        deliver(requestNumber, STATUS_SUCCESS, request.pageNum, bitmap, cropBox);
    }

    private void deliver(int requestNumber, int status, int pageNum, Bitmap bitmap, Rect cropBox)
    {
        if (isLatest(requestNumber))
        {
            _document.onPageBitmapReady(status, pageNum, bitmap, cropBox);
        }
    }

    private void releasePageBitmap()
    {
        if (_pageBitmap != null)
        {
            _pageBitmap.release();
            _pageBitmap = null;
        }
    }

    private synchronized int nextRequestNumber()
    {
        return ++_requestNumber;
    }

    private synchronized boolean isLatest(int requestNumber)
    {
        return requestNumber == _requestNumber;
    }
}
