/*
 * Unchecked exception that only carries a message, so callers need not declare or catch it.
 */
package com.aldero.toolkit.utils.concurrent;

public class CalledFromWrongThreadException extends RuntimeException {

    private static final long serialVersionUID = -2198043386254966905L;

    public CalledFromWrongThreadException(String message) {
        super(message);
    }

}
