/*
 * Button overlay with normal, down and disabled assets per orientation, a landscape-only selected
 * asset, and a state transition duration of 500.
 */
package com.aldero.toolkit.foliomodel;

public class ButtonOverlay extends BindableOverlay {
	public Asset portraitNormalAsset;
	public Asset portraitDownAsset;
	public Asset portraitDisabledAsset;
	public Asset landscapeNormalAsset;
	public Asset landscapeDownAsset;
	public Asset landscapeDisabledAsset;
	public Asset landscapeSelectedAsset;
	public int stateTransitionDuration = 500;

	public ButtonOverlay(String id) {
		super(id);
	}
}
