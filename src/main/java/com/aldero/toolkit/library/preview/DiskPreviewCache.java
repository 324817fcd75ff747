/*
 * Keeps preview bitmaps as PNG files in one directory, with a database row per folio, orientation
 * and size that names the file and the preview version it was made from. cachePreview writes a
 * unique temporary file, then renames it into place and saves the row while holding the cache's
 * lock. getPreview and isCached look the row up under the same lock, and a row whose version no
 * longer matches the folio's, or whose file is gone, is deleted along with its file. trimCache
 * drops rows and files of folios not kept, and a sweep started by the constructor deletes files
 * that no row names. RecordManager creates the table on first access and runs every query.
 */
package com.aldero.toolkit.library.preview;

import android.graphics.Bitmap;

import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.image.BitmapFactory;
import com.aldero.toolkit.image.RefCountedBitmap;
import com.aldero.toolkit.model.Folio;
import com.aldero.toolkit.model.Orientation;
import com.aldero.toolkit.persistence.ApplicationOpenHelper;
import com.aldero.toolkit.utils.FileUtils;
import com.aldero.toolkit.utils.concurrent.BackgroundExecutor;
import com.aldero.toolkit.utils.factories.StreamFactory;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A cache that stores previews as PNG files in a directory, with one {@link FolioPreviewRecord}
 * per descriptor saying which file holds it and which preview version it is. A record whose
 * version is not the folio's current one is stale: it and its file are deleted when found.
 */
class DiskPreviewCache implements PreviewCache
{
    private static final String FILE_SUFFIX = ".png";
    private static final String TEMP_FILE_SUFFIX = ".tmp";
    /**
     * 60 * 1000 ms is one minute; a temporary file younger than this is taken to be still in the
     * middle of a write, and the sweep spares it.
     */
    private static final long TEMP_FILE_MAX_AGE_MS = 60 * 1000;

    private final File _cacheDirectory;
    private final RecordManager _recordManager;
    private final FileUtils _fileUtils;
    private final StreamFactory _streamFactory;
    private final BitmapFactory _bitmapFactory;

    public DiskPreviewCache(File cacheDirectory, RecordManager recordManager, FileUtils fileUtils,
            StreamFactory streamFactory, BitmapFactory bitmapFactory, BackgroundExecutor executor)
    {
        _cacheDirectory = cacheDirectory;
        _recordManager = recordManager;
        _fileUtils = fileUtils;
        _streamFactory = streamFactory;
        _bitmapFactory = bitmapFactory;

        // Files left behind by writes that never finished, or whose records are gone, are swept
        // away in the background.
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                deleteUnrecordedFiles();
            }
        });
    }

    @Override
    public RefCountedBitmap getPreview(PreviewDescriptor descriptor) throws InterruptedException
    {
        // Only the file is taken under the lock; the decode runs outside it, so other cache calls
        // are not held up while a large PNG is read.
        File imageFile;
        synchronized (this)
        {
            FolioPreviewRecord record = findCurrentRecord(descriptor);
            if (record == null)
            {
                return null;
            }
            imageFile = record.cachedImageFile;
        }
        // Thread.interrupted clears the flag before throwing, which lets a preempted caller give
        // up before the costly decode.
        if (Thread.interrupted())
        {
            throw new InterruptedException();
        }

        RefCountedBitmap bitmap = _bitmapFactory.decodeFile(imageFile.getAbsolutePath());
        if (bitmap == null)
        {
            // The file is damaged or was trimmed meanwhile; the record goes as well.
            DpsLog.w(DpsLogCategory.PREVIEW_IMAGES, "[Disk Preview Cache] [%s] Could not decode %s.", descriptor, imageFile);
            synchronized (this)
            {
                // The record is looked up again because another thread may have cached a new file
                // for this descriptor between the two locked sections. Only a record still naming
                // the file that failed is deleted, so a fresh write is kept.
                FolioPreviewRecord record = findCurrentRecord(descriptor);
                if (record != null && imageFile.equals(record.cachedImageFile))
                {
                    deleteRecord(record);
                }
            }
            return null;
        }
        DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[Disk Preview Cache] [%s] Found on disk.", descriptor);
        return bitmap;
    }

    @Override
    public boolean cachePreview(RefCountedBitmap bitmap, PreviewDescriptor descriptor)
    {
        Folio folio = descriptor.folio;
        // The version is read once, so the file name and the record carry the same number. If the
        // folio's version moves on during the write, the record is found stale at its next lookup.
        int version = getCurrentVersion(descriptor);
        // A null result is treated as a directory that could not be made, and nothing is written.
        if (_fileUtils.ensureDirExists(_cacheDirectory) == null)
        {
            return false;
        }

        // Written to a temporary file first, so the cache file is either complete or absent. The
        // temporary name is unique: the prefetcher and the provider may cache the same preview at once.
        File imageFile = _fileUtils.createFile(_cacheDirectory, getFileName(descriptor, version));
        File tempFile = null;
        OutputStream out = null;
        try
        {
            // The prefix is the final file name plus a dot, and the library inserts a unique part
            // before the .tmp suffix, which the sweep checks for.
            tempFile = File.createTempFile(imageFile.getName() + ".", TEMP_FILE_SUFFIX, _cacheDirectory);
            out = _streamFactory.createFileOutputStream(tempFile, false);
            // A false return from compress becomes an IOException so that the cleanup in the catch
            // below runs.
            if (!bitmap.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out))
            {
                throw new IOException("Could not compress the preview.");
            }
            // Closing inside the try makes a failed flush count as a failed write rather than
            // leaving a short file behind.
            out.close();
            out = null;
        }
        catch (IOException e)
        {
            DpsLog.w(DpsLogCategory.PREVIEW_IMAGES, e, "[Disk Preview Cache] [%s] Could not write %s.", descriptor, tempFile);
            // The stream may still be open when compress fails; tempFile is still null if
            // createTempFile itself threw.
            closeQuietly(out);
            if (tempFile != null)
            {
                tempFile.delete();
            }
            return false;
        }

        synchronized (this)
        {
            // On a failed rename only the temporary file goes; any earlier file and its row are
            // left as they were.
            if (!tempFile.renameTo(imageFile))
            {
                DpsLog.w(DpsLogCategory.PREVIEW_IMAGES, "[Disk Preview Cache] [%s] Could not move %s.", descriptor, tempFile);
                tempFile.delete();
                return false;
            }
            try
            {
                FolioPreviewRecord record = _recordManager.findRecord(folio.getId(), descriptor.orientation,
                        descriptor.dimensions.width, descriptor.dimensions.height);
                if (record == null)
                {
                    record = new FolioPreviewRecord();
                    record.folioId = folio.getId();
                    record.orientation = descriptor.orientation;
                    record.width = descriptor.dimensions.width;
                    record.height = descriptor.dimensions.height;
                }
                else if (record.cachedImageFile != null && !record.cachedImageFile.equals(imageFile))
                {
                    // A record naming another file, for example one for version 2 while version 3
                    // is being saved, loses that file, because the record will no longer point at
                    // it. A file with the same name is not deleted, since the rename has just
                    // replaced it.
                    record.cachedImageFile.delete();
                }
                record.version = version;
                record.cachedImageFile = imageFile;
                _recordManager.save(record);
            }
            catch (SQLException e)
            {
                DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "[Disk Preview Cache] [%s] Could not record %s.", descriptor, imageFile);
                // The new file is deleted when its row cannot be saved, so it does not sit on disk
                // without a row until the next sweep.
                imageFile.delete();
                return false;
            }
        }
        DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[Disk Preview Cache] [%s] Cached in %s.", descriptor, imageFile);
        return true;
    }

    @Override
    public synchronized boolean isCached(PreviewDescriptor descriptor)
    {
        return findCurrentRecord(descriptor) != null;
    }

    @Override
    public void trimCache(Collection<Folio> foliosToKeep) throws InterruptedException
    {
        Set<String> folioIdsToKeep = new HashSet<String>(foliosToKeep.size());
        for (Folio folio : foliosToKeep)
        {
            folioIdsToKeep.add(folio.getId());
        }
        List<FolioPreviewRecord> records;
        // The records are read under the lock, but each deletion takes the lock on its own. Other
        // cache calls can therefore run between deletions, and an interrupt can end the trim part
        // way through.
        synchronized (this)
        {
            try
            {
                records = _recordManager.getAllRecords();
            }
            catch (SQLException e)
            {
                DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "[Disk Preview Cache] Could not read the records to trim.");
                return;
            }
        }
        for (FolioPreviewRecord record : records)
        {
            if (Thread.interrupted())
            {
                throw new InterruptedException();
            }
            if (!folioIdsToKeep.contains(record.folioId))
            {
                synchronized (this)
                {
                    deleteRecord(record);
                }
            }
        }
    }

    /**
     * Returns the record of the descriptor if it holds the folio's current preview version and its
     * file exists; a record that does not is deleted.
     */
    private FolioPreviewRecord findCurrentRecord(PreviewDescriptor descriptor)
    {
        try
        {
            FolioPreviewRecord record = _recordManager.findRecord(descriptor.folio.getId(), descriptor.orientation,
                    descriptor.dimensions.width, descriptor.dimensions.height);
            if (record == null)
            {
                return null;
            }
            // For example, a record at version 2 for a folio whose portrait version is now 3 is
            // deleted, and the caller sees a miss; a record whose file has vanished is handled the
            // same way.
            if (record.version != getCurrentVersion(descriptor) || record.cachedImageFile == null
                    || !record.cachedImageFile.exists())
            {
                deleteRecord(record);
                return null;
            }
            return record;
        }
        catch (SQLException e)
        {
            DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "[Disk Preview Cache] [%s] Could not read the record.", descriptor);
            // A database error counts as a miss, and the record is left in place.
            return null;
        }
    }

    /**
     * Callers hold the cache's lock. The file goes first; if deleting the row then fails, the row
     * names a missing file, and the next lookup finds it and tries again.
     */
    private void deleteRecord(FolioPreviewRecord record)
    {
        if (record.cachedImageFile != null)
        {
            record.cachedImageFile.delete();
        }
        try
        {
            _recordManager.delete(record);
        }
        catch (SQLException e)
        {
            DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "[Disk Preview Cache] Could not delete the record of %s.", record.cachedImageFile);
        }
    }

    /**
     * Runs under the cache's lock, so no row is saved or deleted during the sweep. Temporary files
     * are written outside the lock, which is why their age is checked. listFiles gives null when
     * the directory is missing or cannot be read.
     */
    private synchronized void deleteUnrecordedFiles()
    {
        File[] files = _cacheDirectory.listFiles();
        if (files == null || files.length == 0)
        {
            return;
        }
        Set<File> recordedFiles = new HashSet<File>();
        try
        {
            for (FolioPreviewRecord record : _recordManager.getAllRecords())
            {
                if (record.cachedImageFile != null)
                {
                    recordedFiles.add(record.cachedImageFile);
                }
            }
        }
        catch (SQLException e)
        {
            DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "[Disk Preview Cache] Could not read the records to sweep.");
            return;
        }
        long now = System.currentTimeMillis();
        for (File file : files)
        {
            // A recent temporary file may still be being written.
            boolean beingWritten = file.getName().endsWith(TEMP_FILE_SUFFIX) && now - file.lastModified() < TEMP_FILE_MAX_AGE_MS;
            // For example, an unrecorded .tmp file changed 30 s ago is kept, while one changed 90
            // s ago, or any unrecorded .png, is deleted.
            if (!recordedFiles.contains(file) && !beingWritten)
            {
                _fileUtils.recursiveDelete(file, null);
            }
        }
    }

    private static int getCurrentVersion(PreviewDescriptor descriptor)
    {
        // Any orientation other than PORTRAIT uses the landscape version.
        return (descriptor.orientation == Orientation.PORTRAIT)
                ? descriptor.folio.getPortraitPreviewVersion()
                : descriptor.folio.getLandscapePreviewVersion();
    }

    /**
     * A name unique to the descriptor and version; the folio id is reduced to characters safe in
     * file names, with its hash code keeping reduced ids apart.
     */
    private static String getFileName(PreviewDescriptor descriptor, int version)
    {
        String folioId = descriptor.folio.getId();
        // For example, ids "a/b c" and "a:b c" both reduce to "a_b_c". The hex hash code that
        // follows usually tells them apart, and the orientation, size and version complete the
        // name.
        return folioId.replaceAll("[^A-Za-z0-9_-]", "_") + "_" + Integer.toHexString(folioId.hashCode()) + "_"
                + descriptor.orientation + "_" + descriptor.dimensions.width + "x" + descriptor.dimensions.height + "_v"
                + version + FILE_SUFFIX;
    }

    private static void closeQuietly(OutputStream out)
    {
        if (out != null)
        {
            try
            {
                out.close();
            }
            catch (IOException ignore)
            {
            }
        }
    }

    /**
     * Stores the {@link FolioPreviewRecord} rows, creating their table on first use.
     */
    static class RecordManager
    {
        private final ApplicationOpenHelper _helper;
        /**
         * Set on the first call to getDao and reused for every later query.
         */
        private Dao<FolioPreviewRecord, Integer> _dao = null;

        RecordManager(ApplicationOpenHelper helper)
        {
            _helper = helper;
        }

        FolioPreviewRecord findRecord(String folioId, Orientation orientation, int width, int height) throws SQLException
        {
            Map<String, Object> key = new HashMap<String, Object>();
            key.put("folioId", folioId);
            key.put("orientation", orientation);
            key.put("width", width);
            key.put("height", height);
            // The values are passed as query arguments.
            List<FolioPreviewRecord> records = getDao().queryForFieldValuesArgs(key);
            // If several rows match the key, the first one returned is used.
            return records.isEmpty() ? null : records.get(0);
        }

        List<FolioPreviewRecord> getAllRecords() throws SQLException
        {
            return getDao().queryForAll();
        }

        void save(FolioPreviewRecord record) throws SQLException
        {
            // Inserts the record, or updates the row with the same id when it already exists.
            getDao().createOrUpdate(record);
        }

        void delete(FolioPreviewRecord record) throws SQLException
        {
            getDao().delete(record);
        }

        /**
         * Synchronized so two threads cannot both create the table and DAO at once;
         * createTableIfNotExists leaves a table that already exists alone.
         */
        private synchronized Dao<FolioPreviewRecord, Integer> getDao() throws SQLException
        {
            if (_dao == null)
            {
                ConnectionSource connectionSource = _helper.getConnectionSource();
                TableUtils.createTableIfNotExists(connectionSource, FolioPreviewRecord.class);
                _dao = DaoManager.createDao(connectionSource, FolioPreviewRecord.class);
            }
            return _dao;
        }
    }
}
