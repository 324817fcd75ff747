/*
 * Overlays that carry bindings; the list is final and starts empty.
 */
package com.aldero.toolkit.foliomodel;

import java.util.ArrayList;
import java.util.List;

public abstract class BindableOverlay extends Overlay {
	public final List<IOverlayBinding> bindings = new ArrayList<IOverlayBinding>();

	public BindableOverlay(String id) {
		super(id);
	}
}
