/*
 * Runs one-time migration work for app upgrades and schema changes. upgradeViewer compares the
 * viewer version stored in the "UpgradePrefs" preferences with MainApplication.VIEWER_VERSION,
 * queues entitlement work for older versions and then records the current version. It also queues
 * background file clean-ups, each guarded by a done flag in the same preferences file.
 * upgradeDatabase applies schema steps that build on each other, chosen by the old schema version,
 * and each step is guarded by tableExists. A "cleanDataOnFirstUpgrade" asset under "library"
 * switches on the destructive paths in both methods.
 */
package com.aldero.toolkit.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.entitlement.EntitlementService;
import com.aldero.toolkit.utils.FileUtils;
import com.aldero.toolkit.utils.SharedPreferencesFactory;
import com.aldero.toolkit.utils.Version;
import com.aldero.toolkit.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A single shared instance whose four collaborators are set by field injection after the no-arg
 * constructor runs. The Runnable fields read those collaborators only when they run, not when the
 * object is built.
 */
@Singleton
public class UpgradeHelper {
    @Inject
    SharedPreferencesFactory _sharedPreferencesFactory;

    @Inject
    EntitlementService _entitlementService;

    @Inject
    FileUtils _fileUtils;

    @Inject
    BackgroundExecutor _backgroundExecutor;

    /**
     * Both clean-up checks run before the version comparison, so they are queued even when the
     * stored version already matches the current one.
     */
    public void upgradeViewer() {
        Version currentViewerVersion = MainApplication.VIEWER_VERSION;
        // A missing preference reads as "0.0.0", which marks either a fresh install or an install
        // from before versions were stored.
        Version oldViewerVersion = getOldVersion();

        cleanUpLegacyViewerFoliosIfNeeded();

        boolean foundCleanDataMarkerFile = false;
        try {
            // An IOException leaves the flag false, so the destructive clean-up is skipped when
            // the asset folder can't be listed.
            foundCleanDataMarkerFile = Arrays.asList(MainApplication.getAppContext().getAssets().list("library")).contains("cleanDataOnFirstUpgrade");
        } catch (IOException exception) {
            // ignore here; assume not found
        }
        if (foundCleanDataMarkerFile) {
            cleanUpAbrilFoliosIfNeeded();
        }

        if (!oldViewerVersion.equals(currentViewerVersion)) {
            // Version 0.0.0 without a stored entitlement ticket counts as a fresh install, and
            // nothing is queued. Version 0.0.0 with a ticket counts as an upgrade, and because it
            // is below both thresholds, re-registration and authentication are both queued.
            if (oldViewerVersion.equals(new Version(0, 0, 0)) && !oldPreferencesFound()) {
                // this is a fresh install.
                setCurrentVersion();
            } else {
                // this is an upgrade from viewer version < 31.3, re-register the device.
                if (oldViewerVersion.compareTo(new Version(31, 3)) < 0) {
                    _entitlementService.queueReregisterDevice();
                }
                // The thresholds are checked separately. For example, an old version of 30.0
                // queues both tasks, while a version between 31.3 and 31.4 queues only
                // authentication.
                if (oldViewerVersion.compareTo(new Version(31, 4)) < 0) {
                    _entitlementService.queueAuthenticate();
                }
                // The version is written only after the work is queued. It is written only when
                // the versions differ, so a matching version leaves the preferences unchanged.
                setCurrentVersion();
            }
        }
    }

    private boolean oldPreferencesFound() {
        String ticket;
        // The presence of a ticket in "EntitlementPrefs" is the only sign checked for an earlier
        // install.
        ticket = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE).getString("entitlementTicket", null);
        return ticket != null;
    }

    private Version getOldVersion() {

        String versionString = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE).getString("oldViewerVersion", "0.0.0");
        return Version.fromString(versionString);
    }

    private void setCurrentVersion() {
        SharedPreferences.Editor editor = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE).edit();
        editor.putString("oldViewerVersion", MainApplication.VIEWER_VERSION.toString());
        // apply() commits to memory at once and writes to disk in the background, so a later
        // getOldVersion in this process sees the new value.
        editor.apply();
    }

    /**
     * The steps add up. Every block whose threshold is above oldVersion runs, in order. For
     * example, oldVersion 3 runs the blocks for below 4, 5 and 6, and also the block for below 7
     * when the marker asset is present.
     */
    public void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            // Tables may not exist yet on an older database, so each change first checks for the
            // table.
            if (tableExists(db, "article")) {
                // rebuild the article table and copy its rows over
                db.execSQL("CREATE TABLE `article_temp` (`articleScrollPosition` BLOB " +
                        ", `orientations` VARCHAR " +
                        ", `title` VARCHAR " +
                        ", `description` TEXT " +
                        ", `author` VARCHAR " +
                        ", `kicker` VARCHAR " +
                        ", `hasPhoto` SMALLINT " +
                        ", `hasVideo` SMALLINT " +
                        ", `hasAudio` SMALLINT " +
                        ", `hasSlideshow` SMALLINT " +
                        ", `isAdvertisement` SMALLINT " +
                        ", `hideFromToc` SMALLINT " +
                        ", `portraitPages` INTEGER " +
                        ", `landscapePages` INTEGER " +
                        ", `portraitSmoothScrolling` SMALLINT " +
                        ", `landscapeSmoothScrolling` SMALLINT " +
                        ", `targetDimensions` BLOB " +
                        ", `formatVersion` BLOB " +
                        ", `targetViewerVersion` BLOB " +
                        ", `portraitThumbnail` VARCHAR " +
                        ", `landscapeThumbnail` VARCHAR " +
                        ", `tocThumbnail` VARCHAR " +
                        ", `lastUpdated` VARCHAR " +
                        ", `alwaysDisplayOverlays` SMALLINT " +
                        ", `enableZooming` SMALLINT " +
                        ", `collectionData` TEXT " +
                        ", `index` INTEGER " +
                        ", `id` VARCHAR " +
                        ", `folioId` VARCHAR " +
                        ", `section` VARCHAR " +
                        ", `downloadSize` BIGINT " +
                        ", `uncompressedSize` BIGINT " +
                        ", `md5` VARCHAR " +
                        ", `downloadPriority` VARCHAR " +
                        ", `currentServerVersion` INTEGER " +
                        ", `installedVersion` INTEGER " +
                        ", `isInstalled` SMALLINT " +
                        ", `currentStateChangingOperation` VARCHAR " +
                        ", `tempFile` BLOB " +
                        ", `localStorageId` VARCHAR " +
                        ", `localRoot` BLOB " +
                        ", PRIMARY KEY (`localStorageId`) );");
                // The copy is positional, so it works only if the old table has exactly these
                // columns in this order.
                db.execSQL("INSERT INTO `article_temp` SELECT * FROM `article`;");
                db.execSQL("DROP TABLE `article`;");
                // The rename happens last, so the original name returns only after the rows have
                // been copied and the old table dropped.
                db.execSQL("ALTER TABLE `article_temp` RENAME TO `article`;");
            }
            if (tableExists(db, "otherfoliopart")) {
                // rebuild the otherfoliopart table and copy its rows over
                db.execSQL("CREATE TABLE `otherfoliopart_temp` (`id` VARCHAR " +
                        ", `folioId` VARCHAR " +
                        ", `section` VARCHAR " +
                        ", `downloadSize` BIGINT " +
                        ", `uncompressedSize` BIGINT " +
                        ", `md5` VARCHAR " +
                        ", `downloadPriority` VARCHAR " +
                        ", `currentServerVersion` INTEGER " +
                        ", `installedVersion` INTEGER " +
                        ", `isInstalled` SMALLINT " +
                        ", `currentStateChangingOperation` VARCHAR " +
                        ", `tempFile` BLOB " +
                        ", `localStorageId` VARCHAR " +
                        ", `localRoot` BLOB " +
                        ", PRIMARY KEY (`localStorageId`) );");
                // This step has the same positional-copy requirement as the article rebuild.
                db.execSQL("INSERT INTO `otherfoliopart_temp` SELECT * FROM `otherfoliopart`;");
                db.execSQL("DROP TABLE `otherfoliopart`;");
                db.execSQL("ALTER TABLE `otherfoliopart_temp` RENAME TO `otherfoliopart`;");
            }
            db.execSQL("DROP TABLE IF EXISTS `partdownload`;");
        }
        if (oldVersion < 3) {
            if (tableExists(db, "folio")) {
                db.execSQL("ALTER TABLE `folio` ADD COLUMN `isInstantViewable` SMALLINT;");
                db.execSQL("ALTER TABLE `folio` ADD COLUMN `storeDescription` TEXT;");
            }
        }
        if (oldVersion < 4) {
            if (tableExists(db, "article")) {
                db.execSQL("ALTER TABLE `article` ADD COLUMN `isTrustedContent` SMALLINT;");
            }
            // this sql adds data for existing installed folios with entitlement type evaluated based
            // on the folio's isFree flag.
            if (tableExists(db, "folio")) {
                db.execSQL("ALTER TABLE `folio` ADD `downloadEntitlementType` VARCHAR;");
                // Only installed rows (installedVersion > -1) are filled. isFree 1 gives 'free',
                // isFree 0 copies entitlementType, and any other value, including NULL, leaves the
                // column NULL.
                db.execSQL("UPDATE `folio` SET `downloadEntitlementType` = CASE `isFree` WHEN 1 THEN 'free' WHEN 0 THEN `entitlementType` END WHERE `installedVersion` > -1;");
            }
        }
        if (oldVersion < 5) {
            if (tableExists(db, "folio")) {
                db.execSQL("ALTER TABLE `folio` ADD `priceAmountMicros` VARCHAR;");
                db.execSQL("ALTER TABLE `folio` ADD `priceCurrencyCode` VARCHAR;");
            }
        }
        if (oldVersion < 6) {
            // add columns that deal with volume management
            if (tableExists(db, "folio")) {
                // by default, all previously installed issues should be persisted and associated with the internal volume.
                db.execSQL("ALTER TABLE `folio` ADD `shouldPersist` SMALLINT;");
                // Every existing row is marked to persist, whether or not it is installed.
                db.execSQL("UPDATE `folio` SET `shouldPersist` = 1;");
                db.execSQL("ALTER TABLE `folio` ADD `volumeId` VARCHAR;");
                // Rows that aren't installed lose their localRoot and keep a NULL volumeId.
                // Installed rows are assigned the 'internal' volume.
                db.execSQL("UPDATE `folio` SET `localRoot` = NULL WHERE `installedVersion` == -1;");
                db.execSQL("UPDATE `folio` SET `volumeId` = 'internal' WHERE `installedVersion` > -1;");
            }
            if (tableExists(db, "article")) {
                // The article, section and otherfoliopart tables get the same two columns, but
                // they receive no volumeId value.
                db.execSQL("ALTER TABLE `article` ADD `shouldPersist` SMALLINT;");
                db.execSQL("UPDATE `article` SET `shouldPersist` = 1;");
                db.execSQL("ALTER TABLE `article` ADD `volumeId` VARCHAR;");
            }
            if (tableExists(db, "section")) {
                db.execSQL("ALTER TABLE `section` ADD `shouldPersist` SMALLINT;");
                db.execSQL("UPDATE `section` SET `shouldPersist` = 1;");
                db.execSQL("ALTER TABLE `section` ADD `volumeId` VARCHAR;");
            }
            if (tableExists(db, "otherfoliopart")) {
                db.execSQL("ALTER TABLE `otherfoliopart` ADD `shouldPersist` SMALLINT;");
                db.execSQL("UPDATE `otherfoliopart` SET `shouldPersist` = 1;");
                db.execSQL("ALTER TABLE `otherfoliopart` ADD `volumeId` VARCHAR;");
            }
        }
        // The same marker check as in upgradeViewer; an IOException again counts as not found.
        boolean foundCleanDataMarkerFile = false;
        try {
            foundCleanDataMarkerFile = Arrays.asList(MainApplication.getAppContext().getAssets().list("library")).contains("cleanDataOnFirstUpgrade");
        } catch (IOException exception) {
            // ignore here; assume not found
        }
        // This runs after all earlier steps, so when the marker is present, their changes to these
        // tables are discarded along with the data.
        if (oldVersion < 7 && foundCleanDataMarkerFile) {
            // Drop the old tables, leaving the database in a clean state.
            // We may not have existed before, so use DROP TABLE IF EXISTS.
            db.execSQL("DROP TABLE IF EXISTS `folio`;");
            db.execSQL("DROP TABLE IF EXISTS `article`;");
            db.execSQL("DROP TABLE IF EXISTS `otherfoliopart`;");
            db.execSQL("DROP TABLE IF EXISTS `section`;");
            db.execSQL("DROP TABLE IF EXISTS `foliodownload`;");
            db.execSQL("DROP TABLE IF EXISTS `sectiondownload`;");
            db.execSQL("DROP TABLE IF EXISTS `folioupdate`;");
            db.execSQL("DROP TABLE IF EXISTS `folioarchive`;");
            db.execSQL("DROP TABLE IF EXISTS `sectionupdate`;");
            db.execSQL("DROP TABLE IF EXISTS `subscription`;");
            db.execSQL("DROP TABLE IF EXISTS `foliopreviewrecord`;");
        }
    }


    /**
     * The query matches any sqlite_master entry with exactly this name, using SQLite's default
     * case-sensitive comparison. A null cursor counts as not found, and the cursor is closed on
     * both non-null paths.
     */
    private boolean tableExists(SQLiteDatabase db, String tableName) {
        Cursor c = db.rawQuery("SELECT `name` FROM `sqlite_master` WHERE `name` = ?;", new String[]{tableName});
        if (c != null) {
            if (c.getCount() > 0) {
                c.close();
                return true;
            }
            c.close();
        }
        return false;
    }

    /**
     * This task runs on the background executor. It deletes the ".library", ".previews" and
     * ".temp" directories under the app's external files directory when they exist as directories.
     */
    protected Runnable _cleanUpLegacyFolios = new Runnable() {
        @Override
        public void run() {
            SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
            File external = MainApplication.getAppContext().getExternalFilesDir(null);
            String[] cleanUpFolioDirs = {".library", ".previews", ".temp"};
            for (int i = 0; i < cleanUpFolioDirs.length; i++) {
                String path = cleanUpFolioDirs[i];
                File dir = _fileUtils.createFile(external, path);
                if (dir.exists() && dir.isDirectory()) {
                    _fileUtils.recursiveDelete(dir, null);
                }
            }
            // The done flag is set only after the loop finishes. If the process dies partway
            // through, the flag stays false and the task is queued again on a later call.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("cleanUpLegacyFoliosDone", true);
            editor.apply();
        }
    };

    /**
     * This is called from upgradeViewer on the caller's thread. It only reads the flag, and all
     * deletion happens in _cleanUpLegacyFolios.
     */
    protected void cleanUpLegacyViewerFoliosIfNeeded() {
        SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("cleanUpLegacyFoliosDone", false)) {
            _backgroundExecutor.execute(_cleanUpLegacyFolios);
        }
    }

    protected Runnable _cleanUpAbrilFolios = new Runnable() {
        @Override
        public void run() {
            SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
            File external = MainApplication.getAppContext().getExternalFilesDir(null);
            File cache = MainApplication.getAppContext().getCacheDir();

            // This deletes the whole external files directory and the cache directory, not only
            // folio content.
            _fileUtils.recursiveDelete(external, null);
            _fileUtils.recursiveDelete(cache, null);

            // As with the legacy clean-up, the flag is written only after both deletions return.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("cleanUpAbrilFoliosDone", true);
            editor.apply();
        }
    };

    /**
     * This is reached only when the marker asset exists. After the task has set its flag, it is
     * never queued again.
     */
    protected void cleanUpAbrilFoliosIfNeeded() {
        SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("cleanUpAbrilFoliosDone", false)) {
            _backgroundExecutor.execute(_cleanUpAbrilFolios);
        }
    }
}
