/*
 * Enumerates four marketplaces, with NONE for when no marketplace applies.
 */
package com.aldero.toolkit.library.model;

public enum Marketplace
{
    AMAZON,
    GOOGLE,
    SAMSUNG,
    NONE
}
