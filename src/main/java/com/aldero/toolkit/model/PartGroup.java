package com.aldero.toolkit.model;

import com.aldero.toolkit.signal.collection.SignalingMap;

/**
 * A group of folio parts (articles and other folio parts) that is downloaded and updated as a
 * whole, keyed by part id.
 */
public interface PartGroup<T> {
    /**
     * Keys are part ids, which the manifest keeps unique within a folio.
     */
    SignalingMap<String, FolioPart<?>> getPartsMap();

    long getDownloadSize();

    boolean canUpdate();

    Folio getFolio();
}
