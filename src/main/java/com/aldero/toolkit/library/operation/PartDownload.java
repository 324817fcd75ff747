/*
 * doWork runs three stages in fixed order: fetching the archive into the part's temp file,
 * checking it against the MD5 and unpacking it into the part's root. It then deletes the temp
 * file, checks once more for interruption and records the part as installed under the operation's
 * key. Each stage publishes its counter through a setter that clones the current Progress under
 * _progressLock and changes one field, so a Progress already passed to updateProgress is never
 * changed here afterwards. Pause and cancel are polled between reads and entries through
 * checkForInterruption and wasInterrupted.
 */
package com.aldero.toolkit.library.operation;

import com.aldero.toolkit.ViewerExceptionCode;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.distribution.DistributionService;
import com.aldero.toolkit.library.operation.exceptions.DistributionException;
import com.aldero.toolkit.library.operation.exceptions.PartDownloadException;
import com.aldero.toolkit.model.Folio;
import com.aldero.toolkit.model.FolioPart;
import com.aldero.toolkit.utils.FileUtils;
import com.aldero.toolkit.utils.HttpUtils;
import com.aldero.toolkit.utils.NetworkUtils;
import com.aldero.toolkit.utils.factories.StreamFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;

/**
 * Downloads one part (an article or another folio part) of a section from the distribution server
 * and installs it: the archive goes to the part's temp file, resuming at the bytes already there,
 * is checked against the part's MD5 and unpacked into the part's folder. The part is then marked
 * installed at its server version. Not persisted: the temp file, which the part keeps, is what
 * lets a later download resume.
 */
public class PartDownload extends Operation<PartDownload.Progress>
{
    /**
     * Byte counters of one part download, all measured against the part's download (archive) size.
     */
    public static class Progress implements Cloneable
    {
        /**
         * The total is fixed when the Progress is created. The three counters are package-visible,
         * so the enclosing setters can change them on a clone.
         */
        private final long _totalBytes;
        long _bytesDownloaded = 0;
        long _bytesValidated = 0;
        long _bytesExtracted = 0;

        public Progress(long totalBytes)
        {
            _totalBytes = totalBytes;
        }

        public long getTotalBytes()
        {
            return _totalBytes;
        }

        public long getBytesDownloaded()
        {
            return _bytesDownloaded;
        }

        public long getBytesValidated()
        {
            return _bytesValidated;
        }

        public long getBytesExtracted()
        {
            return _bytesExtracted;
        }

        /**
         * A shallow copy is enough because every field is a primitive long.
         */
        @Override
        public Progress clone()
        {
            try
            {
                return (Progress) super.clone();
            }
            catch (CloneNotSupportedException e)
            {
                // Can't happen, because the class implements Cloneable.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * 16 KiB per read and write in all three stages, also given as the stream buffer size.
     */
    private static final int BUFFER_SIZE = 16 * 1024;

    /**
     * Progress is signalled at most once per this many bytes, and at the end of each stage.
     */
    private static final long PROGRESS_STEP = 64 * 1024;

    @Inject
    DistributionService _distributionService;
    @Inject
    NetworkUtils _networkUtils;
    @Inject
    StreamFactory _streamFactory;
    @Inject
    FileUtils _fileUtils;

    private final FolioPart<?> _part;

    PartDownload(FolioPart<?> part)
    {
        super(true);
        _part = part;

        // Marks the operation as cancelable, pausable and determinate, since its Progress carries
        // a known total.
        _isCancelable = true;
        _isPausable = true;
        _isDeterminate = true;
    }

    @Override
    public void postConstruct()
    {
        // The base postConstruct runs first.
        super.postConstruct();
        // Registered only now: the part needs the id and signals that postConstruct creates.
        setOwner(_part);
    }

    public FolioPart<?> getPart()
    {
        return _part;
    }

    @Override
    protected void doWork() throws Throwable
    {
        // The folio is needed to open the distribution connection.
        Folio folio = _part.getFolio();
        if (folio == null)
        {
            throw new IllegalStateException("PartDownload for " + _part + " has no folio");
        }

        File tempFile;
        try
        {
            // Fetched with this operation's _key, the same key cleanUp and the installed flags
            // below use.
            tempFile = _part.getTempFile(_key);
        }
        catch (IOException e)
        {
            throw new PartDownloadException(ViewerExceptionCode.INTERNAL_FILESYSTEM_EXCEPTION,
                    "Unable to create the temp file for " + _part, e);
        }

        // Starts all counters at zero, with the part's download size as the total. Every later
        // setter clones this object.
        updateProgress(new Progress(_part.getDownloadSize()));

        download(folio, tempFile);
        validate(tempFile);
        extract(tempFile);

        if (!tempFile.delete())
        {
            DpsLog.w(DpsLogCategory.DOWNLOAD, "Unable to delete temp file %s", tempFile);
        }

        // A last check, so a pause or cancel that arrives after extraction still keeps the part
        // from being marked installed.
        checkForInterruption();

        // Both the version and the installed flag are set under _key, then written by one persist.
        _part.setInstalledVersion(_key, _part.getCurrentServerVersion());
        _part.setInstalled(_key, true);
        try
        {
            _part.persist();
        }
        catch (SQLException e)
        {
            // A failed persist is only logged. The files are already in place, so doWork still
            // returns normally.
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist %s after its download", _part);
        }
    }

    /**
     * Fetches the archive into the temp file, starting at the bytes it already holds. A pause
     * closes the connection; once resumed, the download reconnects at the current offset.
     */
    private void download(Folio folio, File tempFile) throws Throwable
    {
        // A download size of 0 or less disables the shortcut below, so the server is always asked.
        long total = _part.getDownloadSize();

        while (true)
        {
            checkForInterruption();

            if (!_networkUtils.isOnline())
            {
                throw new PartDownloadException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "The network is unavailable, cannot download " + _part);
            }

            // The temp file length is the resume offset. Example: 300000 bytes on disk give offset
            // 300000 for the new connection.
            long offset = tempFile.length();
            if (total > 0 && offset >= total)
            {
                // Everything is on disk already; the MD5 check tells whether it is sound.
                setDownloaded(total);
                return;
            }

            HttpURLConnection connection = _distributionService.createPartConnection(folio, _part.getId(), offset);
            if (connection == null)
            {
                throw new PartDownloadException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "Unable to open a connection for " + _part);
            }

            InputStream in = null;
            OutputStream out = null;
            boolean interrupted = false;
            try
            {
                int responseCode;
                try
                {
                    connection.connect();
                    responseCode = connection.getResponseCode();
                }
                catch (IOException e)
                {
                    throw new PartDownloadException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "Unable to connect for " + _part, e);
                }

                // 416 is HTTP Range Not Satisfiable. With offset 0 it is not taken as completion
                // and falls through to the failure below.
                if (responseCode == 416 && offset > 0)
                {
                    // The range starts at or past the end: the archive is complete on disk.
                    setDownloaded(offset);
                    return;
                }
                if (!HttpUtils.isHttpSuccessful(responseCode))
                {
                    // Any other unsuccessful code becomes a DistributionException carrying the URL
                    // and the code.
                    throw new DistributionException(ViewerExceptionCode.FULFILLMENT_ERROR, "Part download of " + _part.getId() + " failed. ",
                            null, connection.getURL(), responseCode);
                }

                // Without a partial answer the server sends the whole archive again.
                boolean append = offset > 0 && HttpUtils.canSupportRange(responseCode);
                // Example: offset 300000 with a range-capable response keeps appending and
                // counting from 300000. Otherwise the file is overwritten (append false) and
                // counting restarts at 0.
                long downloaded = append ? offset : 0;
                setDownloaded(downloaded);

                try
                {
                    in = connection.getInputStream();
                    out = _streamFactory.createFileOutputStream(tempFile, append, BUFFER_SIZE);
                }
                catch (IOException e)
                {
                    throw new PartDownloadException(ViewerExceptionCode.INTERNAL_FILESYSTEM_EXCEPTION, "Unable to write " + tempFile, e);
                }

                byte[] buffer = new byte[BUFFER_SIZE];
                // A signal is sent only once PROGRESS_STEP bytes have passed since the last one.
                // With full 16 KiB reads that is every fourth read.
                long lastSignalled = downloaded;
                while (true)
                {
                    // Checked before each read, so a pause or cancel stops within one buffer. The
                    // bytes already written stay in the temp file for the next connection.
                    if (wasInterrupted())
                    {
                        interrupted = true;
                        break;
                    }

                    int read;
                    try
                    {
                        read = in.read(buffer);
                    }
                    catch (IOException e)
                    {
                        // A read failure counts as network loss. What was written so far stays on
                        // disk to resume from.
                        throw new PartDownloadException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "Lost the connection while downloading " + _part, e);
                    }
                    if (read < 0)
                        break;

                    try
                    {
                        out.write(buffer, 0, read);
                    }
                    catch (IOException e)
                    {
                        // A write failure counts as a storage error rather than a network one.
                        throw new PartDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR, "Unable to write " + tempFile, e);
                    }
                    downloaded += read;
                    if (downloaded - lastSignalled >= PROGRESS_STEP)
                    {
                        setDownloaded(downloaded);
                        lastSignalled = downloaded;
                    }
                }

                try
                {
                    // Flushed even after an interruption, so the file length matches every counted
                    // byte, which the next loop's offset depends on.
                    out.flush();
                }
                catch (IOException e)
                {
                    throw new PartDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR, "Unable to write " + tempFile, e);
                }
                setDownloaded(downloaded);
            }
            finally
            {
                // The streams and the connection are released on every exit, thrown exceptions
                // included, so each loop opens a fresh connection.
                closeQuietly(in);
                closeQuietly(out);
                connection.disconnect();
            }

            // A normal end of stream finishes the stage. An interrupted one loops to reconnect
            // from the new file length.
            if (!interrupted)
            {
                return;
            }
            // Paused, cancelled or suspended: checkForInterruption at the top of the loop waits
            // for the resume or throws.
        }
    }

    /**
     * Checks the archive against the part's MD5, when the manifest gives one. A mismatching
     * archive is deleted so that the next attempt starts over.
     */
    private void validate(File tempFile) throws Throwable
    {
        checkForInterruption();

        // With no expected MD5 the check is skipped, and the stage is reported complete at the
        // file's length.
        String expected = _part.getMd5();
        if (expected == null || expected.length() == 0)
        {
            setValidated(tempFile.length());
            return;
        }

        MessageDigest digest;
        try
        {
            digest = _streamFactory.getMD5Digest();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new PartDownloadException(ViewerExceptionCode.INVALID_MD5, "MD5 is not available", e);
        }

        InputStream in = null;
        try
        {
            in = _streamFactory.createFileInputStream(tempFile, BUFFER_SIZE);
            byte[] buffer = new byte[BUFFER_SIZE];
            long validated = 0;
            long lastSignalled = 0;
            int read;
            while ((read = in.read(buffer)) >= 0)
            {
                digest.update(buffer, 0, read);
                validated += read;
                // Interruption is checked only at progress steps here, so a pause takes effect at
                // most one step past the last check.
                if (validated - lastSignalled >= PROGRESS_STEP)
                {
                    checkForInterruption();
                    setValidated(validated);
                    lastSignalled = validated;
                }
            }
            setValidated(validated);
        }
        catch (IOException e)
        {
            throw new PartDownloadException(ViewerExceptionCode.INTERNAL_FILESYSTEM_EXCEPTION, "Unable to read " + tempFile, e);
        }
        finally
        {
            closeQuietly(in);
        }

        // Compared without regard to case, after trimming the expected value, so uppercase hex or
        // a trailing space in the manifest still matches.
        String actual = toHex(digest.digest());
        if (!actual.equalsIgnoreCase(expected.trim()))
        {
            // Deleting brings the next attempt's offset back to 0, so it downloads the whole
            // archive again instead of resuming onto bad bytes.
            if (!tempFile.delete())
            {
                DpsLog.w(DpsLogCategory.DOWNLOAD, "Unable to delete temp file %s", tempFile);
            }
            throw new PartDownloadException(ViewerExceptionCode.INVALID_MD5,
                    "MD5 of " + _part + " is " + actual + ", expected " + expected);
        }
    }

    /**
     * Unpacks the archive into the part's folder, replacing what a previous attempt left there.
     */
    private void extract(File tempFile) throws Throwable
    {
        checkForInterruption();

        File root = _part.getRoot();
        if (root == null)
        {
            throw new PartDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR, "No storage location for " + _part);
        }
        // Clearing the root first removes the files of an earlier partial extraction, so only this
        // archive's entries remain.
        if (root.exists())
        {
            _fileUtils.recursiveDelete(root, null);
        }
        // mkdirs returns false when the folder already exists, so isDirectory decides success.
        if (!root.mkdirs() && !root.isDirectory())
        {
            throw new PartDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR, "Unable to create " + root);
        }

        // The trailing separator keeps a sibling folder whose name starts with the root's name
        // from passing the prefix check below.
        String rootPath = root.getCanonicalPath() + File.separator;
        // The archive size is the extraction total, matching the other two counters.
        long total = tempFile.length();
        ZipInputStream zip = null;
        try
        {
            zip = _streamFactory.createZipInputStream(_streamFactory.createFileInputStream(tempFile, BUFFER_SIZE));
            byte[] buffer = new byte[BUFFER_SIZE];
            long extracted = 0;
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null)
            {
                checkForInterruption();

                File target = new File(root, entry.getName());
                // Rejects any entry whose canonical path, with ".." segments and links resolved,
                // falls outside the root.
                if (!target.getCanonicalPath().startsWith(rootPath))
                {
                    throw new PartDownloadException(ViewerExceptionCode.EXTRACTION_EXCEPTION,
                            "Entry " + entry.getName() + " of " + _part + " lies outside its folder");
                }

                if (entry.isDirectory())
                {
                    target.mkdirs();
                }
                else
                {
                    File parent = target.getParentFile();
                    // Creates missing parent folders for archives that list files without their
                    // directory entries.
                    if (parent != null && !parent.isDirectory() && !parent.mkdirs())
                    {
                        throw new PartDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR, "Unable to create " + parent);
                    }
                    OutputStream out = null;
                    try
                    {
                        out = _streamFactory.createFileOutputStream(target, false, BUFFER_SIZE);
                        int read;
                        // zip.read returns -1 at the end of the current entry, not of the whole
                        // archive.
                        while ((read = zip.read(buffer)) >= 0)
                        {
                            out.write(buffer, 0, read);
                        }
                        out.flush();
                    }
                    finally
                    {
                        closeQuietly(out);
                    }
                }
                zip.closeEntry();

                // The compressed size is known once the entry is read; extraction is counted in
                // archive bytes, like the other two counters.
                if (entry.getCompressedSize() > 0)
                {
                    // Capped at the archive size. Example: entries of 40000 and 70000 compressed
                    // bytes in a 100000-byte archive report 40000, then 100000.
                    extracted = Math.min(total, extracted + entry.getCompressedSize());
                    setExtracted(extracted);
                }
            }
            // Entries with an unknown (-1) or zero compressed size add nothing, so this call
            // brings the counter to the full archive size.
            setExtracted(total);
        }
        catch (PartDownloadException e)
        {
            // Passes the stage's own errors through unchanged, ahead of the broader catches below.
            throw e;
        }
        catch (ZipException e)
        {
            // A malformed archive is deleted, so the next attempt downloads it afresh. Other IO
            // errors keep the archive, since they concern the target folder.
            deleteBrokenArchive(tempFile);
            throw new PartDownloadException(ViewerExceptionCode.EXTRACTION_EXCEPTION, "Unable to unpack " + _part, e);
        }
        catch (IOException e)
        {
            throw new PartDownloadException(ViewerExceptionCode.EXTRACTION_EXCEPTION, "Unable to unpack " + _part + " into " + root, e);
        }
        finally
        {
            closeQuietly(zip);
        }
    }

    private void deleteBrokenArchive(File tempFile)
    {
        if (!tempFile.delete())
        {
            DpsLog.w(DpsLogCategory.DOWNLOAD, "Unable to delete temp file %s", tempFile);
        }
    }

    /**
     * Cloning under _progressLock keeps concurrent setters from losing each other's counter, and
     * the previously published Progress stays untouched. setValidated and setExtracted work the
     * same way.
     */
    private void setDownloaded(long bytes)
    {
        synchronized (_progressLock)
        {
            Progress progress = getProgress().clone();
            progress._bytesDownloaded = bytes;
            updateProgress(progress);
        }
    }

    private void setValidated(long bytes)
    {
        synchronized (_progressLock)
        {
            Progress progress = getProgress().clone();
            progress._bytesValidated = bytes;
            updateProgress(progress);
        }
    }

    private void setExtracted(long bytes)
    {
        synchronized (_progressLock)
        {
            Progress progress = getProgress().clone();
            progress._bytesExtracted = bytes;
            updateProgress(progress);
        }
    }

    /**
     * A cancelled download leaves nothing behind: the partial archive goes.
     */
    @Override
    protected void cleanUp()
    {
        // Paused or failed downloads keep their temp file, so a later attempt resumes from its
        // length.
        if (isCancelled())
        {
            try
            {
                File tempFile = _part.getTempFile(_key);
                if (tempFile.exists() && !tempFile.delete())
                {
                    DpsLog.w(DpsLogCategory.DOWNLOAD, "Unable to delete temp file %s", tempFile);
                }
            }
            catch (IOException e)
            {
                DpsLog.w(DpsLogCategory.DOWNLOAD, e, "Unable to get the temp file of %s", _part);
            }
            catch (IllegalArgumentException e)
            {
                // The part has moved on to another key (its operation already completed).
                DpsLog.d(DpsLogCategory.DOWNLOAD, "No temp file to clean for %s", _part);
            }
        }
    }

    /**
     * Writes two lowercase hex digits per byte, high nibble first. Example: 0x0A gives "0a", and
     * -1 gives "ff" because each nibble is masked after the sign-extending shift.
     */
    private static String toHex(byte[] bytes)
    {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
        {
            builder.append(Character.forDigit((b >> 4) & 0xF, 16));
            builder.append(Character.forDigit(b & 0xF, 16));
        }
        return builder.toString();
    }

    /**
     * Close failures are only logged, so they never hide a stage's own result or exception.
     */
    private static void closeQuietly(java.io.Closeable closeable)
    {
        if (closeable != null)
        {
            try
            {
                closeable.close();
            }
            catch (IOException e)
            {
                DpsLog.w(DpsLogCategory.DOWNLOAD, e, "Unable to close a stream");
            }
        }
    }

    @Override
    public String toString()
    {
        return "[PartDownload " + getId() + " " + _part + "]";
    }
}
