package com.aldero.toolkit.foliomodel.parser;

import com.aldero.toolkit.foliomodel.Dimension;

/**
 * Asset descriptor for overlays.
 * 
 */
class OverlayAsset {
	/**
	 * Defaults to raster when the descriptor gives no type.
	 */
	public AssetType type = AssetType.RASTER;
	public String source;
	// TODO: these should probably be registered as overlay assets in the model
	public String tag;
	public String id;
	public Dimension size;
	public boolean isLandscape;
}
