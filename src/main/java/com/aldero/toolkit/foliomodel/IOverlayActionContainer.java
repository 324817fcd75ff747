package com.aldero.toolkit.foliomodel;

/**
 * An OverlayActionGroup and OnEventOverlayBinding are mutually exclusive
 * types, but some APIs need to handle either type so they return type
 * IOverlayActionContainer which can be "either of".
 */
public interface IOverlayActionContainer {
}
