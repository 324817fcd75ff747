package com.aldero.toolkit.entitlement;

/**
 * Container for ticket details in transport through layers.
 */
public class TicketResponse {
	/**
	 * Ticket used to retrieve entitlement data.
	 */
	public String ticket = null;

	/**
	 * User logged in state.
	 */
	public boolean isLoggedIn = false;
}
