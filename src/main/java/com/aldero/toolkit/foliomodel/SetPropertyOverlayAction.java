/*
 * Action that sets a named property of its target to a string value.
 */
package com.aldero.toolkit.foliomodel;

public final class SetPropertyOverlayAction extends OverlayAction {
	public String propertyName;
	public String propertyValue;
}
