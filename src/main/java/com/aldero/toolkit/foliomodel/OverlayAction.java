/*
 * Single actions, as opposed to groups, each naming the overlay it targets.
 */
package com.aldero.toolkit.foliomodel;

public abstract class OverlayAction extends BaseOverlayAction {
	public String target;
}
