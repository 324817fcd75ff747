/*
 * Horizontal alignment values, each tied to the lowercase name used as its text form.
 */
package com.aldero.toolkit.foliomodel;

public enum HorizontalJustification {
	LEFT("left"), RIGHT("right"), CENTER("center");
	
	private HorizontalJustification(String name) {
		_name = name;
	}
	
	@Override
	public String toString() {
		return _name;
	}
	
	/**
	 * Matching is case-sensitive through contentEquals, so "Left" or null throws
	 * IllegalArgumentException instead of returning null.
	 */
	public static HorizontalJustification fromString(CharSequence str) {
		if (str != null) {
			for (HorizontalJustification item : HorizontalJustification.values()) {
				if (item.toString().contentEquals(str)) {
					return item;
				}
			}
		}
		throw new IllegalArgumentException("Unknown justification value");
	}
	
	private String _name;
}
