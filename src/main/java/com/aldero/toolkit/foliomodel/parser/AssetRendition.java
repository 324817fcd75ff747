package com.aldero.toolkit.foliomodel.parser;

import android.net.Uri;

import com.aldero.toolkit.foliomodel.Dimension;

/**
 * A single rendition of an asset, such as raster, high resolution,
 * pdf, etc.  Contains detailed meta-data about the asset.
 */
class AssetRendition {
  /**
   * The uri of the asset rendition
   */
  public Uri source;

  /**
   * The type of asset
   */
  public AssetType type;

  /**
   * The size of the asset
   */
  public Dimension size;

  /**
   * <code>true</code> if the target viewer should
   * include appropriate overlays with the asset when
   * displaying.
   */
  public boolean includesOverlays = false;

  /**
   * <code>true</code> if the content has been split into pages
   */
  public boolean paginated = false;
}
