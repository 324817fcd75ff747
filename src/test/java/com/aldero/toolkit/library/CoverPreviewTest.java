/*
 * Opens LibraryActivity against the stub publishing server and waits for the free folio's
 * CoverView to show a bitmap preview. It checks the preview's scaling and colour, and counts how
 * many times the server answered the portrait preview request. After the PNG is written to the
 * app's preview cache folder and the app restarts, the cover must show again with no new request.
 * This proves the second run read it from disk.
 */
package com.aldero.toolkit.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.aldero.toolkit.LibraryActivity;
import com.aldero.toolkit.R;
import com.aldero.toolkit.ServerTestCase;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The native library shows each folio's cover from the publishing server's preview, and from the
 * disk cache on the next run of the app.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w768dp-h1024dp")
public class CoverPreviewTest extends ServerTestCase {

    /**
     * One entry in the server's log of answered requests. It counts only successful GETs of the
     * free folio's portrait preview.
     */
    private static final String PREVIEW_REQUEST = "GET /edge/issues/free-issue/preview/portrait 200";

    @Test
    public void coverComesFromTheServerThenFromTheDiskCacheOnTheNextRun() throws Exception {
        CoverView cover = shownCover();
        Bitmap preview = ((BitmapDrawable) ((ImageView) cover.findViewById(R.id.cover_image)).getDrawable()).getBitmap();
        // scaled to the cover's width, keeping the folio's 768x1024 portrait proportions
        assertEquals(cover.getWidth(), preview.getWidth());
        // The height follows 1024/768 of the cover width with integer division. For example, a
        // width of 600 gives 800.
        assertEquals(cover.getWidth() * 1024 / 768, preview.getHeight());
        int pixel = preview.getPixel(preview.getWidth() / 2, preview.getHeight() / 2);
        // Samples the centre pixel, with its hex value as the failure message.
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 150 && Color.blue(pixel) < 100);
        // The first run fetched the preview from the server exactly once.
        assertEquals(1, previewRequests());

        File cacheDir = app().getDir("FolioPreviewProviderCache", 0);
        // The cache file is written apart from the display, so the test waits until exactly one
        // PNG is there.
        waitFor(() -> cacheDir.list((dir, name) -> name.endsWith(".png")).length == 1, 5000);

        restartApplication();
        shownCover();
        // The count is still one, so the restarted app showed the cover without asking the server
        // again.
        assertEquals(1, previewRequests());
    }

    private long previewRequests() {
        // Counts entries equal to the exact request line, so other requests to the server are not
        // counted.
        return server.getAnsweredRequests().stream().filter(PREVIEW_REQUEST::equals).count();
    }

    /** Opens the library and waits until the free folio's cover shows its preview. */
    private CoverView shownCover() throws Exception {
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        // A one-element array lets the lambda hand the found cover back out of waitFor.
        CoverView[] cover = new CoverView[1];
        // Each poll searches the whole window again, since covers may be built or replaced between
        // polls.
        waitFor(() -> (cover[0] = coverWithPreview(activity.getWindow().getDecorView())) != null, 15000);
        return cover[0];
    }

    private static CoverView coverWithPreview(View view) {
        if (view instanceof CoverView) {
            CoverView cover = (CoverView) view;
            // A cover counts as shown only once its image is a BitmapDrawable. Before that the
            // search moves on to other views.
            boolean shown = ((ImageView) cover.findViewById(R.id.cover_image)).getDrawable() instanceof BitmapDrawable;
            return shown ? cover : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CoverView found = coverWithPreview(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        // Null means no cover in this subtree has its preview yet.
        return null;
    }
}
