package com.aldero.toolkit.utils;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

/** Factory for storage locations. */
@Singleton
public class StorageLocationFactory {

    @Inject
    public StorageLocationFactory() { }

    /**
     * @param file - directory of the location.
     * @return storageLocation, or null if it couldn't be set up
     */
    StorageLocation createStorageLocation(File file) {
        StorageLocation result = null;
        try {
            // Any IOException from the volume ID or .nomedia setup yields null, so callers must
            // check the result.
            result = new StorageLocation(file);
        } catch (IOException e) {
            // swallow.
        }
        return result;
    }

    /**
     * @param volumeId - the volume ID
     * @param totalBytes - total bytes available
     * @return storageLocation
     */
    StorageLocation createStorageLocation(String volumeId, long totalBytes) {
        // This form throws no checked exception, so it is never null.
        return new StorageLocation(volumeId, totalBytes);
    }
}
