package com.aldero.toolkit.image;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A bitmap shared by several owners. The count starts at 1, owned by whoever created it; each
 * retain() adds an owner and each release() drops one. When the last owner releases it, the
 * bitmap goes back to its {@link BitmapPool}, or is recycled if it has none.
 * <p>
 * Instances are compared by identity.
 */
public class RefCountedBitmap
{
    private final Bitmap _bitmap;
    private final BitmapPool _bitmapPool;
    /**
     * Starts at 1 for the creator. Once the count reaches 0 it never goes up again.
     */
    private final AtomicInteger _refCount = new AtomicInteger(1);

    /**
     * @param bitmap the bitmap to share
     * @param bitmapPool the pool the bitmap returns to once released, or null to recycle it
     */
    public RefCountedBitmap(Bitmap bitmap, BitmapPool bitmapPool)
    {
        if (bitmap == null)
        {
            throw new IllegalArgumentException("bitmap was null");
        }
        _bitmap = bitmap;
        _bitmapPool = bitmapPool;
    }

    public Bitmap getBitmap()
    {
        return _bitmap;
    }

    /**
     * Adds one reference. Retaining a bitmap whose last reference is gone throws.
     */
    public void retain()
    {
        int count;
        // The check and the increment happen in one compare-and-set. A retain racing with the last
        // release therefore cannot bring the count back from 0 once the bitmap may already be in
        // the pool.
        do
        {
            count = _refCount.get();
            if (count <= 0)
            {
                throw new IllegalStateException("Cannot retain a released bitmap.");
            }
        } while (!_refCount.compareAndSet(count, count + 1));
    }

    /**
     * Drops one reference; the last one gives the bitmap up. Releasing more often than retained
     * throws instead of going negative.
     */
    public void release()
    {
        // Only the caller that takes the count to 0 sees 0, so onLastRelease runs once.
        int count = _refCount.decrementAndGet();
        if (count == 0)
        {
            onLastRelease();
        }
        else if (count < 0)
        {
            // Undoes the extra decrement so the count rests at 0 again.
            _refCount.incrementAndGet();
            throw new IllegalStateException("Invalid refCount in RefCountedBitmap.release().");
        }
    }

    /**
     * The part of the content this bitmap covers; null means the bitmap covers all of it.
     */
    public Rect getViewport()
    {
        return null;
    }

    /**
     * The scaling factor the bitmap was rendered at.
     */
    public float getScalingFactor()
    {
        return 1.0f;
    }

    /**
     * Returns a PDF bitmap sharing this bitmap. It holds its own reference, so this one can be
     * released right afterwards.
     */
    public RefCountedPdfBitmap toPdf()
    {
        return new RefCountedPdfBitmap(this);
    }

    /**
     * Runs once, when the last reference is released.
     */
    protected void onLastRelease()
    {
        // After this the pool may hand the bitmap to another owner, so getBitmap() must not be
        // used after the last release.
        if (_bitmapPool != null)
        {
            _bitmapPool.returnBitmap(_bitmap);
        }
        else
        {
            DpsLog.v(DpsLogCategory.BITMAP_POOLING, "Recycling unpooled bitmap %dx%d", _bitmap.getWidth(), _bitmap.getHeight());
            _bitmap.recycle();
        }
    }
}
