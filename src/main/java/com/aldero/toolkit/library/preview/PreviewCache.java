package com.aldero.toolkit.library.preview;

import com.aldero.toolkit.image.RefCountedBitmap;
import com.aldero.toolkit.model.Folio;

import java.util.Collection;

/**
 * A preview provider that can also cache itself.
 * 
 */
public interface PreviewCache extends PreviewProvider
{
    /**
     * Cache the given preview.
     *
     * @param bitmap
     * @param descriptor
     * @return true if successfully cached, false otherwise
     */
    public boolean cachePreview(RefCountedBitmap bitmap, PreviewDescriptor descriptor);

    /**
     * Check if the given preview is cached.
     *
     * @param descriptor
     * @return true if the image is in the cache, false otherwise
     */
    boolean isCached(PreviewDescriptor descriptor);

    /**
     * Delete any previews cached for any folio not included in the given list.
     *
     * @param foliosToKeep
     * @throws InterruptedException
     */
    void trimCache(Collection<Folio> foliosToKeep) throws InterruptedException;
}
