/*
 * Fetches a folio's full preview for one orientation from the distribution service and scales it
 * to the descriptor's width and height. When the service returns null, that null is passed back
 * unchanged.
 */
package com.aldero.toolkit.library.preview;

import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.distribution.DistributionService;
import com.aldero.toolkit.image.BitmapFactory;
import com.aldero.toolkit.image.RefCountedBitmap;
import com.aldero.toolkit.model.Folio;
import com.aldero.toolkit.model.Orientation;

/**
 * A class that downloads previews remotely. It also
 * does some work in the bitmap factory for sizing.
 *
 */
class RemotePreviewProvider implements PreviewProvider
{

	private final DistributionService _distributionService;
    private final BitmapFactory _bitmapFactory;

    public RemotePreviewProvider(DistributionService distributionService, BitmapFactory bitmapFactory)
    {
        _distributionService = distributionService;
        _bitmapFactory = bitmapFactory;
    }

	@Override
	public RefCountedBitmap getPreview(PreviewDescriptor descriptor) throws InterruptedException
    {
    	Folio folio = descriptor.folio;
        Orientation orientation = descriptor.orientation;

        int desiredWidth = descriptor.dimensions.width;
        int desiredHeight = descriptor.dimensions.height;

        DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Remote Preview Provider] [%s] Starting download.", android.os.Process.myTid(), descriptor);
        // Only folio and orientation are sent; the descriptor's size affects only the scaling
        // below.
        RefCountedBitmap bitmap = _distributionService.getLibraryPreview(folio, orientation);
        if (bitmap != null)
        {
            // Scale the image
            RefCountedBitmap scaledOne = _bitmapFactory.createScaledBitmap(bitmap, desiredWidth, desiredHeight);
            // If the factory returns a new bitmap, the downloaded one is released and replaced. If
            // it returns the same object, nothing is released and that bitmap is returned as is.
            // For example, a 300x533 descriptor gets the download scaled to 300x533.
            if (scaledOne != bitmap)
            {
                bitmap.release();
                bitmap = scaledOne;
            }
            DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Remote Preview Provider] [%s] Successfully downloaded.", android.os.Process.myTid(), descriptor);
        }
        else
        {
            DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Remote Preview Provider] [%s] Download failed.", android.os.Process.myTid(), descriptor);
        }

        return bitmap;

    }

}
