package com.aldero.toolkit.content;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.reader.IPdfDocumentAdviseSink;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.foliomodel.Dimension;
import com.aldero.toolkit.foliomodel.HorizontalJustification;
import com.aldero.toolkit.foliomodel.PdfAsset;
import com.aldero.toolkit.foliomodel.ScalingBehavior;
import com.aldero.toolkit.foliomodel.VerticalJustification;
import com.aldero.toolkit.folioview.controller.FolioViewUtils;
import com.aldero.toolkit.image.BitmapFactory;
import com.aldero.toolkit.image.RefCountedBitmap;
import com.aldero.toolkit.image.RefCountedPdfBitmap;
import com.aldero.toolkit.model.Article;
import com.aldero.toolkit.pdf.PdfDocument;
import com.aldero.toolkit.pdf.PdfManager;
import com.aldero.toolkit.pdf.PdfPageBitmapRequest;
import com.aldero.toolkit.pdf.PdfPageBitmapResponse;
import com.aldero.toolkit.utils.FileUtils;
import com.aldero.toolkit.utils.PdfUtils;
import com.aldero.toolkit.utils.concurrent.PrioritizedTaskScheduler;
import com.aldero.toolkit.utils.concurrent.ThreadUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Renders one PDF page into a reference counted bitmap on a background thread. Options are set
 * through the setters before render(); a renderer built without viewport scaling keeps one
 * viewport and caps its anchor scaling factor.
 */
public class PdfAssetRenderer extends AbstractRenderer {
	
	private final PdfAsset _asset;
	private final float _maxAnchorScalingFactor;
	private boolean _isViewportScalable = false;  // whether the render support viewport scaling
	private boolean _isOverlay = false; // Set if this PDF is a media. This is used to calculate the srcRect differently for media.
	private float _scalingFactor = 1.0f; // used to generate srcRect in render()
	private float _anchorScalingFactor = 1.0f;
	/**
	 * Keep track of the previous viewport rect for render() to determine whether it requires
	 * a new render for viewport changes.
	 */
	private Rect _prevViewportRect = new Rect();
	/**
	 * Only set if _isViewportScalable is true. It is used by calculateSrcRect() to clip the
	 * source rect, and for overlays to calculate the overlay source rect.
	 */
	private Rect _viewportRect = new Rect();
	private Dimension _contentDeclaredSize = null;
	// Used for media overlays
	private Dimension _windowSize = null;
	private HorizontalJustification _horizontalJustification = HorizontalJustification.LEFT;
	private VerticalJustification _verticalJustification = VerticalJustification.TOP;
	private ScalingBehavior _scalingBehavior = null;
	BitmapFactory _bitmapFactory;
	ThreadUtils _threadUtils;
	final FileUtils _fileUtils;
	private PdfManager _pdfManager;

	/**
	  * Receives the page bitmap ready callback and wakes up the thread waiting on the signal object.
	  */
	class PdfDocumentAdviseSink implements IPdfDocumentAdviseSink {
		/**
		 * -1 means no callback has arrived yet; the wait loop in getPageBitmapViaTetra() spins
		 * until this changes, so the callback must set a non-negative status.
		 */
		public int _status = -1;
		public int _pageNum = -1;
		public Bitmap _bitmap = null;
		public Rect _cropBox = null;			
		private final Object _responseReadySignal;
		
		public PdfDocumentAdviseSink(Object responseSignal) {
			_responseReadySignal = responseSignal;
		}
		
		@Override
		public void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropBox) {
			// The fields are written under the lock, so the waiting thread, which checks _status
			// under the same lock, never sees the new status with the old page or bitmap.
			synchronized (_responseReadySignal) {
				// Save for the getPageBitmap() to use
				_status = status;
				_pageNum = pageNum;
				_cropBox = cropBox;
				_bitmap = bitmap;
				_responseReadySignal.notify();				
			}
		}
	}	
	private PdfDocumentAdviseSink _sink = null;
	private PdfDocument _pdfDoc = null;
	
	/**
	 * The PdfAssetRenderer constructor.
	 *
	 * @param article
	 * 		The base article for this asset.
	 * @param asset
	 * 		The PdfAsset that contains the pdf file URI.
	 * @param isViewportScalable
	 * 		If this PDF supports viewport scaling.
	 */
	// Use setters to configure the other properties of pdf asset renderer
	public PdfAssetRenderer(Article article, PdfAsset asset, PrioritizedTaskScheduler<LoadPriority> loadScheduler, PdfManager pdfManager, 
							boolean isViewportScalable, FolioViewUtils folioViewUtils, 
							ThreadUtils threadUtils, BitmapFactory bitmapFactory, FileUtils fileUtils) {
		super(loadScheduler);
		if (article==null || article.getFolio()==null) {
			throw new IllegalArgumentException("Article/Folio is NULL.");
		}
		_isViewportScalable = isViewportScalable;
		_asset = asset;
		_pdfManager = pdfManager;
		_threadUtils = threadUtils;
		_bitmapFactory = bitmapFactory;
		_fileUtils = fileUtils;
		// Save the max anchor scaling factor in the constructor to avoid calculating it in render() each time.
		_maxAnchorScalingFactor = PdfUtils.calculateMaxAnchorScalingFactor(_asset);
	}
	
	/**
	 * Asks the document for a page asynchronously and blocks this thread until the sink fires, the
	 * thread is interrupted, or 15 seconds pass. Returns a response with status 0 on success, 1
	 * for a page mismatch, 5 timed out, 6 canceled or 7 out of memory.
	 */
	private PdfPageBitmapResponse getPageBitmapViaTetra(PdfPageBitmapRequest pdfPageRequest) {
		if (_pdfDoc == null) {
			_pdfDoc = _pdfManager.getPdfLibrary().newPdfDocument(pdfPageRequest.filePath);
			if (_pdfDoc == null) {
				throw new IllegalArgumentException("Failed to create PdfDocument.");
			}
		}
		Object responseReadySignal = new Object();
		// A new signal and sink are made for every request, so a late callback from an earlier
		// request wakes only its own signal.
		_sink = new PdfDocumentAdviseSink(responseReadySignal);
		// Setup the property to deliver bitmap via Sink callback
		_pdfDoc.attachSink(_sink);
		
		if (!_pdfDoc.isOpened()) {
			if (!_pdfDoc.open()) {
				DpsLog.e(DpsLogCategory.PDF, "Failed to open: %s, page %d", pdfPageRequest.filePath, pdfPageRequest.pageNum);
				throw new IllegalStateException("Failed to open PDF file.");
			}
		}
		final long t0 = System.currentTimeMillis();
		// The request is sent before this thread takes the signal lock; a fast callback that sets
		// _status first skips the wait because the loop checks _status before waiting.
		_pdfDoc.getPageBitmapAsync(pdfPageRequest);
		// Wait for the sink callback, giving up after 15 seconds.
		synchronized (responseReadySignal) {
			while (_sink._status == -1) {
				try {
					// wait() can wake early, without a notify, so the loop measures elapsed time
					// itself instead of trusting one wait.
					responseReadySignal.wait(15000);
				} catch (InterruptedException e) {
					DpsLog.d(DpsLogCategory.PDF, "getPageBitmap is interrupted: %s, page %d, time %d",
							pdfPageRequest.filePath, pdfPageRequest.pageNum, (System.currentTimeMillis() - t0));
					
					_pdfDoc.cancelGetPageBitmap();
					// An interrupt turns into status 6, which render() reports as a
					// CancellationException.
					_sink._status = 6; // canceled
					break;
				}
					
				long t = System.currentTimeMillis() - t0;
				if (t >= 15000) {
					DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is timed out: %s, page %d, time %d",
							pdfPageRequest.filePath, pdfPageRequest.pageNum, t);
					_sink._status = 5; // timed out
				}
				// After a timeout or out of memory the document is closed and unload() sets
				// _pdfDoc to null, so the next call builds a new document.
				if ((_sink._status == 5) || // timed out
					(_sink._status == 7))	{ // out of memory
					// Force close/release the PdfDocument so that it is re-loaded on the next render.
					_pdfDoc.close();
					unload();
					break;
				}
			}
		}
		// _pdfDoc is null here if unload() ran inside the loop, and the sink was already detached
		// there.
		if (_pdfDoc != null) {
			_pdfDoc.detachSink(_sink);
		}

		// Load data from _sink to pdfResponse after the synchronized block.
		PdfPageBitmapResponse pdfResponse = new PdfPageBitmapResponse();
		pdfResponse.status = _sink._status;
		if (pdfResponse.status == 0) { // success
			// A callback for another page is treated as status 1 so the wrong page is never
			// returned.
			if (pdfPageRequest.pageNum == _sink._pageNum) {
				pdfResponse.pageNum = _sink._pageNum;
				if (_sink._bitmap != null) 
					try {
						// Obtain a ref counted bitmap here, an OOM error will be thrown if failed. 
						pdfResponse.refPdfBitmap = _bitmapFactory.copyAndCreateRefCountedPdfBitmap(_sink._bitmap);
						pdfResponse.cropBox = _sink._cropBox;
					} catch (OutOfMemoryError e) {
						DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is out of memory");
						pdfResponse.refPdfBitmap = null;
						pdfResponse.status = 7; // out of memory
					}
			} else {
				DpsLog.e(DpsLogCategory.PDF, "getPageBitmap returns invalid pageNum: %s, page %d, time %d", pdfPageRequest.filePath, pdfPageRequest.pageNum, (System.currentTimeMillis() - t0));
				pdfResponse.status = 1; // invalid parameter
			}
		}
		_sink = null;
		return pdfResponse;
	}
	
	/**
	 * Blocking variant: the page is fetched synchronously, so no sink or timeout is involved. A
	 * null bitmap means the request was canceled (status 6).
	 */
	private PdfPageBitmapResponse getPageBitmapViaMuPDF(PdfPageBitmapRequest pdfPageRequest) {
		if (_pdfDoc == null) {
			_pdfDoc = _pdfManager.getPdfLibrary().newPdfDocument(pdfPageRequest.filePath);
			if (_pdfDoc == null) {
				throw new IllegalArgumentException("Failed to create PdfDocument.");
			}
		}		
		if (!_pdfDoc.isOpened()) {
			if (!_pdfDoc.open()) {
				DpsLog.e(DpsLogCategory.PDF, "Failed to open: %s, page %d", pdfPageRequest.filePath, pdfPageRequest.pageNum);
				throw new IllegalStateException("Failed to open PDF file.");
			}
		}
		RefCountedBitmap rcBitmap = null;
		PdfPageBitmapResponse pdfResponse = null;
		
		try {
			rcBitmap = _pdfDoc.getPageBitmapSync(pdfPageRequest);
			pdfResponse = new PdfPageBitmapResponse();
			if (rcBitmap != null) {
				pdfResponse.status = 0; // success
				// toPdf() is called before the finally block releases rcBitmap, so the returned
				// bitmap must hold its own reference.
				pdfResponse.refPdfBitmap = rcBitmap.toPdf();
				pdfResponse.cropBox = null;
			} else {
				pdfResponse.refPdfBitmap = null;
				pdfResponse.status = 6; // canceled
			}
		} catch (OutOfMemoryError e) {
			DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is out of memory");
			// The error may come before the response object exists, so it is created here if
			// needed.
			if (pdfResponse == null) {
				pdfResponse = new PdfPageBitmapResponse();
			}
			pdfResponse.refPdfBitmap = null;
			pdfResponse.status = 7; // out of memory
		} finally {
			if (rcBitmap != null) {
				rcBitmap.release();
			}
		}
		return pdfResponse;
	}
	
	/**
	 * Renders the PDF page specified by the asset's pageIndex into a Bitmap.
	 * 
	 * @return
	 * 		A reference counted Bitmap if rendered successfully.
	 */
	@Override
	public RefCountedBitmap render() throws InterruptedException, ExecutionException {
		// Rendering can block for up to 15 seconds waiting on the PDF library.
		if (_threadUtils.isMainThread()) {
			throw new IllegalStateException("Should never render a PDF on the main thread!");
		}
		
		// If method is called with a different viewport and the render is not viewport scalable, throw an exception.
		if (!_prevViewportRect.isEmpty() && !_prevViewportRect.equals(_viewportRect) && !_isViewportScalable) {
			throw new IllegalStateException("Should not render with a diff viewport on a non-Scalable render.");
		}
		
		// Saves the viewport rect to be used in the next method call for comparison. Do this after the if check above.
		_prevViewportRect.set(_viewportRect);

		// ensure we have the URI in a correct format
		final String fileName = _fileUtils.normalizeUnicodeInFilePath(_asset.uri.getPath());
		// pageIndex on the asset is 1-based; the library takes 0-based pages, and values of 0 or
		// below map to page 0.
		final int pageIndex = Math.max(_asset.pageIndex-1, 0);

		Rect srcRect = calculateSrcRect();
		
		PdfPageBitmapRequest pdfPageRequest = new PdfPageBitmapRequest();
		pdfPageRequest.filePath = fileName;
		pdfPageRequest.pageNum = pageIndex;
		pdfPageRequest.zoomLevel = _scalingFactor;
		pdfPageRequest.anchorZoomLevel = _anchorScalingFactor;
		pdfPageRequest.scalingBehavior = _scalingBehavior;
		pdfPageRequest.srcRect = srcRect;
		pdfPageRequest.declaredSize = _contentDeclaredSize;
		pdfPageRequest.viewportRect = _viewportRect;
		pdfPageRequest.windowSize = _windowSize;
		pdfPageRequest.horizontalJustification = _horizontalJustification;
		pdfPageRequest.verticalJustification = _verticalJustification;
		pdfPageRequest.isOverlay = _isOverlay;
		
		PdfPageBitmapResponse pdfResponse = null;
		if (PdfUtils.enableMuPDF) {
			pdfResponse = getPageBitmapViaMuPDF(pdfPageRequest);
		} else {
			pdfResponse = getPageBitmapViaTetra(pdfPageRequest);
		}
		
		RefCountedPdfBitmap pdf = null;

		// Pass viewport, scaling factor and crop box to the ref bmp.
		if (pdfResponse != null) {								
			// Each failure status becomes a different exception so callers can tell out of memory
			// and cancellation from other failures.
			if (pdfResponse.status == 7) { // out of memory
				throw new OutOfMemoryError("getPageBitmap failed due to out of memory");
			}
			if ((pdfResponse.status == 6) || // canceled
				(pdfResponse.status == 5)) { // timed out
				throw new CancellationException("getPageBitmap is canceled.");				
			}
			if (pdfResponse.status != 0 || 
				pdfResponse.refPdfBitmap == null) {
				throw new IllegalStateException("getPageBitmap failed");
			}
			if (pdfResponse.refPdfBitmap != null) {
				// The bitmap records the region, scale and crop box it was drawn with so later
				// draws can place it.
				pdfResponse.refPdfBitmap.setViewport(pdfPageRequest.srcRect);
				pdfResponse.refPdfBitmap.setScalingFactor(_scalingFactor);
				pdfResponse.refPdfBitmap.setCropBox(pdfResponse.cropBox);
				pdf = pdfResponse.refPdfBitmap;
			}			
		}
				
		return pdf;
	}

	@Override
	public boolean isViewportScalable() {
		return _isViewportScalable;
	}

	/**
	 * Stores the scaling factors used by render().
	 * 
	 * @param anchorFactor
	 * 		The anchor scaling factor.
	 * @param scalingFactor
	 * 		The total scaling factor.
	 */
	@Override
	public void setScalingFactor(float anchorFactor, float scalingFactor) {
		// Don't allow scaling up when isViewportScalable == false, so use the lesser of max scaling factor or desired scaling factor
		if (!_isViewportScalable) {
			// Example: a max of 1.5 and a requested 2.0 give 1.5. Without viewport scaling the
			// total factor always equals the anchor factor, so scalingFactor is ignored.
			_anchorScalingFactor = Math.min(_maxAnchorScalingFactor, anchorFactor);
			_scalingFactor = _anchorScalingFactor;
		}
		else {
			_anchorScalingFactor = anchorFactor;
			_scalingFactor = scalingFactor;
		}
	}
	
	/**
	 * Method to inform the viewport to render in. Only viewport scalable renderers accept a viewport.
	 */
	@Override
	public void setViewport(Rect viewport) {
		if (!_isViewportScalable) 
			throw new IllegalStateException("Only viewport scalable renderers take viewports. Non-viewport scalable renderers will render the entire pdf");
		// A null or empty viewport leaves the previous one in place.
		if (viewport!=null && !viewport.isEmpty()) {
			_viewportRect.set(viewport);					
		}
	}

	@Override
	public Rect getViewport() {
		return _viewportRect;
	}
	
	@Override
	public void setContentDeclaredSize(Dimension declaredSize) {
		_contentDeclaredSize = declaredSize;
	}

	@Override
	public void setScalingBehavior(ScalingBehavior scaleValue) {
		// Setting a scaling behavior marks this renderer as an overlay, which changes how
		// calculateSrcRect() computes the source rect.
		_isOverlay = true;
		_scalingBehavior = scaleValue;
	}

	/**
	 * Inform this Renderer about the size of the window it was contained in.  This is used
	 * by PDF media overlays.
	 *
	 * @param windowSize
	 */
	@Override
	public void setWindowSize(Dimension windowSize) {
		_windowSize = windowSize;
	}

	@Override
	public void setHorizontalJustification(HorizontalJustification horizontalJustification){
		_horizontalJustification = horizontalJustification;
	
	}

	@Override
	public void setVerticalJustification(VerticalJustification verticalJustification) {
		_verticalJustification = verticalJustification;
	}

	@Override
	public void unload() {
		// Release the listener sink and the PDF document
		if (_pdfDoc != null) {
			// The document is released through the library and then set to null, so the next
			// render builds a new one.
			_pdfDoc.detachSink(_sink);
			_pdfManager.getPdfLibrary().releasePdfDocument(_pdfDoc);
			// To allow re-loading of the _pdf doc.
			_pdfDoc = null;
		}
	}
	
	/**
	 * Returns the part of the scaled page to draw. Example: a 1024 by 768 asset at factor 1.5
	 * gives 0,0,1536,1152, then clipped to a non-empty viewport. Overlays use the window size,
	 * justification and scaling behavior instead.
	 */
	private Rect calculateSrcRect() {
		// The content size at the current scaling factor
		final int contentWidth = Math.round(_asset.size.width * _scalingFactor);
		final int contentHeight = Math.round(_asset.size.height * _scalingFactor); 
		Rect srcRect = new Rect(0, 0, contentWidth, contentHeight);
		if (_isOverlay) {
			// Returns the bounds of the source to copy
			srcRect = PdfUtils.calculateOverlaySrcRectClippedToViewport(
					_windowSize, _asset.size, _viewportRect, _scalingBehavior, _scalingFactor, 
					_verticalJustification, _horizontalJustification);
		}
		// srcRect is the intersection of viewport and contentWidth/contentHeight
		else if (_viewportRect != null && !_viewportRect.isEmpty()) {
			// If the viewport does not overlap the content, intersect() returns false and srcRect
			// keeps the full content size.
			srcRect.intersect(_viewportRect);
		}
		DpsLog.v(DpsLogCategory.PDF, "PdfAssetRenderer.calculateSrcRect srcRect(%d, %d, %d, %d) _windowSize(%d, %d), viewportRect(%d, %d, %d, %d)", 
				srcRect.left, srcRect.top, srcRect.right, srcRect.bottom, 
				(_windowSize!=null)? _windowSize.width : 0, (_windowSize!=null)? _windowSize.height : 0,
				(_viewportRect!=null)? _viewportRect.left : 0, (_viewportRect!=null)? _viewportRect.top : 0, 
				(_viewportRect!=null)? _viewportRect.right : 0, (_viewportRect!=null)? _viewportRect.bottom : 0);
		return srcRect;
	}
	
	@Override
	public String toString() {
		return getClass().getSimpleName() + ", uri:" + _asset.uri;
	}
}
