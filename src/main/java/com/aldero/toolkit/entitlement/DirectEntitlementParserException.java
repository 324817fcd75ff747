/*
 * Checked wrapper for I/O, XML or number failures while parsing sign-in responses.
 */
package com.aldero.toolkit.entitlement;

public class DirectEntitlementParserException extends Exception {
    private static final long serialVersionUID = 1L;

    public DirectEntitlementParserException(final Throwable cause) {
        super(cause);
    }
}
