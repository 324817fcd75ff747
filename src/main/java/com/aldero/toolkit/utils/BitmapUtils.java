/*
 * Stateless singleton helpers for bitmap memory: building decode options that reuse an existing
 * bitmap's memory, and estimating a bitmap's size in bytes from its dimensions and pixel config,
 * with ARGB_8888 as the default config.
 */
package com.aldero.toolkit.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BitmapUtils
{
    @Inject
    public BitmapUtils()
    {
    }

    /**
     * Asks BitmapFactory to decode into reuse's memory, subsampled by inSampleSize (2 halves each
     * side); inMutable is set because the platform only reuses mutable bitmaps.
     */
    public BitmapFactory.Options createOptionsToRecycle(Bitmap reuse, int inSampleSize)
    {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inBitmap = reuse;
        opts.inSampleSize = inSampleSize;
        opts.inMutable = true;

        return opts;
    }

    public int getEstimatedBitmapSizeInBytes(int width, int height)
    {
        return getEstimatedBitmapSizeInBytes(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * For example, 100 by 50 pixels in RGB_565 gives 100 * 50 * 2 = 10000 bytes.
     */
    public int getEstimatedBitmapSizeInBytes(int width, int height, Bitmap.Config config)
    {
        // TODO - should this take the ratio of pixel density as well?
        return width * height * getBytesPerPixel(config);
    }

    public int getBytesPerPixel(Bitmap.Config config)
    {
        int bytesPerPixel;

        switch (config)
        {
        // From API 19 the code counts ARGB_4444 as 4 bytes, the same as ARGB_8888; earlier
        // releases get 2.
        case ARGB_4444:
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                bytesPerPixel = 4;
            }
            else
            {
                bytesPerPixel = 2;
            }
            break;
        case ARGB_8888:
            bytesPerPixel = 4;
            break;
        case RGB_565:
            bytesPerPixel = 2;
            break;
        case ALPHA_8:
            bytesPerPixel = 1;
            break;
        // Any other config is rejected rather than given a guessed size.
        default:
            throw new IllegalArgumentException("Unsupported config: " + config);
        }

        return bytesPerPixel;
    }

}
