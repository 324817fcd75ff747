package com.aldero.toolkit.image;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.foliomodel.Dimension;

import java.util.Iterator;
import java.util.LinkedList;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Keeps bitmaps whose last reference was released so later requests of the same size and config
 * can reuse them instead of allocating. The bitmaps kept are limited to a share of the heap; the
 * oldest ones are dropped first.
 */
@Singleton
public class BitmapPool
{
    /**
     * The share of the maximum heap the free bitmaps may take.
     */
    private static final int HEAP_FRACTION = 8;

    /**
     * Free bitmaps, the most recently returned last.
     */
    private final LinkedList<Bitmap> _freeBitmaps = new LinkedList<Bitmap>();
    /**
     * Upper bound for _freeBytes, fixed when the pool is built.
     */
    private final long _maxFreeBytes;
    /**
     * Always the sum of sizeOf() over _freeBitmaps; every add and remove adjusts it under the
     * pool's lock.
     */
    private long _freeBytes = 0;

    @Inject
    public BitmapPool()
    {
        // One eighth of the heap limit, for example 32 MB of a 256 MB heap.
        _maxFreeBytes = Runtime.getRuntime().maxMemory() / HEAP_FRACTION;
    }

    /**
     * Returns a mutable bitmap of exactly the given size, reused from the pool when one is free.
     * The caller owns the one reference of the result; releasing it gives the bitmap back.
     *
     * @param size the width and height wanted
     * @param config the pixel config wanted
     * @param eraseContents whether a reused bitmap is cleared to transparent first; new ones
     *        always start transparent
     * @return the bitmap, or null for an empty size
     * @throws OutOfMemoryError if a new bitmap cannot be allocated
     */
    public RefCountedBitmap getBitmap(Dimension size, Bitmap.Config config, boolean eraseContents)
    {
        // A zero or negative side would make Bitmap.createBitmap throw, so such requests get null
        // instead.
        if (size == null || size.width <= 0 || size.height <= 0)
        {
            DpsLog.w(DpsLogCategory.BITMAP_POOLING, "Bitmap of invalid size requested: %s", size);
            return null;
        }
        // The new wrapper's count starts at 1, and that reference belongs to the caller.
        return new RefCountedBitmap(obtainBitmap(size.width, size.height, config, eraseContents), this);
    }

    /**
     * Takes a free bitmap of the given size and config, or allocates one.
     */
    Bitmap obtainBitmap(int width, int height, Bitmap.Config config, boolean eraseContents)
    {
        // Only the lookup holds the pool's lock; erasing or allocating happens outside it.
        Bitmap bitmap = takeFreeBitmap(width, height, config);
        if (bitmap != null)
        {
            if (eraseContents)
            {
                bitmap.eraseColor(Color.TRANSPARENT);
            }
            return bitmap;
        }
        DpsLog.v(DpsLogCategory.BITMAP_POOLING, "Allocating bitmap %dx%d %s", width, height, config);
        return Bitmap.createBitmap(width, height, config);
    }

    /**
     * Takes a free bitmap out of the pool, or returns null if none fits. A bitmap fits if it has
     * the same size and config.
     */
    synchronized Bitmap takeFreeBitmap(int width, int height, Bitmap.Config config)
    {
        // Newest first, so the newest match is reused and the oldest bitmaps stay at the front to
        // be evicted.
        Iterator<Bitmap> iterator = _freeBitmaps.descendingIterator();
        while (iterator.hasNext())
        {
            Bitmap bitmap = iterator.next();
            if (bitmap.getWidth() == width && bitmap.getHeight() == height && bitmap.getConfig() == config)
            {
                iterator.remove();
                _freeBytes -= sizeOf(bitmap);
                DpsLog.v(DpsLogCategory.BITMAP_POOLING, "Reusing bitmap %dx%d %s, %d bitmaps left", width, height,
                        config, _freeBitmaps.size());
                return bitmap;
            }
        }
        return null;
    }

    /**
     * Gives a bitmap nobody references any more back to the pool. Immutable or recycled bitmaps
     * cannot be reused and are dropped.
     */
    synchronized void returnBitmap(Bitmap bitmap)
    {
        if (bitmap == null || bitmap.isRecycled())
        {
            return;
        }
        // Only mutable bitmaps with a config are kept. The rest are recycled now rather than left
        // to the garbage collector.
        if (!bitmap.isMutable() || bitmap.getConfig() == null)
        {
            bitmap.recycle();
            return;
        }
        long size = sizeOf(bitmap);
        // A bitmap larger than the whole budget would evict everything and still not fit.
        if (size > _maxFreeBytes)
        {
            bitmap.recycle();
            return;
        }
        _freeBitmaps.addLast(bitmap);
        _freeBytes += size;
        // Drop the oldest bitmaps until the pool fits its budget again.
        while (_freeBytes > _maxFreeBytes && !_freeBitmaps.isEmpty())
        {
            // The new bitmap alone fits the budget, so the loop stops before it reaches that
            // bitmap.
            Bitmap oldest = _freeBitmaps.removeFirst();
            _freeBytes -= sizeOf(oldest);
            oldest.recycle();
        }
        DpsLog.v(DpsLogCategory.BITMAP_POOLING, "Bitmap %dx%d returned, pool holds %d bitmaps, %d bytes",
                bitmap.getWidth(), bitmap.getHeight(), _freeBitmaps.size(), _freeBytes);
    }

    /**
     * Empties the pool.
     *
     * @param recycleBitmaps whether the bitmaps are recycled at once; otherwise they are only
     *        dropped and left to the garbage collector
     */
    public synchronized void clear(boolean recycleBitmaps)
    {
        DpsLog.d(DpsLogCategory.BITMAP_POOLING, "Clearing pool of %d bitmaps, %d bytes", _freeBitmaps.size(), _freeBytes);
        if (recycleBitmaps)
        {
            for (Bitmap bitmap : _freeBitmaps)
            {
                bitmap.recycle();
            }
        }
        _freeBitmaps.clear();
        _freeBytes = 0;
    }

    private static long sizeOf(Bitmap bitmap)
    {
        // This is the full allocation, which can exceed width × height × bytes per pixel; a
        // 100×100 ARGB_8888 bitmap takes at least 40000 bytes.
        return bitmap.getAllocationByteCount();
    }
}
