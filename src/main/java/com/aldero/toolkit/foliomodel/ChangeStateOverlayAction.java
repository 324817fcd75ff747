/*
 * Action naming the state its target should switch to.
 */
package com.aldero.toolkit.foliomodel;

public final class ChangeStateOverlayAction extends OverlayAction {
	public String state;
}
