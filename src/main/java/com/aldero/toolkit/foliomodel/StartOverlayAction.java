/*
 * Start action whose stopAtEnd flag defaults to false.
 */
package com.aldero.toolkit.foliomodel;

public final class StartOverlayAction extends OverlayAction {
	public boolean stopAtEnd = false;
}
