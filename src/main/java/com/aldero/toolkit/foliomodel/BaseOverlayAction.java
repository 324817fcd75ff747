/*
 * Root of every overlay action and group, with loopCount defaulting to 1.
 */
package com.aldero.toolkit.foliomodel;

public abstract class BaseOverlayAction {
	public int loopCount = 1;
}
