package com.aldero.toolkit.foliomodel;

import android.net.Uri;

public class PdfAsset extends Asset {
	public PdfAsset(Uri uri, int pageIndex, Dimension size) {
		super(uri, size);
		this.pageIndex = pageIndex;
	}
	
	/**
	 * The page number, starting at 1; 0 also means the first page (PdfAssetRenderer)
	 */
	public int pageIndex = 0;
}
