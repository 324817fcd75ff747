/*
 * Link overlay: target URI, optional up and down state images, a description, and confirmation and
 * in-app flags, both off by default.
 */
package com.aldero.toolkit.foliomodel;

import android.net.Uri;

public class HyperlinkOverlay extends Overlay {
	public Uri uri;
	public Uri upStateAssetUri;
	public Uri downStateAssetUri;
	public String uriDescription;
	public boolean requestNavigationConfirmation = false;
	public boolean openInApplication = false;

	public HyperlinkOverlay(String id) {
		super(id);
	}
}
