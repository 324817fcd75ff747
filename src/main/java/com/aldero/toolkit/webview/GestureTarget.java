package com.aldero.toolkit.webview;

/**
 * This describes which element consumed a gesture.
 */
public enum GestureTarget {
    WEBVIEW,    // The web view
    CENTRAL,
    /**
     * Fallback when the consuming element cannot be named.
     */
    UNKNOWN     // Who knows?
}
