package com.aldero.toolkit.image;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * A rendered PDF page, or the part of it given by the viewport, with the scaling factor it was
 * rendered at and the page's crop box.
 */
public class RefCountedPdfBitmap extends RefCountedBitmap
{
    /**
     * Set when this shares the bitmap of another ref-counted bitmap; one reference on it is held
     * until this one is given up.
     */
    private final RefCountedBitmap _source;
    /**
     * Volatile, so values set on one thread are seen by readers on others.
     */
    private volatile Rect _viewport = null;
    private volatile float _scalingFactor = 1.0f;
    private volatile Rect _cropBox = null;

    public RefCountedPdfBitmap(Bitmap bitmap, BitmapPool bitmapPool)
    {
        super(bitmap, bitmapPool);
        _source = null;
    }

    RefCountedPdfBitmap(RefCountedBitmap source)
    {
        // No pool: this wrapper never gives the bitmap up itself, and onLastRelease passes it back
        // through the source.
        super(source.getBitmap(), null);
        // Retained here because the source's owner may release its own reference right after
        // toPdf().
        source.retain();
        _source = source;
    }

    @Override
    public Rect getViewport()
    {
        return _viewport;
    }

    public void setViewport(Rect viewport)
    {
        _viewport = viewport;
    }

    @Override
    public float getScalingFactor()
    {
        return _scalingFactor;
    }

    public void setScalingFactor(float scalingFactor)
    {
        _scalingFactor = scalingFactor;
    }

    public Rect getCropBox()
    {
        return _cropBox;
    }

    /**
     * A null crop box is allowed; it means the page has none.
     */
    public void setCropBox(Rect cropBox)
    {
        _cropBox = cropBox;
    }

    @Override
    public RefCountedPdfBitmap toPdf()
    {
        // Already a PDF bitmap, so the caller gets this same instance with one more reference to
        // release.
        retain();
        return this;
    }

    @Override
    protected void onLastRelease()
    {
        if (_source != null)
        {
            // This may be the source's last reference, which returns the bitmap to the source's
            // pool.
            _source.release();
        }
        else
        {
            super.onLastRelease();
        }
    }
}
