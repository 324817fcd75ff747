package com.aldero.toolkit.persistence;

/**
 * Marker for classes that are persisted through the PersistenceManager.
 */
public interface Persistable
{
}
