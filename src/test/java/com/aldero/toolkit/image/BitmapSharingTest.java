package com.aldero.toolkit.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.adobe.reader.ARApp;
import com.aldero.toolkit.AppTestCase;
import com.aldero.toolkit.foliomodel.Dimension;
import com.aldero.toolkit.pdf.MuPdfLibrary;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * A page bitmap shared between its renderer and the PDF view of it (toPdf) goes back to the one
 * pool of the app only once its last owner lets it go; never twice.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapSharingTest extends AppTestCase {

    private static Object staticField(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    @Test
    public void sharedBitmapReturnsToThePoolOnlyAfterItsLastOwnerReleasesIt() throws Exception {
        // both PDF engines draw into the app's one pool
        BitmapPool pool = (BitmapPool) staticField(MuPdfLibrary.class, "_bitmapPool");
        // The MuPDF and Adobe Reader sides hold the very same pool object.
        assertSame(pool, staticField(ARApp.class, "_bitmapPool"));
        Dimension size = new Dimension(40, 30);

        // as PdfAssetRenderer does with a MuPDF page: the PDF view is kept, the page let go
        RefCountedBitmap page = pool.getBitmap(size, Bitmap.Config.ARGB_8888, false);
        page.getBitmap().eraseColor(Color.RED);
        RefCountedPdfBitmap pdf = page.toPdf();
        // The PDF view still holds the page, so the pool must hand out another bitmap, and the red
        // pixels stay.
        page.release();
        RefCountedBitmap other = pool.getBitmap(size, Bitmap.Config.ARGB_8888, true);
        assertNotSame(page.getBitmap(), other.getBitmap());
        assertEquals(Color.RED, pdf.getBitmap().getPixel(0, 0));

        // The last owner lets go, so the next request of the same size and config gets the same
        // bitmap back, erased to transparent.
        pdf.release();
        RefCountedBitmap reused = pool.getBitmap(size, Bitmap.Config.ARGB_8888, true);
        assertSame(page.getBitmap(), reused.getBitmap());
        assertEquals(Color.TRANSPARENT, reused.getBitmap().getPixel(0, 0));

        // The count has reached zero: another release, or a retain, throws IllegalStateException.
        try {
            pdf.release();
            fail("released twice");
        } catch (IllegalStateException expected) {
        }
        try {
            page.retain();
            fail("retained after its last release");
        } catch (IllegalStateException expected) {
        }
    }
}
