package com.aldero.toolkit.content;

import com.aldero.toolkit.foliomodel.RasterAsset;
import com.aldero.toolkit.image.BitmapFactory;
import com.aldero.toolkit.image.RefCountedBitmap;
import com.aldero.toolkit.utils.concurrent.PrioritizedTaskScheduler;

/**
 * Decodes a raster image file into a reference counted bitmap, using only the asset's URI.
 */
public class RasterAssetRenderer extends AbstractRenderer {
	private final RasterAsset _asset;
	private final BitmapFactory _bitmapFactory;

	/**
	 * The RasterAssetRenderer constructor
	 *
	 * @param asset
	 * 		The RasterAsset that contains the uri.	Note that the Asset's size is not used by this render.
	 */
	public RasterAssetRenderer(RasterAsset asset, PrioritizedTaskScheduler<LoadPriority> loadScheduler, BitmapFactory bitmapFactory) {
		super(loadScheduler);
		_asset = asset;
		_bitmapFactory = bitmapFactory;
	}

	@Override
	public RefCountedBitmap render() {
		// Runs on the scheduler the factory supplies; the asset size is not used.
		return _bitmapFactory.decodeFile(_asset.uri.getPath());
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + ", uri:" + _asset.uri;
	}
}
