/*
 * Action stepping its target forward or backward, per the constructor flag, with stopAtEnd off by
 * default.
 */
package com.aldero.toolkit.foliomodel;

public final class NextStateOverlayAction extends OverlayAction {
	public NextStateOverlayAction(boolean isForwardDirection) {
		this.isForwardDirection = isForwardDirection;
	}
	
	public boolean isForwardDirection;
	public boolean stopAtEnd = false;
}
