package com.aldero.toolkit.entitlement;

/**
 * Interim object to pass responses between layers.
 */
public class IntegratorDetails {
	/** Integrator ID */
	public String id = null;

	/** auth token */
	public String authToken = null;
}
