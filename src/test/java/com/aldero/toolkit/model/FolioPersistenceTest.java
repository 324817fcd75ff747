/*
 * Checks that folios, with their sections, articles and other parts, are written to the database
 * and read back after restartApplication. It also checks that a server entitlement change reaches
 * the folio as property changes, and that a version 1 database is upgraded on start. Before each
 * test the billing and measurement stubs are reset and the LibraryModel is read by reflection from
 * the graph's LibraryViewModel. A restart builds a new model, so libraryModel() has to be called
 * again afterwards.
 */
package com.aldero.toolkit.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.InAppBillingService;
import com.aldero.toolkit.ServerTestCase;
import com.aldero.toolkit.library.model.LibraryModel;
import com.aldero.toolkit.library.model.LibraryViewModel;
import com.aldero.toolkit.library.operation.Operation;
import com.aldero.toolkit.library.operation.OperationState;
import com.aldero.toolkit.model.vo.ArticleDescriptor;
import com.aldero.toolkit.model.vo.FolioDescriptor;
import com.aldero.toolkit.model.vo.SectionDescriptor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The library's folios, with their sections and parts, kept in the database across a restart of
 * the application.
 */
public class FolioPersistenceTest extends ServerTestCase {

    private LibraryModel _model;

    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        // Looks the field up on the given type rather than on the owner's runtime class, so it
        // works even when the owner is a subclass.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private LibraryModel libraryModel() throws Exception {
        return (LibraryModel) field(LibraryViewModel.class, graph().get(LibraryViewModel.class), "_libraryModel");
    }

    private void run(Operation<?> operation) throws Exception {
        assertNotNull(operation);
        // Unlike the other test classes, waits for done only and then requires COMPLETED, without
        // waiting for the model to release the operation.
        waitFor(operation::isDone, 20000);
        assertEquals(String.valueOf(operation.getThrowable()), OperationState.COMPLETED, operation.getState());
    }

    @Before
    public void openLibrary() throws Exception {
        InAppBillingService.reset();
        PurchasingManager.reset();
        ADMS_Measurement.sharedInstance(app()).clearSentHits();
        _model = libraryModel();
    }

    /**
     * Every part gets server version 1 and download size 100; index and title may be null, as for
     * the resources part.
     */
    private static ArticleDescriptor part(String id, String section, Integer index, String title) {
        ArticleDescriptor part = new ArticleDescriptor();
        part.id = id;
        part.section = section;
        part.index = index;
        part.title = title;
        part.serverVersion = 1;
        part.downloadSize = 100L;
        return part;
    }

    /** The manifest of the free issue as a download applies it: two sections, two articles, a resource. */
    private static FolioDescriptor manifest() {
        FolioDescriptor manifest = new FolioDescriptor();
        manifest.id = "free-issue";
        manifest.downloadSize = 300L;
        for (String name : new String[] {"", "features"}) {
            SectionDescriptor section = new SectionDescriptor();
            section.name = name;
            section.serverVersion = 1;
            manifest.sectionDescriptors.add(section);
        }
        manifest.articleDescriptors.add(part("feature", "features", 1, "Feature"));
        manifest.articleDescriptors.add(part("cover", "", 0, "Cover"));
        manifest.articleDescriptors.add(part("resources", "", null, null));
        return manifest;
    }

    @Test
    public void folioWithSectionsAndPartsIsLoadedBackAfterRestart() throws Exception {
        run(_model.update());
        Folio folio = _model.getFolios().get("free-issue");
        // The folio's own modificationKey is passed to updateWith, which must report that the
        // manifest was applied.
        assertTrue(folio.updateWith(folio.modificationKey, manifest()));
        folio.setInstalledVersion(folio.modificationKey, 1);
        ScrollPosition position = new ScrollPosition(12, 1, 1, 1);
        folio.setScrollPosition(position, this, false);
        // Written to the database explicitly before the restart; nothing else in the test saves
        // the folio.
        folio.persist();

        restartApplication();
        LibraryModel model = libraryModel();
        // A new model and new folio objects after the restart; every value below has to come from
        // the database.
        assertNotSame(_model, model);
        assertEquals(2, model.getFolios().size());
        Folio loaded = model.getFolios().get("free-issue");
        assertNotSame(folio, loaded);
        assertEquals(folio.getLocalStorageId(), loaded.getLocalStorageId());
        assertEquals("Sample Monthly", loaded.getMagazineTitle());
        assertEquals("Issue 1", loaded.getFolioNumber());
        assertEquals(folio.getDate(), loaded.getDate());
        assertEquals(folio.getFormatVersion(), loaded.getFormatVersion());
        assertEquals(folio.getTargetDimensions(), loaded.getTargetDimensions());
        assertEquals(folio.getSupportedOrientations(), loaded.getSupportedOrientations());
        assertTrue(loaded.isFree());
        assertEquals(1, loaded.getInstalledVersion());
        assertEquals(300, loaded.getDownloadSize());
        assertEquals(position, loaded.getScrollPosition());
        assertEquals(new HashSet<String>(Arrays.asList("", "features")), loaded.getSections().keySet());
        // The default section holds cover and resources; feature is in the features section.
        assertEquals(new HashSet<String>(Arrays.asList("cover", "resources")), loaded.getSections().get("").getPartsMap().keySet());
        assertTrue(loaded.getSections().get("").getPartsMap().get("resources") instanceof OtherFolioPart);
        List<String> titles = new ArrayList<String>();
        for (Article article : loaded.getArticles()) {
            titles.add(article.getTitle());
            assertSame(loaded, article.getFolio());
            // Each loaded article points back to the loaded folio and to its own loaded section.
            assertSame(loaded.getSections().get(article.getId().equals("cover") ? "" : "features"), article.getSection());
        }
        // Titles come back in index order (Cover at 0, Feature at 1), not in manifest order; the
        // resources part carries no title and is not an article.
        assertEquals(Arrays.asList("Cover", "Feature"), titles);
    }

    @Test
    public void entitlementFromServerIsDispatchedAsFolioChanges() throws Exception {
        run(_model.update());
        Folio paid = _model.getFolios().get("paid-issue");
        assertFalse(paid.canDownload());
        assertTrue(paid.canPurchase());
        List<String> changed = new ArrayList<String>();
        // Collects the property names of every change batch; each change must concern the paid
        // folio itself.
        paid.getChangedSignal().add(changes -> {
            for (PropertyChange<Folio> change : changes) {
                assertSame(paid, change.getChangedObject());
                changed.add(change.getPropertyName());
            }
        });

        server.grantEntitlement("paid-issue");
        run(_model.update());
        // After the grant, an update must report the entitlement type together with both flags it
        // drives.
        assertTrue(changed.toString(), changed.containsAll(Arrays.asList("entitlementType", "canDownload", "canPurchase")));
        assertTrue(paid.canDownload());
        assertFalse(paid.canPurchase());
    }

    /**
     * Columns shared by all three tables, appended after each table's own columns.
     */
    private static final String CONTENT = "currentServerVersion, installedVersion, isInstalled,"
            + " currentStateChangingOperation, tempFile, localStorageId, localRoot";

    /**
     * An installed free folio in a database of version 1: tables as the entities have them less
     * the columns that UpgradeHelper adds, the article columns in the order its rebuild copies.
     */
    private void writeVersion1Database() {
        // Deletes the app database first, then builds a fresh one by hand with untyped columns.
        app().deleteDatabase("com.aldero.toolkit.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app().getDatabasePath("com.aldero.toolkit.db"), null);
        db.execSQL("CREATE TABLE folio (id, productId, issueId, magazineTitle, folioNumber, description, date, filter,"
                + " subpath, price, isFree, entitlementType, subscriberId, subscriberType, formatVersion, targetViewerVersion,"
                + " orientation, isRightBinding, targetDimensions, landscapePreviewVersion, portraitPreviewVersion,"
                + " distributionState, downloadSize, folioScrollPosition, " + CONTENT + ")");
        db.execSQL("CREATE TABLE section (name, landscapePreview, portraitPreview, folioId, " + CONTENT + ")");
        db.execSQL("CREATE TABLE article (articleScrollPosition, orientations, title, description, author, kicker,"
                + " hasPhoto, hasVideo, hasAudio, hasSlideshow, isAdvertisement, hideFromToc, portraitPages, landscapePages,"
                + " portraitSmoothScrolling, landscapeSmoothScrolling, targetDimensions, formatVersion, targetViewerVersion,"
                + " portraitThumbnail, landscapeThumbnail, tocThumbnail, lastUpdated, alwaysDisplayOverlays, enableZooming,"
                + " collectionData, `index`, id, folioId, section, downloadSize, uncompressedSize, md5, downloadPriority, "
                + CONTENT + ")");
        // The folio's localStorageId 'f1' is what the section's folioId refers to, and the article
        // refers to the section through 's1'; the entitlement type is NULL while isFree is 1.
        db.execSQL("INSERT INTO folio (id, magazineTitle, isFree, entitlementType, downloadSize, currentServerVersion,"
                + " installedVersion, isInstalled, localStorageId) VALUES ('old-issue', 'Old Monthly', 1, NULL, 10, 1, 1, 1, 'f1')");
        db.execSQL("INSERT INTO section (name, folioId, currentServerVersion, installedVersion, isInstalled, localStorageId)"
                + " VALUES ('', 'f1', 1, 1, 1, 's1')");
        db.execSQL("INSERT INTO article (title, `index`, id, folioId, section, downloadSize, currentServerVersion,"
                + " installedVersion, isInstalled, localStorageId) VALUES ('Old cover', 0, 'cover', 'f1', 's1', 10, 1, 1, 1, 'a1')");
        // With version 1 set, the app's database helper upgrades this file when it next opens it.
        db.setVersion(1);
        db.close();
    }

    @Test
    public void installedFolioOfAVersion1DatabaseIsUpgradedIntoTheLibrary() throws Exception {
        writeVersion1Database();
        restartApplication();
        Folio folio = libraryModel().getFolios().get("old-issue");
        assertEquals("Old Monthly", folio.getMagazineTitle());
        assertTrue(folio.isInstalled());
        // The upgrade fills in internal storage as the volume and derives a free download
        // entitlement from isFree with no entitlement type.
        assertEquals("internal", folio.getVolumeId());
        assertEquals("free", folio.getDownloadEntitlementType());
        Article cover = folio.getArticles().get(0);
        assertEquals("Old cover", cover.getTitle());
        assertSame(folio.getSections().get(""), cover.getSection());

        // The descriptor carries no section or index, yet the update must change the cover's
        // title.
        ArticleDescriptor retitled = part("cover", null, null, "New cover");
        assertTrue(cover.updateWith(folio.modificationKey, retitled));
        folio.setScrollPosition(new ScrollPosition(5, 0, 0, 0), this, false);
        folio.persist();
        restartApplication();
        Folio loaded = libraryModel().getFolios().get("old-issue");
        // Both the new scroll position and the changed title survive a further restart, so the
        // upgraded rows accept new writes.
        assertEquals(5, loaded.getScrollPosition().getOffset());
        assertEquals("New cover", loaded.getArticles().get(0).getTitle());
    }
}
