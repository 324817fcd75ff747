package com.aldero.toolkit.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.adobe.mupdf.MuPDFCore;
import com.aldero.toolkit.content.delegates.IContentLifecycle;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.foliomodel.Asset;
import com.aldero.toolkit.foliomodel.AudioOverlay;
import com.aldero.toolkit.foliomodel.PdfAsset;
import com.aldero.toolkit.model.Article;
import com.aldero.toolkit.utils.BitmapUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates the ref-counted bitmaps of the app: raster files decoded into bitmaps from the
 * {@link BitmapPool}, copies of PDF engine bitmaps and scaled previews. Not to be confused with
 * {@link android.graphics.BitmapFactory}, which it uses for decoding.
 */
@Singleton
public class BitmapFactory
{
    /**
     * The longest side a bitmap may have; larger images are decoded with a sample size and PDF
     * pages are not rendered larger.
     */
    public static final int MAX_BITMAP_SIZE = 2048;

    private final BitmapPool _bitmapPool;
    private final BitmapUtils _bitmapUtils;

    @Inject
    public BitmapFactory(BitmapPool bitmapPool, BitmapUtils bitmapUtils)
    {
        _bitmapPool = bitmapPool;
        _bitmapUtils = bitmapUtils;
    }

    /**
     * Decodes an image file, reusing a pooled bitmap of the same size when there is one.
     *
     * @return the bitmap, owned by the caller, or null if the file cannot be decoded
     * @throws OutOfMemoryError if the bitmap cannot be allocated
     */
    public RefCountedBitmap decodeFile(String path)
    {
        android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(path, bounds);
        // A bounds-only decode allocates no pixels, so an unreadable or non-image file is caught
        // here by its missing size before any pooled bitmap is taken.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
        {
            DpsLog.e(DpsLogCategory.BITMAP_POOLING, "Could not decode %s", path);
            return null;
        }

        // For example, a 5000x3000 image gets 4, because 5000/2 = 2500 is still above 2048 but
        // 5000/4 = 1250 is not; this decodes to about 1250x750.
        int sampleSize = calculateSampleSize(bounds.outWidth, bounds.outHeight);
        // Sampled sizes are rounded by the decoder, so a pooled bitmap is only looked for when the
        // image is decoded at full size.
        Bitmap reuse = null;
        if (sampleSize == 1)
        {
            reuse = _bitmapPool.takeFreeBitmap(bounds.outWidth, bounds.outHeight, Bitmap.Config.ARGB_8888);
        }

        Bitmap bitmap = null;
        if (reuse != null)
        {
            try
            {
                bitmap = android.graphics.BitmapFactory.decodeFile(path, _bitmapUtils.createOptionsToRecycle(reuse, sampleSize));
            }
            catch (IllegalArgumentException e)
            {
                // The decoder could not write into the pooled bitmap; decode into a new one below.
                DpsLog.v(DpsLogCategory.BITMAP_POOLING, "Could not reuse bitmap for %s", path);
                bitmap = null;
            }
            // The pooled bitmap goes back to the pool whenever it was not the one decoded into,
            // including on failure, so it is never lost; when decoding did use it, the returned
            // RefCountedBitmap takes it over.
            if (bitmap != reuse)
            {
                _bitmapPool.returnBitmap(reuse);
            }
        }
        // This is reached when no pooled bitmap fitted or decoding into it failed. The result is
        // mutable so it can later serve as a decode target itself.
        if (bitmap == null)
        {
            android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            options.inMutable = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmap = android.graphics.BitmapFactory.decodeFile(path, options);
        }
        if (bitmap == null)
        {
            DpsLog.e(DpsLogCategory.BITMAP_POOLING, "Could not decode %s", path);
            return null;
        }
        return new RefCountedBitmap(bitmap, _bitmapPool);
    }

    /**
     * Copies a bitmap handed out by a PDF engine, which keeps using its own, into a pooled one.
     *
     * @return the copy, owned by the caller
     * @throws OutOfMemoryError if the copy cannot be allocated
     */
    public RefCountedPdfBitmap copyAndCreateRefCountedPdfBitmap(Bitmap bitmap)
    {
        // getConfig can return null, so ARGB_8888 is used as the fallback to keep the pool lookup
        // keyed on a real config.
        Bitmap.Config config = bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap copy = _bitmapPool.obtainBitmap(bitmap.getWidth(), bitmap.getHeight(), config, true);
        // Both bitmaps have the same size, so an unscaled draw at the origin copies the pixels one
        // to one.
        new Canvas(copy).drawBitmap(bitmap, 0, 0, null);
        return new RefCountedPdfBitmap(copy, _bitmapPool);
    }

    /**
     * Scales a bitmap to the given size.
     *
     * @return the source itself if it already has that size, otherwise a new bitmap owned by the
     *         caller; the source keeps its references either way
     */
    public RefCountedBitmap createScaledBitmap(RefCountedBitmap source, int width, int height)
    {
        Bitmap bitmap = source.getBitmap();
        if (bitmap.getWidth() == width && bitmap.getHeight() == height)
        {
            // No new bitmap and no extra reference: callers that release both the result and the
            // source must first check whether they are the same object.
            return source;
        }
        Bitmap.Config config = bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap scaled = _bitmapPool.obtainBitmap(width, height, config, true);
        Canvas canvas = new Canvas(scaled);
        // For example, 400x300 into 200x150 scales by 0.5 on each axis; the axes are scaled
        // separately, so the aspect ratio may change.
        canvas.scale((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        canvas.drawBitmap(bitmap, 0, 0, new android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG));
        return new RefCountedBitmap(scaled, _bitmapPool);
    }

    /**
     * Decodes one frame of an audio overlay outside the pool, since the overlay swaps and recycles
     * its frames itself.
     *
     * @param recycle options of a frame no longer shown, whose bitmap is reused if it can be; may
     *        be null. Its bitmap belongs to this call from now on.
     * @return never null: options whose inBitmap is the decoded frame, null if the frame could
     *         not be decoded
     */
    public android.graphics.BitmapFactory.Options decodeAssetWithoutBitmapPool(Article article, AudioOverlay overlay,
            IContentLifecycle.LifecycleState lifecycleState, Asset asset, android.graphics.BitmapFactory.Options recycle)
    {
        // A bitmap can only be decoded or drawn into while it is mutable and not recycled; any
        // other recycle bitmap is ignored, and is not recycled here.
        Bitmap reuse = (recycle != null && recycle.inBitmap != null && !recycle.inBitmap.isRecycled() && recycle.inBitmap.isMutable())
                ? recycle.inBitmap : null;
        Bitmap decoded = null;
        try
        {
            if (asset instanceof PdfAsset)
            {
                decoded = renderPdfAsset((PdfAsset) asset, reuse);
            }
            else
            {
                decoded = decodeRasterAsset(asset, reuse);
            }
        }
        catch (Exception e)
        {
            DpsLog.e(DpsLogCategory.AUDIO, e, "Could not decode frame %s of overlay %s in %s (%s)",
                    asset.uri, overlay != null ? overlay.id : null, article, lifecycleState);
        }
        // This call owns the reused bitmap. Since it is outside the pool, any reused bitmap the
        // result does not hold is recycled here, including when decoding failed.
        if (reuse != null && decoded != reuse)
        {
            reuse.recycle();
        }

        android.graphics.BitmapFactory.Options result = new android.graphics.BitmapFactory.Options();
        result.inMutable = true;
        result.inBitmap = decoded;
        return result;
    }

    /**
     * Empties the bitmap pool, for when no bitmaps are being shown.
     *
     * @param recycleBitmaps whether the pooled bitmaps are recycled at once rather than left to
     *        the garbage collector
     */
    public void releaseResources(boolean recycleBitmaps)
    {
        _bitmapPool.clear(recycleBitmaps);
    }

    private Bitmap decodeRasterAsset(Asset asset, Bitmap reuse)
    {
        String path = asset.uri.getPath();
        android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
        {
            DpsLog.e(DpsLogCategory.AUDIO, "Could not decode %s", path);
            return null;
        }
        int sampleSize = calculateSampleSize(bounds.outWidth, bounds.outHeight);
        if (reuse != null)
        {
            try
            {
                Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(path, _bitmapUtils.createOptionsToRecycle(reuse, sampleSize));
                // A null decode falls through to a fresh decode rather than failing the frame.
                if (bitmap != null)
                {
                    return bitmap;
                }
            }
            catch (IllegalArgumentException e)
            {
                // The frame has another size than the reused bitmap; decode into a new one.
            }
        }
        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        options.inMutable = true;
        return android.graphics.BitmapFactory.decodeFile(path, options);
    }

    /**
     * Renders the asset's page at the asset's declared size through the PDF engine.
     */
    private Bitmap renderPdfAsset(PdfAsset asset, Bitmap reuse) throws Exception
    {
        int width = asset.size.width;
        int height = asset.size.height;
        // The reused frame is only drawn into when it matches the declared size exactly; otherwise
        // a new bitmap is created, and the caller recycles the old one.
        Bitmap bitmap = (reuse != null && reuse.getWidth() == width && reuse.getHeight() == height)
                ? reuse : Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        MuPDFCore core = new MuPDFCore(null, asset.uri.getPath());
        try
        {
            // pageIndex is taken as 1-based: page 1 draws engine page 0, and 0 or below is clamped
            // to the first page.
            core.drawPage(bitmap, Math.max(asset.pageIndex - 1, 0), width, height, 0, 0, width, height, true);
        }
        finally
        {
            // The engine instance is opened for this one page and released even if drawing throws.
            core.onDestroy();
        }
        return bitmap;
    }

    /**
     * The power of two that brings the longest side down to at most {@link #MAX_BITMAP_SIZE}.
     */
    private static int calculateSampleSize(int width, int height)
    {
        int sampleSize = 1;
        // Integer division truncates, so a longest side of 4097 already needs 4, while 4096 stops
        // at 2.
        while (Math.max(width, height) / sampleSize > MAX_BITMAP_SIZE)
        {
            sampleSize *= 2;
        }
        return sampleSize;
    }
}
