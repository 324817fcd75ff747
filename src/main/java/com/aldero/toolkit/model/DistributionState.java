/*
 * Three distribution states, each holding the lowercase name that toString returns and fromString
 * matches against.
 */
package com.aldero.toolkit.model;

public enum DistributionState {
	DISABLED("disabled"),
	TEST("test"),
	PRODUCTION("production");

	private String _name;
	
	private DistributionState(final String name) {
		_name = name;
	}
	
	@Override
	public String toString() {
		return _name;
	}
	
	/**
	 * Matching ignores case, so "Test" returns TEST; null or any unmatched text throws
	 * IllegalArgumentException.
	 */
	public static DistributionState fromString(final String value) {
		if (value == null) {
			throw new IllegalArgumentException("Unknown state");
		}
		
		for (DistributionState state : DistributionState.values()) {
			if (value.equalsIgnoreCase(state.toString())) {
				return state;
			}
		}
		
		throw new IllegalArgumentException("Unknown state");
	}
}
