package com.aldero.toolkit.foliomodel;

public enum SupportedOrientations {
	NONE("never"), BOTH("always"), LANDSCAPE_ONLY("landscape"), PORTRAIT_ONLY("portrait");
	
	SupportedOrientations(String name) {
		_name = name;
	}
	
	@Override
	public String toString() {
		return _name;
	}
	
	public static SupportedOrientations fromString(String str) {
		if (str != null) {
			for (SupportedOrientations oe : SupportedOrientations.values()) {
				// Matches the stored names like "always", not the constant names like "BOTH".
				if (str.equalsIgnoreCase(oe.toString())) {
					return oe;
				}
			}
		}
		throw new IllegalArgumentException("Unknown orientation");
	}
	
	/**
	 * Returns the lowest common supported orientation setting for two orientation settings
	 * @param a The first orientation setting
	 * @param b The second orientation setting
	 * @return Lowest common supported orientation setting; for a specific orientation versus 'both' the result is the specific orientation; for two different orientations 'NONE' is returned
	 */
	public static SupportedOrientations lowestCommonSupportedOrientation(SupportedOrientations a, SupportedOrientations b) {
		// Null is treated like NONE, so either null input gives NONE.
		if (a == null || a == SupportedOrientations.NONE ||
				b == null || b == SupportedOrientations.NONE) {
			return SupportedOrientations.NONE;
		} else if (a == SupportedOrientations.BOTH) {
			return b;
		} else if (b == SupportedOrientations.BOTH || a == b) {
			return a;
		} else {
			return SupportedOrientations.NONE; //two different non-none choices
		}
	}
	
	private String _name;
}
