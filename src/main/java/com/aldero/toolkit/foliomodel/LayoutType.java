/*
 * Layout direction values with lowercase text names.
 */
package com.aldero.toolkit.foliomodel;

public enum LayoutType {
	VERTICAL("vertical"), HORIZONTAL("horizontal");
	
	LayoutType(String name) {
		_name = name;
	}
	
	@Override
	public String toString() {
		return _name;
	}
	
	/**
	 * Unlike the justification lookup, this one ignores case, so "Vertical" matches. Null or
	 * unknown text throws.
	 */
	public static LayoutType fromString(String str) {
		if (str != null) {
			for (LayoutType oe : LayoutType.values()) {
				if (str.equalsIgnoreCase(oe.toString())) {
					return oe;
				}
			}
		}
		throw new IllegalArgumentException("Unknown layout");
	}
	
	private String _name;
}
