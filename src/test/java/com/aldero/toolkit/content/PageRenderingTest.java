/*
 * Builds a one-page folio folder in a temp directory, opens it in FolioActivity under Robolectric
 * with native graphics, and checks the bitmap that ends up on the page's foreground AssetView.
 * writeFolio lays down the descriptors, writePng or pdf the page files, open or a controller
 * starts the activity, and renderedPage walks the window's view tree with assetViews until a
 * foreground view in view holds a bitmap. Raster pages are checked for size and pixels, and PDF
 * pages under both settings of the static PdfUtils.enableMuPDF flag, which a test may change and
 * the @After method puts back. Bitmap reuse is only checked after the first activity has been
 * destroyed, so that order of calls matters.
 */
package com.aldero.toolkit.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.aldero.toolkit.AppTestCase;
import com.aldero.toolkit.content.delegates.IContentLifecycle;
import com.aldero.toolkit.foliomodel.PdfAsset;
import com.aldero.toolkit.foliomodel.RasterAsset;
import com.aldero.toolkit.folioview.FolioActivity;
import com.aldero.toolkit.folioview.controller.NavigationController;
import com.aldero.toolkit.image.RefCountedBitmap;
import com.aldero.toolkit.image.RefCountedPdfBitmap;
import com.aldero.toolkit.utils.PdfUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The pages of a folio's article render into the AssetViews of the reading screen, through
 * ContentFactory, RendererFactory and the renderers, as the reading screen builds them.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w768dp-h1024dp")
public class PageRenderingTest extends AppTestCase {

    @After
    public void useDefaultPdfEngine() {
        // enableMuPDF is a static flag, so a test that sets it false would otherwise leave every
        // later test in the run on the other engine.
        PdfUtils.enableMuPDF = true;
    }

    @Test
    public void rasterPageRendersAtTheImageSize() throws Exception {
        // The declared page is 768x1024 but the PNG is 300x400; the assertions show the bitmap
        // takes the image's pixel size, not the declared one.
        File folio = writeFolio("<content source='page.png' type='raster' width='768' height='1024'/>");
        writePng(new File(folio, "art/page.png"), 300, 400, Color.RED);

        // open only drives the activity through setup; the render itself is awaited inside
        // renderedPage.
        RefCountedBitmap page = renderedPage(open(folio), RasterAsset.class);
        assertEquals(300, page.getBitmap().getWidth());
        assertEquals(400, page.getBitmap().getHeight());
        // (150, 200) is the center of the 300x400 image, away from any edge.
        assertEquals(Color.RED, page.getBitmap().getPixel(150, 200));
    }

    @Test
    public void pageBitmapGoesBackToThePoolAndIsReusedForTheNextPageOfItsSize() throws Exception {
        File folio = writeFolio("<content source='page.png' type='raster' width='768' height='1024'/>");
        writePng(new File(folio, "art/page.png"), 300, 400, Color.RED);
        ActivityController<FolioActivity> first = Robolectric.buildActivity(FolioActivity.class, intent(folio)).setup();
        // The Bitmap object itself is kept for an identity check against the page of the next
        // screen.
        Bitmap shown = renderedPage(first.get(), RasterAsset.class).getBitmap();
        // The first screen is fully torn down before the second opens; the second render at the
        // same 300x400 size is then checked to use that very Bitmap.
        first.pause().stop().destroy();

        // Same size, new color: a reused bitmap that still showed red would fail the green check,
        // so the two assertions prove both reuse and a fresh decode.
        writePng(new File(folio, "art/page.png"), 300, 400, Color.GREEN);
        RefCountedBitmap page = renderedPage(open(folio), RasterAsset.class);
        assertSame(shown, page.getBitmap());
        assertEquals(Color.GREEN, page.getBitmap().getPixel(150, 200));
    }

    @Test
    public void pdfPageRendersThroughMuPdfAtTheScaledDeclaredSize() throws Exception {
        // Under the default engine the rendered page carries no crop box.
        assertNull(assertPdfPageRendered().getCropBox());
    }

    @Test
    public void pdfPageRendersThroughTheOtherEngine() throws Exception {
        PdfUtils.enableMuPDF = false;
        // this engine reports the page's crop box, in points
        assertEquals(new Rect(0, 0, 600, 800), assertPdfPageRendered().getCropBox());
    }

    /**
     * Shared by both engine tests: builds a one-page 600x800 PDF folio with a blue thumbnail,
     * waits for its foreground page and checks that the bitmap is the declared size times the
     * page's scaling factor; the page is returned so each caller checks its own engine's crop box.
     */
    private RefCountedPdfBitmap assertPdfPageRendered() throws Exception {
        File folio = writeFolio("<content source='page.pdf' type='pdf' width='600' height='800'/>"
                + "<thumbnail source='thumb.png' type='raster' width='600' height='800'/>");
        writePng(new File(folio, "art/thumb.png"), 60, 80, Color.BLUE);
        Files.write(new File(folio, "art/page.pdf").toPath(), pdf(1, 600, 800));

        RefCountedPdfBitmap page = (RefCountedPdfBitmap) renderedPage(open(folio), PdfAsset.class);
        float scale = page.getScalingFactor();
        assertTrue(scale > 0);
        // A fractional size is rounded to whole pixels: a scale of 1.5 would demand 900x1200, a
        // scale of 1.28 would demand 768x1024.
        assertEquals(Math.round(600 * scale), page.getBitmap().getWidth());
        assertEquals(Math.round(800 * scale), page.getBitmap().getHeight());
        // The viewport spans the full bitmap width.
        assertEquals(page.getBitmap().getWidth(), page.getViewport().width());
        // The pages made by pdf() have empty content streams, so any pixel shows the white page
        // background.
        assertEquals(Color.WHITE, page.getBitmap().getPixel(10, 10));
        return page;
    }

    @Test
    public void pdfPageWithoutAThumbnailRenders() throws Exception {
        // Same page as assertPdfPageRendered but with no thumbnail element, so the PDF page has to
        // reach a white bitmap without a raster thumbnail beside it.
        File folio = writeFolio("<content source='page.pdf' type='pdf' width='600' height='800'/>");
        Files.write(new File(folio, "art/page.pdf").toPath(), pdf(1, 600, 800));

        RefCountedBitmap page = renderedPage(open(folio), PdfAsset.class);
        assertEquals(Color.WHITE, page.getBitmap().getPixel(10, 10));
    }

    @Test
    public void eachTileOfAPaginatedPdfShowsItsOwnPage() throws Exception {
        // Only this engine reports crop boxes, which is how the drawn page is told apart.
        PdfUtils.enableMuPDF = false;
        File folio = writeFolio("<content source='pages.pdf' type='pdf' paginated='true' width='600' height='800'/>"
                + "<thumbnail source='thumb.png' type='raster' width='600' height='800'/>");
        writePng(new File(folio, "art/thumb.png"), 60, 80, Color.BLUE);
        // the second page is shorter: the crop box the engine reports tells which page was drawn
        Files.write(new File(folio, "art/pages.pdf").toPath(), pdf(2, 600, 800));
        FolioActivity activity = open(folio);
        // the reader turns to the second page
        ((NavigationController) field(activity, "_navController")).setArticlePosition(0, 1, false);
        // A one-element array so the lambda below can read the view chosen in the loop.
        AssetView[] secondPage = new AssetView[1];
        for (AssetView view : assetViews(activity.getWindow().getDecorView(), new ArrayList<AssetView>())) {
            // Keeps the last PDF foreground tile in view-tree order; unlike renderedPage it does
            // not wait for the IN_VIEW lifecycle state.
            if (view._asset instanceof PdfAsset && view._contentType == LoadPriority.ContentType.TILE_FOREGROUND) {
                secondPage[0] = view;
            }
        }
        waitFor(() -> secondPage[0]._postedBitmap != null || secondPage[0]._canvasBitmap != null, 10000);
        // A posted bitmap is checked in preference to the canvas bitmap, as in renderedPage.
        RefCountedBitmap bitmap = secondPage[0]._postedBitmap != null ? secondPage[0]._postedBitmap : secondPage[0]._canvasBitmap;
        assertEquals(new Rect(0, 0, 600, 700), ((RefCountedPdfBitmap) bitmap).getCropBox());
    }

    // ------------------------------------------------------------------ helpers

    private Intent intent(File folio) {
        // The folio folder reaches the screen as a file Uri under EXTRA_FOLIO_DIR.
        return new Intent(app(), FolioActivity.class).putExtra(FolioActivity.EXTRA_FOLIO_DIR, Uri.fromFile(folio));
    }

    private FolioActivity open(File folio) {
        // setup() drives the activity through create, start and resume before the page is looked
        // for.
        return Robolectric.buildActivity(FolioActivity.class, intent(folio)).setup().get();
    }

    /** Waits for the foreground AssetView of the given asset type in view to get its bitmap. */
    private RefCountedBitmap renderedPage(FolioActivity activity, Class<?> assetType) throws Exception {
        // A one-element array so the lambda can hand the match back to the caller.
        RefCountedBitmap[] found = new RefCountedBitmap[1];
        waitFor(() -> {
            for (AssetView view : assetViews(activity.getWindow().getDecorView(), new ArrayList<AssetView>())) {
                // A bitmap posted for the view counts before its canvas bitmap.
                RefCountedBitmap bitmap = view._postedBitmap != null ? view._postedBitmap : view._canvasBitmap;
                // All four must hold on the same view: the asset type, the foreground tile role, a
                // bitmap, and the IN_VIEW lifecycle state; the first such view in tree order wins.
                if (assetType.isInstance(view._asset) && view._contentType == LoadPriority.ContentType.TILE_FOREGROUND && bitmap != null
                        && view.getLifecycleDelegate().getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW) {
                    found[0] = bitmap;
                    return true;
                }
            }
            return false;
        }, 10000);
        return found[0];
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so the field must be declared
        // there rather than inherited; setAccessible lets a private field be read.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Depth-first in child order, appending to out and returning it; an AssetView is collected but
     * its own children are not searched.
     */
    private static List<AssetView> assetViews(View view, List<AssetView> out) {
        if (view instanceof AssetView) {
            out.add((AssetView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                assetViews(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    /** A folio folder with one portrait article whose one page is the given asset. */
    static File writeFolio(String asset) throws Exception {
        // Each call makes a new temp directory, so tests never share page files.
        File root = Files.createTempDirectory("pagefolio").toFile();
        File art = new File(root, "art");
        art.mkdirs();
        // The folio descriptor lists one content stack, 'art', whose own descriptor lives in the
        // art folder next to the page files.
        write(new File(root, "Folio.xml"), "<folio id='pages' version='1' productId='' issueId='pages' isFree='true' formatVersion='2.0.0'"
                + " targetViewerVersion='20.0' orientation='portrait' bindingRight='false' targetDimensions='1024x768' state='production'>"
                + "<magazineTitle>Pages</magazineTitle><folioNumber>One</folioNumber>"
                + "<contentStacks><contentStack id='art' section='' priority='high'/></contentStacks></folio>");
        // The caller's asset markup is pasted verbatim inside the single <asset>, so its source
        // attributes name files the caller writes into art/.
        write(new File(art, "Folio.xml"), "<contentStack id='art' version='2.0.0' targetViewerVersion='20.0' orientation='portrait'"
                + " targetDimensions='1024x768' layout='vertical' smoothScrolling='never'><metadata><title>Page</title></metadata>"
                + "<assets orientation='portrait'><asset>" + asset + "</asset></assets></contentStack>");
        return root;
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Fills an ARGB_8888 bitmap with one color and saves it as PNG, closing the stream even if
     * compress throws.
     */
    static void writePng(File file, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * A minimal PDF file of empty pages, the first of the given size in points, each next one 100
     * points shorter.
     */
    static byte[] pdf(int pages, int width, int height) {
        // Object numbers follow list order from 1: catalog 1, page tree 2, then for page i a page
        // object 3+2i and its content stream 4+2i; for two pages the kids read '3 0 R 5 0 R '.
        List<String> objects = new ArrayList<String>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++) {
            kids.append(3 + 2 * i).append(" 0 R ");
        }
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
        for (int i = 0; i < pages; i++) {
            // Page i's media box is 100i points shorter than the first: pdf(2, 600, 800) gives
            // 600x800 and then 600x700.
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + (height - 100 * i) + "] /Contents " + (4 + 2 * i) + " 0 R >>");
            objects.add("<< /Length 0 >>\nstream\n\nendstream");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        // Offset of each object from the start of the file, needed by the cross-reference table.
        List<Integer> offsets = new ArrayList<Integer>();
        for (int i = 0; i < objects.size(); i++) {
            // Character counts serve as byte offsets because every character is ASCII and
            // ISO-8859-1 writes one byte per character.
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        // Where the xref table begins, written after startxref at the end of the file.
        int xref = pdf.length();
        // The entry count is the objects plus one for the free entry 0; each entry line is exactly
        // 20 bytes: a ten-digit offset, a five-digit generation, the type letter and a
        // space-newline ending.
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        // The byte array's length equals pdf.length() for the same one-byte-per-character reason,
        // so the whole file is written.
        out.write(pdf.toString().getBytes(StandardCharsets.ISO_8859_1), 0, pdf.length());
        return out.toByteArray();
    }
}
