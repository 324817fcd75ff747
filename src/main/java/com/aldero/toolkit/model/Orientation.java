package com.aldero.toolkit.model;

/**
 * The orientation a folio, a preview or a rendition is laid out for. Stored by name in the
 * database, so the constants must not be renamed.
 */
public enum Orientation {
    /**
     * Constants are matched by name, so their order carries no meaning.
     */
    PORTRAIT,
    LANDSCAPE
}
