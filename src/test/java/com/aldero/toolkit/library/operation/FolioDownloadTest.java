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
import android.os.Environment;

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
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import stubserver.PublishingServer;

/**
 * The folio jobs of the library (download, update, archive, pause/resume, cancel) run through the
 * app's own LibraryModel and OperationFactory against the stub publishing server.
 */
public class FolioDownloadTest extends ServerTestCase {

    private static final Class<?>[] DAO_HOLDERS = {Folio.class, Article.class, com.aldero.toolkit.model.OtherFolioPart.class,
            com.aldero.toolkit.model.Section.class, com.aldero.toolkit.model.Subscription.class, FolioDownload.class,
            FolioUpdate.class, FolioArchive.class, SectionDownload.class, SectionUpdate.class};

    private LibraryModel model;
    private OperationFactory factory;
    /** Signals hold their handlers weakly; the test keeps them here. */
    private Signal.Handler<Operation<FolioDownloadProgress>> handler;

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The model classes cache their DAO statically; a new process (or test) starts without them. */
    private static void forgetDaos() throws Exception {
        for (Class<?> type : DAO_HOLDERS) {
            Field dao = type.getDeclaredField("_dao");
            dao.setAccessible(true);
            dao.set(null, null);
        }
    }

    @Before
    public void openLibrary() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out; // DEBUG
        // A device has its app storage mounted, with room to spare.
        ShadowEnvironment.setExternalStorageState(app().getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(app().getExternalFilesDir(null), 100000, 100000, 100000);
        forgetDaos();
        showLibrary();
    }

    /** Opens the library screen and waits for its update from the server. */
    private void showLibrary() throws Exception {
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        model = (LibraryModel) field(activity, "_libraryModel");
        factory = (OperationFactory) field(model, "_operationFactory");
        waitFor(() -> model.getFolios().containsKey("free-issue") && model.getCurrentStateChangingOperation() == null, 20000);
    }

    private <T extends Operation<?>> T run(T operation) throws Exception {
        operation.start(operation._executor);
        waitFor(operation::isDone, 20000);
        return operation;
    }

    private Folio download(String folioId) throws Exception {
        Folio folio = model.getFolios().get(folioId);
        FolioDownload download = run(factory.createFolioDownload(folio));
        assertEquals(String.valueOf(download.getThrowable()), OperationState.COMPLETED, download.getState());
        return folio;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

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
        assertNull(FolioDownload.getDao().queryForId(download.getId()));

        Notification notification = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals(app().getString(R.string.folio_dl_complete), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void newerServerVersionUpdatesInstalledFolio() throws Exception {
        Folio folio = download("free-issue");
        File oldRoot = folio.getArticles().get(0).getRoot();

        // The publisher puts out version 2 with a changed cover.
        File folioXml = new File(folios, "free-issue/Folio.xml");
        Files.write(folioXml.toPath(), read(folioXml).replace("version=\"1\"", "version=\"2\"").getBytes(StandardCharsets.UTF_8));
        File coverXml = new File(folios, "free-issue/cover/Folio.xml");
        Files.write(coverXml.toPath(), read(coverXml).replace("The cover of the free issue.", "The new cover.").getBytes(StandardCharsets.UTF_8));
        server.stop();
        server = new PublishingServer(PORT, folios, Collections.singletonMap(USER, PASSWORD));
        server.start();

        LibraryUpdate update = model.update();
        waitFor(update::isDone, 20000);
        assertTrue(folio.canUpdate());

        FolioUpdate folioUpdate = run(factory.createFolioUpdate(folio));

        assertEquals(String.valueOf(folioUpdate.getThrowable()), OperationState.COMPLETED, folioUpdate.getState());
        assertEquals(2, folio.getInstalledVersion());
        assertFalse(folio.canUpdate());
        assertEquals(1, folio.getArticles().size());
        assertArticlesOnDisk(folio, "The new cover.");
        System.out.println("OLDROOT " + oldRoot + " " + oldRoot.exists() + " NEW " + folio.getArticles().get(0).getRoot());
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
        waitFor(() -> download.isPaused() && FolioDownload.getDao().queryForId(download.getId()) != null
                && FolioDownload.getDao().queryForId(download.getId()).getState() == OperationState.PAUSED, 20000);
        assertFalse(folio.isInstalled());

        forgetDaos();
        restartApplication();
        showLibrary();

        Folio restored = model.getFolios().get("free-issue");
        assertNotSame(folio, restored);
        FolioDownload resumed = (FolioDownload) restored.getCurrentStateChangingOperation();
        assertEquals(download.getId(), resumed.getId());
        assertTrue(resumed.isPaused());

        assertTrue(resumed.resume());
        waitFor(resumed::isDone, 20000);

        assertEquals(String.valueOf(resumed.getThrowable()), OperationState.COMPLETED, resumed.getState());
        assertTrue(restored.isInstalled());
        assertArticlesOnDisk(restored, "The cover of the free issue.");
    }

    @Test
    public void cancelledDownloadLeavesFolioNotInstalled() throws Exception {
        Folio folio = model.getFolios().get("free-issue");
        FolioDownload download = factory.createFolioDownload(folio);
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
        waitFor(() -> FolioDownload.getDao().queryForId(download.getId()) == null, 5000);
    }

    @Test
    public void paidFolioIsNotDownloadedWithoutEntitlement() throws Exception {
        Folio folio = model.getFolios().get("paid-issue");
        assertNotNull(folio);
        FolioDownload download = run(factory.createFolioDownload(folio));

        assertEquals(OperationState.FAILED, download.getState());
        assertFalse(folio.isInstalled());
        assertTrue(folio.getArticles().isEmpty() || !folio.getArticles().get(0).isInstalled());
        assertTrue(server.getCompletedDownloads().isEmpty());
    }
}
