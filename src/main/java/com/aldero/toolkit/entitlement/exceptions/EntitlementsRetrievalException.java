/*
 * Marks failures while retrieving entitlements. Its three constructors pass everything unchanged
 * to EntitlementException, so the user-facing text comes from the parent mapping, which yields a
 * string only for invalid credentials.
 */
package com.aldero.toolkit.entitlement.exceptions;

import com.aldero.toolkit.ViewerExceptionCode;

public class EntitlementsRetrievalException extends EntitlementException {

	private static final long serialVersionUID = 1L;

	public EntitlementsRetrievalException(ViewerExceptionCode errorCode, String message, Throwable cause) {
		super(errorCode, message, cause);
	}

	public EntitlementsRetrievalException(ViewerExceptionCode errorCode, String message) {
		super(errorCode, message);
	}

	public EntitlementsRetrievalException(ViewerExceptionCode errorCode, String message, boolean cancelable) {
		super(errorCode, message, cancelable);
	}
	
}
