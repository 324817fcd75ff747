/*
 * Scaling modes with lowercase text names.
 */
package com.aldero.toolkit.foliomodel;

public enum ScalingBehavior {
	ISOMORPHIC("isomorphic"), ANISOMORPHIC("anisomorphic"), NONE("none");
	
	private ScalingBehavior(String name) {
		_name = name;
	}
	
	@Override
	public String toString() {
		return _name;
	}
	
	/**
	 * Accepts any CharSequence but matches case-sensitively through contentEquals; null or unknown
	 * text throws IllegalArgumentException.
	 */
	public static ScalingBehavior fromString(CharSequence str) {
		if (str != null) {
			for (ScalingBehavior item : ScalingBehavior.values()) {
				if (item.toString().contentEquals(str)) {
					return item;
				}
			}
		}
		throw new IllegalArgumentException("Unknown scaling behavior");
	}
	
	private String _name;
}
