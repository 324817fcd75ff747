package com.aldero.toolkit.foliomodel;

import android.net.Uri;

public class PdfAsset extends Asset {
	public PdfAsset(Uri uri, int pageIndex, Dimension size) {
		super(uri, size);
		this.pageIndex = pageIndex;
	}
	
	/**
	 * A 0-based page index
	 */
	public int pageIndex = 0;
}
