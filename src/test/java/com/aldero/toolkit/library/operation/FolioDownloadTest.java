/*
 * Drives the library's folio jobs through the LibraryModel and OperationFactory, read by
 * reflection from a real LibraryActivity: download, update to a newer server version, archive,
 * pause with resume after an app restart, cancel, entitlement rejection, offline failure and
 * queueing. showLibrary builds the activity and waits for its first library update, so each test
 * starts with known folios and no state-changing operation. run attaches done and removed handlers
 * and waits for both, or for done plus FAILED, because a failed download may stay attached to its
 * folio to be resumed. publishVersion2 edits the stub server's files, restarts it and updates the
 * library until the folio reports it can update.
 */
package com.aldero.toolkit.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.aldero.toolkit.LibraryActivity;
import com.aldero.toolkit.R;
import com.aldero.toolkit.ServerTestCase;
import com.aldero.toolkit.library.model.LibraryModel;
import com.aldero.toolkit.model.Article;
import com.aldero.toolkit.model.Folio;
import com.aldero.toolkit.signal.Signal;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import stubserver.PublishingServer;

/**
 * The folio jobs of the library (download, update, archive, pause/resume, cancel) run through the
 * app's own LibraryModel and OperationFactory against the stub publishing server.
 */
public class FolioDownloadTest extends ServerTestCase {


    private LibraryModel model;
    private OperationFactory factory;
    /** Signals hold their handlers weakly; the test keeps them here. */
    private Signal.Handler<Operation<FolioDownloadProgress>> handler;
    /**
     * Keeps every done and removed handler made by run alive for the whole test; without this
     * strong reference the weakly held handlers could be dropped and the wait would time out.
     */
    private final List<Object> handlers = new ArrayList<Object>();

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField only searches the runtime class itself, not its superclasses, so the
        // named field must be declared there.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Before
    public void openLibrary() throws Exception {
        showLibrary();
    }

    /** Opens the library screen and waits for its update from the server. */
    private void showLibrary() throws Exception {
        // setup() takes the activity through create, start and resume; its library update is then
        // awaited until free-issue is known and the model holds no state-changing operation.
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        model = (LibraryModel) field(activity, "_libraryModel");
        factory = (OperationFactory) field(model, "_operationFactory");
        waitFor(() -> model.getFolios().containsKey("free-issue") && model.getCurrentStateChangingOperation() == null, 20000);
    }

    /**
     * Starts the operation as the app does and waits for its end: its done signal, and for an
     * operation that doesn't stay resumable, its removal from the folio.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private <T extends Operation<?>> T run(T operation) throws Exception {
        // ended[0] is set by the work-done signal, ended[1] by the removed signal; an array is
        // used because the lambdas may only capture effectively final locals.
        boolean[] ended = new boolean[2];
        Signal.Handler done = op -> ended[0] = true;
        Signal.Handler removed = op -> ended[1] = true;
        handlers.add(done);
        handlers.add(removed);
        operation.getWorkDoneSignal().add(done);
        operation.getRemovedSignal().add(removed);
        operation.start(operation._executor);
        // A completed or cancelled operation must also have been removed from its folio; a failed
        // one may stay attached (see the offline test), so done plus FAILED ends the wait as well.
        waitFor(() -> ended[0] && (ended[1] || operation.getState() == OperationState.FAILED), 20000);
        return operation;
    }

    private Folio download(String folioId) throws Exception {
        Folio folio = model.getFolios().get(folioId);
        FolioDownload download = run(factory.createFolioDownload(folio));
        assertEquals(String.valueOf(download.getThrowable()), OperationState.COMPLETED, download.getState());
        return folio;
    }

    /** Bumps the free folio to version 2 on a restarted server and lets the library see it. */
    private void publishVersion2(Folio folio) throws Exception {
        File folioXml = new File(folios, "free-issue/Folio.xml");
        // Bumps only the version attribute in the folio manifest; the caller makes any content
        // change beforehand.
        Files.write(folioXml.toPath(), read(folioXml).replace("version=\"1\"", "version=\"2\"").getBytes(StandardCharsets.UTF_8));
        // Published a second later than the list the library holds: Last-Modified counts whole seconds
        assertTrue(folioXml.setLastModified(System.currentTimeMillis() + 1000));
        server.stop();
        server = new PublishingServer(PORT, folios, Collections.singletonMap(USER, PASSWORD));
        server.start();
        // The restarted server knows no ticket: the first update fails and has the device
        // registered again, so the library updates once more (as on a reconnect).
        for (int i = 0; i < 3 && !folio.canUpdate(); i++) {
            // Each update waits for the previous operation to be released, so update() never meets
            // one still in progress.
            waitFor(() -> model.getCurrentStateChangingOperation() == null, 20000);
            LibraryUpdate update = model.update();
            waitFor(update::isDone, 20000);
        }
        assertTrue(folio.canUpdate());
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Fails on an empty article list first, so the loop cannot pass vacuously; each article must
     * be installed with page1.png and a Folio.xml containing the text.
     */
    private static void assertArticlesOnDisk(Folio folio, String text) throws Exception {
        assertFalse(folio.getArticles().isEmpty());
        for (Article article : folio.getArticles()) {
            assertTrue(article.isInstalled());
            assertTrue(new File(article.getRoot(), "page1.png").isFile());
            assertTrue(read(new File(article.getRoot(), "Folio.xml")).contains(text));
        }
    }

    @Test
    public void freeFolioDownloadsToInstalled() throws Exception {
        Folio folio = model.getFolios().get("free-issue");
        FolioDownload download = factory.createFolioDownload(folio);
        // Starts at -1, so a download that never signals progress fails the size check; each
        // progress signal overwrites it, and the last value must equal the folio's download size.
        long[] lastBytes = {-1};
        handler = op -> lastBytes[0] = op.getProgress().getBytesDownloaded();
        download.getProgressSignal().add(handler);
        run(download);

        assertEquals(String.valueOf(download.getThrowable()), OperationState.COMPLETED, download.getState());
        assertTrue(folio.isInstalled() && folio.isViewable());
        assertEquals(1, folio.getInstalledVersion());
        assertArticlesOnDisk(folio, "The cover of the free issue.");
        assertEquals(folio.getDownloadSize(), lastBytes[0]);
        assertEquals(Collections.singletonList("free-issue"), server.getCompletedDownloads());
        // The download's database row is gone once it completes, so a restart finds nothing to
        // resume.
        assertNull(FolioDownload.getDao().queryForId(download.getId()));

        // Reads the notification with id 0 from the shadow notification manager; its text must be
        // the completion string.
        Notification notification = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals(app().getString(R.string.folio_dl_complete), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void newerServerVersionUpdatesInstalledFolio() throws Exception {
        Folio folio = download("free-issue");
        // The old cover directory is kept to check that the update deletes it.
        File oldRoot = folio.getArticles().get(0).getRoot();

        // The publisher puts out version 2 with a changed cover.
        File coverXml = new File(folios, "free-issue/cover/Folio.xml");
        // Changes the cover article's text on the server before the version bump, so the update
        // has to fetch new content, which assertArticlesOnDisk then checks for.
        Files.write(coverXml.toPath(), read(coverXml).replace("The cover of the free issue.", "The new cover.").getBytes(StandardCharsets.UTF_8));
        publishVersion2(folio);

        FolioUpdate folioUpdate = run(factory.createFolioUpdate(folio));

        assertEquals(String.valueOf(folioUpdate.getThrowable()), OperationState.COMPLETED, folioUpdate.getState());
        assertEquals(2, folio.getInstalledVersion());
        // After the update the installed version matches the server's version 2, so the folio no
        // longer offers an update.
        assertFalse(folio.canUpdate());
        assertEquals(1, folio.getArticles().size());
        assertArticlesOnDisk(folio, "The new cover.");
        // The replaced cover went once the update was done.
        assertFalse(oldRoot.exists());
    }

    @Test
    public void archiveRemovesDownloadedFolio() throws Exception {
        Folio folio = download("free-issue");
        File root = folio.getRoot();
        File articleRoot = folio.getArticles().get(0).getRoot();

        FolioArchive archive = run(factory.createFolioArchive(folio));

        assertEquals(OperationState.COMPLETED, archive.getState());
        assertFalse(folio.isInstalled());
        assertFalse(root.exists());
        assertFalse(articleRoot.exists());
        // Archiving deletes the folio and article directories and returns the folio to the
        // downloadable state.
        assertTrue(folio.canDownload());
    }

    @Test
    public void downloadPausedMidwayResumesAfterRestart() throws Exception {
        Folio folio = model.getFolios().get("free-issue");
        FolioDownload download = factory.createFolioDownload(folio);
        // Paused once the manifest is in and the sections are queued, before any part is fetched.
        handler = op -> {
            if (op.getProgress().getState() == FolioDownloadProgress.State.DOWNLOADING) {
                op.pause();
            }
        };
        download.getProgressSignal().add(handler);
        download.start(download._executor);
        // Waits until the in-memory operation is paused and its database row also says PAUSED,
        // because after the restart the operation is rebuilt only from that row.
        waitFor(() -> download.isPaused() && FolioDownload.getDao().queryForId(download.getId()) != null
                && FolioDownload.getDao().queryForId(download.getId()).getState() == OperationState.PAUSED, 20000);
        assertFalse(folio.isInstalled());

        // The restart drops the old objects; showLibrary then builds a new activity and model from
        // the database, so model now points to the new one.
        restartApplication();
        showLibrary();

        Folio restored = model.getFolios().get("free-issue");
        assertNotSame(folio, restored);
        // The restored folio is a new object, yet it carries the persisted download, with the same
        // id and still paused, as its current state-changing operation.
        FolioDownload resumed = (FolioDownload) restored.getCurrentStateChangingOperation();
        assertEquals(download.getId(), resumed.getId());
        assertTrue(resumed.isPaused());

        assertTrue(resumed.resume());
        // Waits on isDone only, since resume started the operation itself and run would start it
        // again.
        waitFor(resumed::isDone, 20000);

        assertEquals(String.valueOf(resumed.getThrowable()), OperationState.COMPLETED, resumed.getState());
        assertTrue(restored.isInstalled());
        assertArticlesOnDisk(restored, "The cover of the free issue.");
    }

    @Test
    public void cancelledDownloadLeavesFolioNotInstalled() throws Exception {
        Folio folio = model.getFolios().get("free-issue");
        FolioDownload download = factory.createFolioDownload(folio);
        // Cancels on the first DOWNLOADING report, after the manifest is in but before the folio
        // can be installed.
        handler = op -> {
            if (op.getProgress().getState() == FolioDownloadProgress.State.DOWNLOADING) {
                op.cancel();
            }
        };
        download.getProgressSignal().add(handler);
        run(download);

        assertEquals(OperationState.CANCELLED, download.getState());
        assertFalse(folio.isInstalled());
        assertTrue(folio.canDownload());
        assertNull(folio.getCurrentStateChangingOperation());
        assertTrue(server.getCompletedDownloads().isEmpty());
        // Removing the download's database row happens after the state change, so it is polled for
        // up to 5000 ms.
        waitFor(() -> FolioDownload.getDao().queryForId(download.getId()) == null, 5000);
    }

    @Test
    public void paidFolioIsNotDownloadedWithoutEntitlement() throws Exception {
        Folio folio = model.getFolios().get("paid-issue");
        assertNotNull(folio);
        FolioDownload download = run(factory.createFolioDownload(folio));

        assertEquals(OperationState.FAILED, download.getState());
        assertFalse(folio.isInstalled());
        // Either the failed download never created articles, or the first one was not installed.
        assertTrue(folio.getArticles().isEmpty() || !folio.getArticles().get(0).isInstalled());
        assertTrue(server.getCompletedDownloads().isEmpty());
    }

    @Test
    public void updateDropsArticleGoneFromServerAndFetchesNewOne() throws Exception {
        Folio folio = download("free-issue");
        File coverRoot = folio.getArticles().get(0).getRoot();

        File folioXml = new File(folios, "free-issue/Folio.xml");
        // Renames the article id from cover to intro in the manifest and renames its directory to
        // match, so the server offers the same content under a new article id.
        Files.write(folioXml.toPath(), read(folioXml).replace("id=\"cover\"", "id=\"intro\"").getBytes(StandardCharsets.UTF_8));
        assertTrue(new File(folios, "free-issue/cover").renameTo(new File(folios, "free-issue/intro")));
        publishVersion2(folio);

        FolioUpdate folioUpdate = run(factory.createFolioUpdate(folio));

        assertEquals(String.valueOf(folioUpdate.getThrowable()), OperationState.COMPLETED, folioUpdate.getState());
        assertEquals(1, folio.getArticles().size());
        assertEquals("intro", folio.getArticles().get(0).getId());
        assertArticlesOnDisk(folio, "The cover of the free issue.");
        assertFalse(coverRoot.exists());
        // The old cover's directory and its database row are both gone; the lookup uses the
        // directory name as the row id.
        assertNull(Article.getDao().queryForId(coverRoot.getName()));
    }

    @Test
    public void downloadWithoutNetworkStaysWithFolioAndResumesOnline() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection; the broadcast tells the app's
        // receiver, and idling the main looper delivers it before the download starts.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Folio folio = model.getFolios().get("free-issue");
        FolioDownload download = run(factory.createFolioDownload(folio));

        assertEquals(OperationState.FAILED, download.getState());
        // The failure is not terminal: the operation stays attached to the folio, so it can be
        // resumed when the network returns.
        assertFalse(download.isFailureTerminal());
        assertEquals(download, folio.getCurrentStateChangingOperation());

        useWifi(app());
        // The same broadcast and looper idle deliver the restored connection before resume is
        // called.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(download.resume());
        // Completion means the folio is installed and the operation has been detached from it.
        waitFor(() -> folio.isInstalled() && folio.getCurrentStateChangingOperation() == null, 20000);
        assertEquals(OperationState.COMPLETED, download.getState());
    }

    @Test
    public void laterDownloadGoesFirstAndQueuedOneResumesAfterIt() throws Exception {
        // Lets the paid folio pass the entitlement check, so the second download can run.
        server.grantEntitlement("paid-issue");
        Folio free = model.getFolios().get("free-issue");
        FolioDownload first = factory.createFolioDownload(free);
        handler = op -> {
            if (op.getProgress().getState() == FolioDownloadProgress.State.DOWNLOADING) {
                // The handler removes itself before pausing; otherwise it would pause the download
                // again when it is started after the paid one.
                op.getProgressSignal().remove(handler);
                op.pause();
            }
        };
        first.getProgressSignal().add(handler);
        first.start(first._executor);
        waitFor(first::isPaused, 20000);

        // Runs while the free download is paused, and must complete on its own.
        download("paid-issue");

        // The download manager starts the queued download again once the later one is done.
        waitFor(() -> free.isInstalled() && first.getState() == OperationState.COMPLETED, 20000);
        // The server records completions in order: paid first, then the earlier free download that
        // was started again after it.
        assertEquals(java.util.Arrays.asList("paid-issue", "free-issue"), server.getCompletedDownloads());
    }
}
