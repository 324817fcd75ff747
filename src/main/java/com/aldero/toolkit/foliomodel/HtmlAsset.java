/*
 * Asset subtype with no fields of its own beyond the base uri and size.
 */
package com.aldero.toolkit.foliomodel;

import android.net.Uri;

public class HtmlAsset extends Asset {
	public HtmlAsset(Uri uri, Dimension size) {
		super(uri, size);
	}
}
