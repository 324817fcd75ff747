/*
 * Action that opens a URI, with flags for asking confirmation and for opening inside the app. The
 * constructor sets all three fields.
 */
package com.aldero.toolkit.foliomodel;

import android.net.Uri;

public final class OpenLinkAction extends OverlayAction {
	public OpenLinkAction(Uri uri, boolean requestConfirmation, boolean openInApp) {
		this.uri = uri;
		this.requestConfirmation = requestConfirmation;
		this.openInApp = openInApp;
	}
	public Uri uri = null;
	public boolean requestConfirmation = false;
	public boolean openInApp = false;
}
