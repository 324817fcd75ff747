/*
 * Asset subtype that adds nothing to the base uri and size.
 */
package com.aldero.toolkit.foliomodel;

import android.net.Uri;

public class RasterAsset extends Asset {
	public RasterAsset(Uri uri, Dimension size) {
		super(uri, size);
	}
}
