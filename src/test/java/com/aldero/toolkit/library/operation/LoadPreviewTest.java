/*
 * Checks that LoadPreview fetches a folio's preview once, decoded at the requested width, and
 * serves a second request from the image loader's disc cache. A real LibraryActivity provides the
 * model and factory by reflection; once the paid folio appears, two loads run and the server's
 * preview requests are counted. Native graphics mode makes BitmapFactory decode real pixels, so
 * sizes and colours can be checked.
 */
package com.aldero.toolkit.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.aldero.toolkit.LibraryActivity;
import com.aldero.toolkit.ServerTestCase;
import com.aldero.toolkit.library.model.LibraryModel;
import com.aldero.toolkit.model.Folio;
import com.aldero.toolkit.model.Orientation;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The HTML library's preview images: LoadPreview brings a folio's preview into the image
 * loader's disc cache and hands back the file.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoadPreviewTest extends ServerTestCase {

    /**
     * The exact log entry the stub server writes when it serves the paid folio's portrait preview;
     * the test counts how often it appears.
     */
    private static final String PREVIEW_REQUEST = "GET /edge/issues/paid-issue/preview/portrait 200";

    /** The image loader is process-wide: each test starts with the one its own app sets up. */
    @Before
    public void forgetImageLoader() {
        // Destroying an initialised loader lets the activity built in the test initialise it again
        // with its own setup, instead of reusing the previous test's.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
    }

    @Test
    public void previewIsLoadedIntoTheImageLoaderCacheOnceAndThenServedFromIt() throws Exception {
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        LibraryModel model = (LibraryModel) field(activity, "_libraryModel");
        OperationFactory factory = (OperationFactory) field(model, "_operationFactory");
        waitFor(() -> model.getFolios().containsKey("paid-issue") && model.getCurrentStateChangingOperation() == null, 20000);
        Folio folio = model.getFolios().get("paid-issue");

        for (int run = 0; run < 2; run++) {
            // Each run gets its own operation id and the same 48 by 64 request, so only the cache
            // can explain why the second run needs no download.
            LoadPreview load = factory.createLoadPreview("preview" + run, folio, Orientation.PORTRAIT, 48, 64);
            load.start(load._executor);
            waitFor(load::isDone, 10000);
            assertEquals(String.valueOf(load.getThrowable()), OperationState.COMPLETED, load.getState());
            Bitmap image = BitmapFactory.decodeFile(load.getPreviewImagePath());
            assertEquals(48, image.getWidth());
            // Samples the centre pixel (24, 32) of the 48 by 64 image: strong blue with little
            // red; the hex value is the failure message.
            int pixel = image.getPixel(24, 32);
            assertTrue(Integer.toHexString(pixel), Color.blue(pixel) > 150 && Color.red(pixel) < 100);
        }
        // Two loads, yet only one preview request reached the server.
        assertEquals(1, server.getAnsweredRequests().stream().filter(PREVIEW_REQUEST::equals).count());
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
