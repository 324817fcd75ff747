package com.aldero.toolkit.library.preview;

import com.aldero.toolkit.image.RefCountedBitmap;

/**
 * An interface for providing previews based on a folio, orientation, and width.
 * 
 */
interface PreviewProvider
{
    /**
     * Returns a ref counted bitmap for the folio, orientation, and width in the given descriptor.
     * 
     * @param descriptor
     * @return a bitmap for the given criteria or null if not found locally or remotely
     */
    public RefCountedBitmap getPreview(PreviewDescriptor descriptor) throws InterruptedException;
}
