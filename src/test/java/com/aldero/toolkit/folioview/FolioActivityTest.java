/*
 * Drives FolioActivity in Robolectric over a folio written to disk by writeFolio: raster, pdf and
 * html articles at indexes 0, 1 and 2. Folios are opened through the sideload browser, or
 * downloaded and opened through the library against the stub publishing server. Tests then move by
 * drags, the TOC and navto/goto links, and inspect the shared Folio and Article scroll positions
 * and each page's lifecycle and ready state. Pages are found by walking the view tree for
 * ArticleView instances whose view id equals the article index.
 */
package com.aldero.toolkit.folioview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.aldero.toolkit.LibraryActivity;
import com.aldero.toolkit.ServerTestCase;
import com.aldero.toolkit.content.CrossfadeView;
import com.aldero.toolkit.content.HtmlAssetView;
import com.aldero.toolkit.content.IContent;
import com.aldero.toolkit.content.delegates.IContentLifecycle.LifecycleState;
import com.aldero.toolkit.content.delegates.IContentLifecycle.ReadyState;
import com.aldero.toolkit.folioview.toc.TocListView;
import com.aldero.toolkit.library.model.LibraryModel;
import com.aldero.toolkit.library.operation.OperationFactory;
import com.aldero.toolkit.folioview.view.ArticleInfoView;
import com.aldero.toolkit.folioview.view.ArticleView;
import com.aldero.toolkit.model.Article;
import com.aldero.toolkit.model.Folio;
import com.aldero.toolkit.placeholder.SdcardBrowserActivity;
import com.aldero.toolkit.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubserver.PublishingServer;

/**
 * The reading screen on a folio of three articles: two raster pages, a PDF page and an HTML page.
 */
@Config(qualifiers = "w768dp-h1024dp")
public class FolioActivityTest extends ServerTestCase {

    /** Writes a folio of three articles (raster pages, a PDF page, an HTML page) into dir. */
    static File writeFolio(File dir, String id) throws Exception {
        // The root manifest lists the three contentStacks in order; their ids are the article
        // folder names and give the indexes 0, 1 and 2. The navto links in the tests name these
        // ids. The title and folio number later show in the action bar.
        write(new File(dir, "Folio.xml"), "<folio id=\"" + id + "\" version=\"1\" productId=\"\" issueId=\"" + id
                + "\" isFree=\"true\" formatVersion=\"2.0.0\" targetViewerVersion=\"20.0\" orientation=\"portrait\""
                + " bindingRight=\"false\" targetDimensions=\"1024x768\" state=\"production\">"
                + "<magazineTitle>Three Articles</magazineTitle><folioNumber>No 3</folioNumber>"
                + "<publicationDate>2024-02-01T00:00:00Z</publicationDate>"
                + "<contentStacks><contentStack id=\"raster\" section=\"\"/><contentStack id=\"pdf\" section=\"\"/>"
                + "<contentStack id=\"html\" section=\"\"/></contentStacks></folio>");
        // One PNG from the free-issue test folio is reused for both raster pages and for the PDF
        // thumbnail.
        byte[] png = Files.readAllBytes(Paths.get("src/test/resources/folios/free-issue/cover/page1.png"));
        File raster = new File(dir, "raster");
        article(raster, "Raster Story", page("page1.png", "raster", "") + page("page2.png", "raster", ""));
        Files.write(new File(raster, "page1.png").toPath(), png);
        Files.write(new File(raster, "page2.png").toPath(), png);
        File pdf = new File(dir, "pdf");
        // The PDF page gets a 48x64 raster thumbnail beside it.
        article(pdf, "PDF Story", page("page.pdf", "pdf",
                "<thumbnail source=\"thumb.png\" type=\"raster\" width=\"48\" height=\"64\"/>"));
        Files.write(new File(pdf, "thumb.png").toPath(), png);
        // A minimal one-page PDF whose MediaBox is 768x1024, the same size as the page declared in
        // the manifest.
        write(new File(pdf, "page.pdf"), "%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
                + "2 0 obj << /Type /Pages /Kids [3 0 R] /Count 1 >> endobj\n"
                + "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 768 1024] >> endobj\n"
                + "trailer << /Root 1 0 R >>\n%%EOF\n");
        File html = new File(dir, "html");
        article(html, "HTML Story", page("index.html", "web", ""));
        write(new File(html, "index.html"), "<html><body><p>HTML page</p></body></html>");
        return dir;
    }

    /**
     * One asset element for a single 768x1024 page. The thumbnail markup, which may be empty, is
     * appended inside it.
     */
    private static String page(String source, String type, String thumbnail) {
        return "<asset><content source=\"" + source + "\" type=\"" + type + "\" width=\"768\" height=\"1024\"/>"
                + thumbnail + "</asset>";
    }

    private static void article(File dir, String title, String assets) throws Exception {
        // The contentStack id is taken from the folder name, so it always matches the id listed in
        // the root manifest. Tests edit the portrait orientation, the vertical layout and the
        // closing tag of this text by exact string.
        write(new File(dir, "Folio.xml"), "<contentStack id=\"" + dir.getName() + "\" version=\"2.0.0\""
                + " orientation=\"portrait\" targetDimensions=\"1024x768\" layout=\"vertical\" smoothScrolling=\"never\">"
                + "<metadata><title>" + title + "</title></metadata><assets orientation=\"portrait\">" + assets
                + "</assets></contentStack>");
    }

    private static void write(File file, String text) throws Exception {
        // Creates the article folder on first write, since the folders are not made anywhere else.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Replaces text in a written manifest. */
    private static void edit(File file, String from, String to) throws Exception {
        // Replaces every occurrence. If the text is absent, the file is rewritten unchanged, so
        // the search strings must match writeFolio's output exactly.
        write(file, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace(from, to));
    }

    /** Opens the folio directory the way the sideload browser does; waits for the first page. */
    private FolioActivity openSideloaded(File dir) throws Exception {
        // The browser's selection must start FolioActivity with the folder as a file Uri in
        // folio_dir. open() then starts that same intent.
        SdcardBrowserActivity browser = Robolectric.buildActivity(SdcardBrowserActivity.class).setup().get();
        browser.onFileSelected(dir);
        Intent intent = shadowOf(browser).getNextStartedActivity();
        assertEquals(Uri.fromFile(dir), intent.getParcelableExtra("folio_dir"));
        return open(intent);
    }

    private FolioActivity open(Intent intent) throws Exception {
        final FolioActivity activity = Robolectric.buildActivity(FolioActivity.class, intent).setup().get();
        // Waits until the first page of the first article exists and is fully ready. contentOf may
        // return null while the article view is still being built.
        waitFor(() -> contentOf(activity, 0, 0) != null && contentOf(activity, 0, 0).getLifecycleDelegate().getReadyState() == ReadyState.FULL, 10000);
        return activity;
    }

    private static Folio folio(FolioActivity activity) {
        return activity._folioViewModel.getCurrentFolio();
    }

    /** The content views of an article's pages, in page order; empty while its view is not built. */
    private static List<IContent> pagesOf(FolioActivity activity, int articleIndex) {
        // Searches the whole window, so any article whose view is built and attached is found, not
        // only the one on screen.
        List<IContent> result = new ArrayList<>();
        View root = activity.getWindow().getDecorView();
        List<View> found = new ArrayList<>();
        collect(root, ArticleView.class, found);
        for (View articleView : found) {
            // Relies on each ArticleView's view id being its article index.
            if (articleView.getId() == articleIndex) {
                List<View> pages = new ArrayList<>();
                collect(articleView, IContent.class, pages);
                for (View page : pages) {
                    result.add((IContent) page);
                }
            }
        }
        return result;
    }

    private static IContent contentOf(FolioActivity activity, int articleIndex, int page) {
        List<IContent> pages = pagesOf(activity, articleIndex);
        // Returns null rather than throwing when the article's view is not built or has fewer
        // pages.
        return page < pages.size() ? pages.get(page) : null;
    }

    /** Collects the outermost views of the type under view. */
    private static void collect(View view, Class<?> type, List<View> found) {
        // Stops descending at a match, so a matching view nested inside another match is never
        // collected.
        if (type.isInstance(view)) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /** A finger drag across the screen, then the snap animation. */
    private static void drag(FolioActivity activity, float x0, float y0, float x1, float y1) {
        // The finger moves in ten equal steps 10 ms apart and lifts at 110 ms. For example, x0=700
        // and x1=50 move x by 65 px a step.
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x1, y1, 0));
        // The frames of the snap animation
        View decor = activity.getWindow().getDecorView();
        // Drawing the decor into an offscreen bitmap after each 16 ms of looper time runs whatever
        // advances on draw. Twenty-five frames come to 400 ms.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 25; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
    }

    /**
     * getDeclaredField looks only at the owner's runtime class, so the field must be declared
     * there and not inherited.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void opensDownloadedFolioFromTheLibrary() throws Exception {
        // Written into the server's folio directory so the stub server can publish it under the id
        // three-issue.
        File dir = writeFolio(new File(folios, "three-issue"), "three-issue");
        // The server's folio also needs the two preview images, copied from the free-issue test
        // folio.
        for (String preview : new String[] {"preview_portrait.png", "preview_landscape.png"}) {
            Files.copy(Paths.get("src/test/resources/folios/free-issue", preview), new File(dir, preview).toPath());
        }
        // the server reads its folios when it starts
        server.stop();
        // A new server on the same port and folio directory, with the test account, so it picks up
        // the folio just written.
        server = new PublishingServer(PORT, folios, Collections.singletonMap(USER, PASSWORD));
        server.start();
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        LibraryModel model = (LibraryModel) field(library, "_libraryModel");
        OperationFactory operations = (OperationFactory) field(model, "_operationFactory");
        BackgroundExecutor executor = (BackgroundExecutor) field(model, "_executor");
        // Waits until the library lists the folio and has no operation changing its state, before
        // starting the download.
        waitFor(() -> model.getFolios().containsKey("three-issue") && model.getCurrentStateChangingOperation() == null, 20000);
        Folio folio = model.getFolios().get("three-issue");
        operations.createFolioDownload(folio).start(executor);
        // Viewing starts only after the download has installed the folio and its operation has
        // finished.
        waitFor(() -> folio.isInstalled() && folio.getCurrentStateChangingOperation() == null, 20000);

        // Viewing through the operation makes the library start FolioActivity with the folio id.
        // The test then starts that intent itself.
        operations.createViewFolio(null, folio).start(executor);
        waitFor(() -> shadowOf(library).peekNextStartedActivity() != null, 5000);
        Intent intent = shadowOf(library).getNextStartedActivity();
        assertEquals("three-issue", intent.getStringExtra("folioId"));
        FolioActivity activity = open(intent);
        // The activity works on the library's own Folio instance, not on a copy read again from
        // disk.
        assertTrue(folio == folio(activity));
        assertEquals("Raster Story", folio.getArticles().get(0).getTitle());
        assertEquals(2, pagesOf(activity, 0).size());
    }

    @Test
    public void opensSideloadedFolioDirectory() throws Exception {
        // A fresh temporary folder for each sideload test keeps the tests apart.
        File dir = writeFolio(Files.createTempDirectory("sideload").toFile(), "sideload-issue");
        FolioActivity activity = openSideloaded(dir);
        Folio folio = folio(activity);
        assertEquals("sideload-issue", folio.getId());
        assertEquals(3, folio.getArticles().size());
        assertEquals("HTML Story", folio.getArticles().get(2).getTitle());
        // An article's root is its folder inside the sideloaded folio.
        assertEquals(new File(dir, "pdf"), folio.getArticles().get(1).getRoot());
        assertEquals(0, folio.getScrollPosition().getFocusIndex());
        // raster and PDF pages crossfade over their background; the HTML page is a web view
        assertEquals(2, pagesOf(activity, 0).size());
        // The PDF article's first page is a CrossfadeView, like the raster pages. Only the HTML
        // page is an HtmlAssetView.
        assertTrue(contentOf(activity, 1, 0) instanceof CrossfadeView);
        assertTrue(contentOf(activity, 2, 0) instanceof HtmlAssetView);
    }

    @Test
    public void swipesPageThroughAnArticleAndOnToTheNext() throws Exception {
        FolioActivity activity = openSideloaded(writeFolio(Files.createTempDirectory("sideload").toFile(), "swipe-issue"));
        Folio folio = folio(activity);
        Article raster = folio.getArticles().get(0);

        // Moving the finger up the screen turns the vertical raster article from page 0 to page 1,
        // while the folio stays on article 0.
        drag(activity, 400, 900, 400, 100);
        assertEquals(1, raster.getScrollPosition().getFocusIndex());
        assertEquals(0, folio.getScrollPosition().getFocusIndex());

        // A leftward drag across the screen moves the folio on to article 1.
        drag(activity, 700, 500, 50, 500);
        assertEquals(1, folio.getScrollPosition().getFocusIndex());
        waitFor(() -> contentOf(activity, 1, 0).getLifecycleDelegate().getReadyState() == ReadyState.FULL, 5000);
        // Once article 1 is in view, article 2 beside it is NEAR.
        assertEquals(LifecycleState.IN_VIEW, contentOf(activity, 1, 0).getLifecycleDelegate().getLifecycleState());
        assertEquals(LifecycleState.NEAR, contentOf(activity, 2, 0).getLifecycleDelegate().getLifecycleState());
    }

    @Test
    public void tocSelectsTheThirdArticle() throws Exception {
        FolioActivity activity = openSideloaded(writeFolio(Files.createTempDirectory("sideload").toFile(), "toc-issue"));
        // The home menu item opens the table of contents. Idling the main looper lets its list
        // fill.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        TocListView toc = (TocListView) activity.findViewById(com.aldero.toolkit.R.id.toc_list_view);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, toc.getCount());
        // Clicks the third row, which is position 2 and id 2.
        toc.performItemClick(toc.getChildAt(2), 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, folio(activity).getScrollPosition().getFocusIndex());
        // The TOC marks the chosen article as checked.
        assertEquals(2, toc.getCheckedItemPosition());
        final IContent html = contentOf(activity, 2, 0);
        waitFor(() -> html.getLifecycleDelegate().getLifecycleState() == LifecycleState.IN_VIEW, 5000);
    }

    @Test
    public void navtoLinkReturnsToTheFirstArticleAndTheBackStackGoesBack() throws Exception {
        FolioActivity activity = openSideloaded(writeFolio(Files.createTempDirectory("sideload").toFile(), "back-issue"));
        Folio folio = folio(activity);
        // A freshly opened folio has no earlier reading position to go back to.
        assertFalse(activity._navController.canGoToPreviousReadingPosition());
        activity._navController.handleNavToUri(Uri.parse("navto://html"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, folio.getScrollPosition().getFocusIndex());
        // Jumping from article 2 to article 0 leaves article 2 as the previous reading position.
        activity._navController.handleNavToUri(Uri.parse("navto://raster"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, folio.getScrollPosition().getFocusIndex());
        assertTrue(activity._navController.canGoToPreviousReadingPosition());

        // lastview goes back to the position before the last jump, here article 2.
        activity._navController.handleGoToUri(Uri.parse("goto://FolioNavigation/lastview"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, folio.getScrollPosition().getFocusIndex());
    }

    @Test
    public void linksNavigateResetAndReturnToTheLibrary() throws Exception {
        FolioActivity activity = openSideloaded(writeFolio(Files.createTempDirectory("sideload").toFile(), "link-issue"));
        Folio folio = folio(activity);
        // relative/next moves one article forward, from 0 to 1.
        activity._navController.handleNavToUri(Uri.parse("navto://relative/next"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, folio.getScrollPosition().getFocusIndex());
        // The fragment is a page index inside the named article: #1 is the raster article's second
        // page.
        activity._navController.handleNavToUri(Uri.parse("navto://raster#1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, folio.getScrollPosition().getFocusIndex());
        assertEquals(1, folio.getArticles().get(0).getScrollPosition().getFocusIndex());

        // The reset link starts a new FolioActivity flagged isResetActivity rather than moving
        // within this one.
        activity._navController.handleNavToUri(Uri.parse("navto://relative/reset"));
        Intent reset = shadowOf(activity).getNextStartedActivity();
        assertTrue(reset.getBooleanExtra("isResetActivity", false));
        // The reopened activity takes the same Folio and has put article 0 back on page 0.
        FolioActivity reopened = open(reset);
        assertTrue(folio == folio(reopened));
        assertEquals(0, folio.getArticles().get(0).getScrollPosition().getFocusIndex());
        // After a reset the action bar starts hidden.
        assertFalse(reopened.getActionBar().isShowing());

        // This goto link starts LibraryActivity from the reading screen.
        reopened._navController.handleGoToUri(Uri.parse("goto://ApplicationViewState/library"));
        assertEquals(LibraryActivity.class.getName(), shadowOf(reopened).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void relativeLinkWithAPageFragmentLandsOnThatPage() throws Exception {
        FolioActivity activity = openSideloaded(writeFolio(Files.createTempDirectory("sideload").toFile(), "relative-issue"));
        Folio folio = folio(activity);
        activity._navController.handleNavToUri(Uri.parse("navto://html"));
        shadowOf(Looper.getMainLooper()).idle();
        // relative/first#1 goes from article 2 to the first article, on its second page.
        activity._navController.handleNavToUri(Uri.parse("navto://relative/first#1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, folio.getScrollPosition().getFocusIndex());
        assertEquals(1, folio.getArticles().get(0).getScrollPosition().getFocusIndex());
    }

    @Test
    public void fractionalPageLinkIntoARightBindingHorizontalArticleStaysOnIt() throws Exception {
        File dir = writeFolio(Files.createTempDirectory("sideload").toFile(), "right-issue");
        // the raster article alone, laid out horizontally in a right-binding folio
        edit(new File(dir, "Folio.xml"), "bindingRight=\"false\"", "bindingRight=\"true\"");
        edit(new File(dir, "Folio.xml"), "<contentStack id=\"pdf\" section=\"\"/><contentStack id=\"html\" section=\"\"/>", "");
        edit(new File(dir, "raster/Folio.xml"), "layout=\"vertical\"", "layout=\"horizontal\"");
        FolioActivity activity = openSideloaded(dir);
        // A fractional page fragment: the test checks only that the reader stays on article 0 and
        // that both its pages remain.
        activity._navController.handleNavToUri(Uri.parse("navto://raster#1.5"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, folio(activity).getScrollPosition().getFocusIndex());
        assertEquals(2, pagesOf(activity, 0).size());
    }

    @Test
    public void neighboursLoadAndAreReleasedAsTheReaderMoves() throws Exception {
        FolioActivity activity = openSideloaded(writeFolio(Files.createTempDirectory("sideload").toFile(), "memory-issue"));
        final IContent html = contentOf(activity, 2, 0);
        // Two articles away from the start, the HTML page is FAR, has nothing loaded and is
        // invisible.
        assertEquals(LifecycleState.FAR, html.getLifecycleDelegate().getLifecycleState());
        assertEquals(ReadyState.NONE, html.getLifecycleDelegate().getReadyState());
        assertEquals(View.INVISIBLE, html.getView().getVisibility());

        // On reaching article 2 the HTML page loads fully and is shown.
        activity._navController.handleNavToUri(Uri.parse("navto://html"));
        waitFor(() -> html.getLifecycleDelegate().getReadyState() == ReadyState.FULL, 10000);
        assertEquals(View.VISIBLE, html.getView().getVisibility());
        // Article 1 is next to the reader and stays NEAR. Article 0, now two away, goes back to
        // FAR and NONE.
        assertEquals(LifecycleState.NEAR, contentOf(activity, 1, 0).getLifecycleDelegate().getLifecycleState());
        IContent raster = contentOf(activity, 0, 0);
        assertEquals(LifecycleState.FAR, raster.getLifecycleDelegate().getLifecycleState());
        assertEquals(ReadyState.NONE, raster.getLifecycleDelegate().getReadyState());
    }

    @Test
    public void articleWhoseManifestCannotBeReadKeepsItsPlaceholder() throws Exception {
        File dir = writeFolio(Files.createTempDirectory("sideload").toFile(), "broken-issue");
        // Without its manifest the HTML article cannot be read, so its placeholder stays.
        assertTrue(new File(dir, "html/Folio.xml").delete());
        FolioActivity activity = openSideloaded(dir);
        List<View> info = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), ArticleInfoView.class, info);
        // Exactly one placeholder exists, and its parent's id shows it belongs to article 2.
        assertEquals(1, info.size());
        assertEquals(2, ((View) info.get(0).getParent()).getId());
        View progress = info.get(0).findViewById(com.aldero.toolkit.R.id.article_info_progress);
        // The placeholder's progress indicator is hidden until the reader reaches the article.
        assertEquals(View.INVISIBLE, progress.getVisibility());
        activity._navController.handleNavToUri(Uri.parse("navto://html"));
        shadowOf(Looper.getMainLooper()).idle();
        // Reaching the article shows the progress indicator.
        assertEquals(View.VISIBLE, progress.getVisibility());
    }

    @Test
    public void articleReadableInBothOrientationsOpensInAPortraitFolio() throws Exception {
        File dir = writeFolio(Files.createTempDirectory("sideload").toFile(), "always-issue");
        // The raster article becomes readable in both orientations and gains a landscape set with
        // one page. A portrait folio must still show its two portrait pages.
        edit(new File(dir, "raster/Folio.xml"), "orientation=\"portrait\" targetDimensions", "orientation=\"always\" targetDimensions");
        edit(new File(dir, "raster/Folio.xml"), "</contentStack>",
                "<assets orientation=\"landscape\">" + page("page1.png", "raster", "") + "</assets></contentStack>");
        FolioActivity activity = openSideloaded(dir);
        assertEquals(2, pagesOf(activity, 0).size());
        activity._navController.handleNavToUri(Uri.parse("navto://html"));
        // Both the type and the ready state are waited for, since the page at index 0 of article 2
        // may not yet be the HTML view.
        waitFor(() -> contentOf(activity, 2, 0) instanceof HtmlAssetView
                && contentOf(activity, 2, 0).getLifecycleDelegate().getReadyState() == ReadyState.FULL, 10000);
    }

    @Test
    public void unknownFolioIsNotOpened() throws Exception {
        // An id the app has no folio for: the activity finishes during setup and shows the
        // folio_not_found toast.
        Intent intent = new Intent(app(), FolioActivity.class).putExtra("folioId", "no-such-issue");
        FolioActivity activity = Robolectric.buildActivity(FolioActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(app().getString(com.aldero.toolkit.R.string.folio_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hudShowsTheTitlesAndHides() throws Exception {
        FolioActivity activity = openSideloaded(writeFolio(Files.createTempDirectory("sideload").toFile(), "hud-issue"));
        // The action bar shows the magazine title with the folio number as subtitle, taken from
        // the root manifest.
        assertEquals("Three Articles", activity.getActionBar().getTitle());
        assertEquals("No 3", activity.getActionBar().getSubtitle());
        assertTrue(activity.getActionBar().isShowing());
        // After four seconds without input the HUD hides by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(activity.getActionBar().isShowing());

        long t = SystemClock.uptimeMillis();
        // A short tap in the middle of the screen brings the HUD back within 400 ms.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 500, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 400, 500, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(activity.getActionBar().isShowing());
    }
}
