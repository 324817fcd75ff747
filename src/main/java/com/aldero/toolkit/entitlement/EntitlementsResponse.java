package com.aldero.toolkit.entitlement;

import java.util.List;

/**
 * Container used to transport response data from one or more server calls.
 */
public class EntitlementsResponse {
	/** Initial ticket validation response */
	public TicketResponse ticketResponse = null;

	/** Entitlement data */
	public List<Entitlement> entitlements = null;

	/** List of Integrator objects */
	public List<IntegratorDetails> integrators = null;

}
