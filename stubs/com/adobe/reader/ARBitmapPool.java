/*
 * Stand-in for the PDF engine's bitmap pool, which does not ship with this build. The engine's page
 * bitmaps come from the app's BitmapPool; giving the engine's resources up empties that pool.
 */
package com.adobe.reader;

import android.graphics.Bitmap;

import com.aldero.toolkit.foliomodel.Dimension;
import com.aldero.toolkit.image.BitmapPool;
import com.aldero.toolkit.image.RefCountedBitmap;

public class ARBitmapPool
{
    private final BitmapPool _bitmapPool;

    public ARBitmapPool(BitmapPool bitmapPool)
    {
        _bitmapPool = bitmapPool;
    }

    /**
     * A page bitmap of the given size, owned by the caller, or null for an empty size.
     */
    public RefCountedBitmap getBitmap(int width, int height)
    {
        if (_bitmapPool == null)
        {
            return (width > 0 && height > 0)
                    ? new RefCountedBitmap(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888), null) : null;
        }
        return _bitmapPool.getBitmap(new Dimension(width, height), Bitmap.Config.ARGB_8888, true);
    }

    /**
     * Called when a document is opened. The stand-in keeps nothing per document.
     */
    public void onNewPDFDocument()
    {
    }

    /**
     * Gives up the pooled bitmaps; the engine is closing.
     */
    public void clear()
    {
        if (_bitmapPool != null)
        {
            _bitmapPool.clear(true);
        }
    }

    /**
     * Gives up the pooled bitmaps to free memory.
     */
    public void releaseResource()
    {
        if (_bitmapPool != null)
        {
            _bitmapPool.clear(false);
        }
    }
}
