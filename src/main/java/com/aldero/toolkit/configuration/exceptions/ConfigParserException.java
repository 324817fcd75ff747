/*
 * Checked exception that only wraps the throwable passed in as its cause.
 */
package com.aldero.toolkit.configuration.exceptions;

public class ConfigParserException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConfigParserException(Throwable t) {
        super(t);
    }

}
