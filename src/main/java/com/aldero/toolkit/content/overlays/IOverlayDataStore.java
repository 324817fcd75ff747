/*
 * Stores and returns one arbitrary object for each overlay.
 */
package com.aldero.toolkit.content.overlays;

import com.aldero.toolkit.foliomodel.Overlay;

public interface IOverlayDataStore {
    Object retrieveDataForOverlay(Overlay overlay);
    void storeDataForOverlay(Overlay overlay, Object data);
}
