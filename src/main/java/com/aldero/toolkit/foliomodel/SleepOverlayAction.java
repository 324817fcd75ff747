/*
 * Delay action whose duration defaults to zero milliseconds.
 */
package com.aldero.toolkit.foliomodel;

public final class SleepOverlayAction extends OverlayAction {
	public int timeInMs = 0;
}
