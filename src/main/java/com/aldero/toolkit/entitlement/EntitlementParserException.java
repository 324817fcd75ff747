package com.aldero.toolkit.entitlement;

/**
 * In the case of serious entitlement parser error, this exception is thrown.
 */
public class EntitlementParserException extends Exception {

    /**
     * The serialized Id of the class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param throwable
     *            The throwable to wrap.
     */
    public EntitlementParserException(final Throwable throwable) {
        // Throwable(Throwable) sets this exception's message to the cause's toString(), or to null
        // when the cause is null.
        super(throwable);
    }
}
