package com.aldero.toolkit.content;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.aldero.toolkit.foliomodel.Asset;
import com.aldero.toolkit.foliomodel.PdfAsset;
import com.aldero.toolkit.foliomodel.RasterAsset;
import com.aldero.toolkit.folioview.controller.FolioViewUtils;
import com.aldero.toolkit.image.BitmapFactory;
import com.aldero.toolkit.model.Article;
import com.aldero.toolkit.pdf.PdfLibrary;
import com.aldero.toolkit.pdf.PdfManager;
import com.aldero.toolkit.utils.FileUtils;
import com.aldero.toolkit.utils.concurrent.BackgroundExecutor;
import com.aldero.toolkit.utils.concurrent.PrioritizedTaskScheduler;
import com.aldero.toolkit.utils.concurrent.ThreadUtils;

import java.util.concurrent.Callable;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates Renderers used to create Bitmaps.
 */
@Singleton
public class RendererFactory {

	@Inject PdfManager _pdfManager;

	@Inject FolioViewUtils _folioViewUtils;
	
	@Inject BitmapFactory _bitmapFactory;

	@Inject ThreadUtils _threadUtils;	
	
	@Inject FileUtils _fileUtils;	
	
	private final BackgroundExecutor _executor;
	private final PrioritizedTaskScheduler<LoadPriority> _pdfScheduler;
	private final PrioritizedTaskScheduler<LoadPriority> _rasterScheduler;

	/**
	 * The renderer factory constructor
	 *
	 * @param executor
	 * 		The Executor to inject
	 */
	@Inject
	public RendererFactory(BackgroundExecutor executor) {
		_executor = executor;

		// Each scheduler is created with 1 as its second argument. All PDF renderers share
		// _pdfScheduler, which also runs the library release task in releaseResources().
		_pdfScheduler = new PrioritizedTaskScheduler<LoadPriority>(_executor, 1);
		_rasterScheduler = new PrioritizedTaskScheduler<LoadPriority>(_executor, 1);
	}

	/**
	 * Given an Asset, return a renderer that will render the Asset into a Bitmap.
	 *
	 * @param asset
	 * 		The Asset to be rendered
	 * @return
	 * 		A renderer for the asset
	 */
	public AbstractRenderer rendererForAsset(Article article, Asset asset){
		AbstractRenderer renderer = null;
		if (asset instanceof PdfAsset) {
			PdfAsset pdfAsset = (PdfAsset)asset;
			// Renderers made here have no viewport scaling and get the asset size as their
			// declared content size.
			renderer = new PdfAssetRenderer(article, pdfAsset, _pdfScheduler, _pdfManager, 
										false, _folioViewUtils, _threadUtils, _bitmapFactory, _fileUtils);
			renderer.setContentDeclaredSize(asset.size);	
		} else if (asset instanceof RasterAsset) {
			renderer = new RasterAssetRenderer((RasterAsset)asset, _rasterScheduler, _bitmapFactory);
		} else {
			// Only PDF and raster assets are handled; a null asset throws NullPointerException
			// here instead.
			throw new IllegalArgumentException("Invalid asset type: " + asset.getClass().getName());
		}
		return renderer;
	}

	/**
	 * Allow a PDF renderer to support viewport scaling or not.
	 */
	public AbstractRenderer rendererForPdfAsset(Article article, PdfAsset asset, boolean isOverlay, boolean isViewportScalable) {
		AbstractRenderer renderer = new PdfAssetRenderer(article, asset, _pdfScheduler, _pdfManager, isViewportScalable, 
								_folioViewUtils, _threadUtils, _bitmapFactory, _fileUtils);
		renderer.setContentDeclaredSize(asset.size);
		return renderer;
	}
	
	/**
	 * Cancel pending renders and release the resources of the PDF library.
	 */
	public void releaseResources(){
		// Release the Renderer first
		_pdfScheduler.cancelAll();
		_rasterScheduler.cancelAll();
		// Then release the Library used resource
		ListenableFutureTask<Boolean> task = ListenableFutureTask.create(
				newPDFLibraryReleaseResourceCallable(_pdfManager.getPdfLibrary()));
		_pdfScheduler.schedule(task, null);
	}
	
	private static Callable<Boolean> newPDFLibraryReleaseResourceCallable(final PdfLibrary pdfLib) {
		return new Callable<Boolean>(){
			@Override
			public Boolean call() throws Exception {
				pdfLib.releaseResources();
				return true;
			}
		};
	}
}
