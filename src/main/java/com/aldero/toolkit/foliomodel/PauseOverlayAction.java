/*
 * Pause action carrying only the inherited target and loop count.
 */
package com.aldero.toolkit.foliomodel;

public final class PauseOverlayAction extends OverlayAction {
}
