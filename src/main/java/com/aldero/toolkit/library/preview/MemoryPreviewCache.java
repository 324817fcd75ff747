/*
 * Keeps preview bitmaps in memory, grouped by folio id, with each entry keyed by width, height,
 * orientation and that orientation's preview version. Lookup and insert take the version from the
 * folio's portrait or landscape preview version, so after a folio's version changes, its old
 * entries no longer match. The cache retains each bitmap it stores and releases it only when
 * trimCache drops that folio. All public methods synchronize on the instance, so the map and its
 * lists are guarded by one lock.
 */
package com.aldero.toolkit.library.preview;

import com.aldero.toolkit.image.RefCountedBitmap;
import com.aldero.toolkit.model.Folio;
import com.aldero.toolkit.model.Orientation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A cache that stores the previews in memory. The which folios are included in the
 * cache can be changed with the trim command. Memory management is dependent on the
 * ref counter and trims.
 * 
 */
class MemoryPreviewCache implements PreviewCache
{

    /**
     * One list per folio id. cachePreview creates the list on first use, and only
     * uncachePreviewsByFolioId removes it, taking the whole list at once.
     */
    private final HashMap<String, List<CacheEntry>> _folioIdToCacheEntries = new HashMap<String, List<CacheEntry>>();

    @Override
    public synchronized RefCountedBitmap getPreview(PreviewDescriptor descriptor)
    {
        Folio folio = descriptor.folio;
        Orientation orientation = descriptor.orientation;
        int width = descriptor.dimensions.width;
        int height = descriptor.dimensions.height;
        // PORTRAIT uses the portrait preview version and any other orientation uses the landscape
        // one; cachePreview derives the version the same way, so keys stay consistent.
        int version = (descriptor.orientation == Orientation.PORTRAIT)
            ? descriptor.folio.getPortraitPreviewVersion()
                : descriptor.folio.getLandscapePreviewVersion();

        List<CacheEntry> CacheEntries = _folioIdToCacheEntries.get(folio.getId());

        if (CacheEntries != null)
        {
            for (CacheEntry CacheEntry : CacheEntries)
            {
                // All four fields must be equal. For example, an entry for 300x533 portrait at
                // version 2 does not match a request made once the folio's portrait version is 3.
                if ((CacheEntry.width == width) && (CacheEntry.height == height) &&
                    (CacheEntry.orientation == orientation) && (CacheEntry.version == version))
                {
                    // The stored bitmap is returned without a retain here.
                    return CacheEntry.bitmapRefCounter;
                }
            }
        }
        // Reached when the folio has no list or no entry in its list matches.
        return null;
    }

    /**
     * Returns true in every case. A duplicate adds no entry and is not retained, so the caller's
     * reference count is unchanged.
     */
    @Override
    public synchronized boolean cachePreview(RefCountedBitmap bitmapRefCounter,
            PreviewDescriptor descriptor)
    {
        Folio folio = descriptor.folio;
        Orientation orientation = descriptor.orientation;
        int width = descriptor.dimensions.width;
        int height = descriptor.dimensions.height;
        int version = (descriptor.orientation == Orientation.PORTRAIT)
            ? descriptor.folio.getPortraitPreviewVersion()
                : descriptor.folio.getLandscapePreviewVersion();

        String folioId = folio.getId();
        List<CacheEntry> cacheEntries = _folioIdToCacheEntries.get(folioId);
        boolean bitmapAlreadyCached = false;
        if (cacheEntries != null)
        {
            for (CacheEntry cacheEntry : cacheEntries)
            {
                bitmapAlreadyCached = ((height == cacheEntry.height) &&
                    (width == cacheEntry.width) && (orientation == cacheEntry.orientation) && (version == cacheEntry.version));
                if (bitmapAlreadyCached) break;
            }
        }
        else
        {
            // The list is registered in the map before the add below, so the new entry is
            // reachable through the map.
            cacheEntries = new ArrayList<CacheEntry>(2);
            _folioIdToCacheEntries.put(folioId, cacheEntries);
        }

        if (!bitmapAlreadyCached)
        {
            // The cache takes its own reference; the matching release is in
            // uncachePreviewsByFolioId when the folio is trimmed.
            bitmapRefCounter.retain();
            CacheEntry cacheEntry = new CacheEntry(bitmapRefCounter, orientation, width, height, version);
            cacheEntries.add(cacheEntry);
        }

        return true;
    }

    @Override
    public synchronized boolean isCached(PreviewDescriptor descriptor)
    {
        // Uses the same matching rules as getPreview; the nested call reacquires the monitor this
        // thread already holds.
        return (getPreview(descriptor) != null);
    }

    @Override
    public synchronized void trimCache(Collection<Folio> foliosToKeep)
    {
        Set<String> folioIdsToKeep = new HashSet<String>(foliosToKeep.size());
        for (Folio folio : foliosToKeep)
        {
            folioIdsToKeep.add(folio.getId());
        }
        // Ids are gathered first and removed afterwards, because removing from the map while
        // iterating its key set would throw ConcurrentModificationException.
        List<String> cachedFoliosToDelete = new ArrayList<String>();
        for (String cachedFolioId : _folioIdToCacheEntries.keySet())
        {
            if (!folioIdsToKeep.contains(cachedFolioId))
            {
                cachedFoliosToDelete.add(cachedFolioId);
            }
        }

        for (String folioId : cachedFoliosToDelete)
        {
            uncachePreviewsByFolioId(folioId);
        }
    }

    /**
     * Removes the folio's whole list and releases each bitmap once, balancing the retain from
     * cachePreview.
     */
    private synchronized void uncachePreviewsByFolioId(String folioId)
    {
        List<CacheEntry> cacheEntries = _folioIdToCacheEntries.remove(folioId);
        if (cacheEntries != null)
        {
            for (CacheEntry cacheEntry : cacheEntries)
            {
                cacheEntry.bitmapRefCounter.release();
            }
        }
    }

    /**
     * Immutable key fields plus the retained bitmap for one cached preview.
     */
    private static class CacheEntry
    {
        public final int width;
        public final int height;
        public final Orientation orientation;
        public final int version;
        public final RefCountedBitmap bitmapRefCounter;

        CacheEntry(RefCountedBitmap bitmapRefCounter, Orientation orientation, int width, int height, int version)
        {
            this.bitmapRefCounter = bitmapRefCounter;
            this.orientation = orientation;
            this.width = width;
            this.height = height;
            this.version = version;
        }
    }
}
