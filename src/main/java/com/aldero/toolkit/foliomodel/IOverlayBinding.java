package com.aldero.toolkit.foliomodel;

/**
 * Implementations include MatchOverlayBinding and OnEventOverlayBinding.
 */
public interface IOverlayBinding {
	//uses mutually exclusive derived types, used to identify which one
}
