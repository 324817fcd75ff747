package com.aldero.toolkit.utils;

import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import javax.inject.Inject;

/** Class representing a specific location on a storage device. */
public class StorageLocation {

    @Inject
    FileUtils _fileUtils;

    @Inject
    StorageUtils _storageUtils;


    // ================================================================= //
    // Fields
    // ================================================================= //
    private String _volumeId = null;
    private Long _totalBytes = null;
    private final File _file;
    private final boolean _isInternal;


    // ================================================================= //
    // Constructors
    // ================================================================= //
    /**
     * @param file - file to represent
     * @throws IOException if the volume id or .nomedia file can't be written
     */
    StorageLocation(File file) throws IOException {
        // Injection is done by hand before any use, because instances are created with new and not
        // by the graph.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        if (file == null) {
            throw new NullPointerException("file must not be null");
        }

        _file = file;
        // The app's external files directory is what counts as internal here; it gets the fixed ID
        // "internal" and no marker files.
        _isInternal = _file.equals(MainApplication.getAppContext().getExternalFilesDir(null));

        _fileUtils.ensureDirExists(_file);

        // Read an existing volume id if present, otherwise generate one.
        if (!_isInternal) {
            boolean generateNewId = false;
            File volumeIdFile = _fileUtils.createFile(_file, ".volumeid");

            // Try read.
            if (volumeIdFile.exists()) {
                try {
                    String existingId = _fileUtils.readFirstLine(volumeIdFile, Charsets.UTF_8);
                    // An empty volume ID file reads back as null and is replaced with a new ID.
                    if (existingId == null) {
                        generateNewId = true;
                    } else {
                        _volumeId = existingId;
                    }
                } catch (IOException e) {
                    DpsLog.e(DpsLogCategory.UTILS, "Can't read volume id file");
                    generateNewId = true;
                }
            } else {
                generateNewId = true;
            }

            // Try write.
            if (generateNewId) {
                // A new random ID is persisted so the same volume keeps its identity across later
                // constructions.
                String newId = UUID.randomUUID().toString();
                try {
                    _fileUtils.write(newId.getBytes(Charsets.UTF_8), volumeIdFile);
                    _volumeId = newId;
                } catch (IOException e) {
                    DpsLog.e(DpsLogCategory.UTILS, "Can't write .volumeid file");
                    // Rethrown so the factory returns null instead of a location without an ID.
                    throw e;
                }
            }

            // Create the .nomedia if it doesn't exist.
            File nomediaFile = _fileUtils.createFile(_file, ".nomedia");
            if (!nomediaFile.exists()) {
                try {
                    _fileUtils.touch(nomediaFile);
                } catch (IOException e) {
                    DpsLog.e(DpsLogCategory.UTILS, "Can't write .nomedia file");
                    throw e;
                }
            }
        } else {
            _volumeId = "internal";
        }
    }

    /**
     * Construct a storage location for a volume ID without a local file.
     * @param volumeId - the volume ID
     * @param totalBytes - total bytes available
     */
    StorageLocation(String volumeId, long totalBytes) {
        // This form has no file; canWrite, getFreeBytes and getTotalBytes rely on the stored
        // values or on the null-file branches.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _volumeId = volumeId;
        _totalBytes = totalBytes;
        _isInternal = false;
        _file = null;
    }


    // ================================================================= //
    // Public Methods
    // ================================================================= //
    /** Return true if we can write to this storage location. */
    public boolean canWrite() {
        return _fileUtils.canWriteCompat(_file);
    }

    /** Returns the volume ID of this storage location. */
    public String getVolumeId() {
        return _volumeId;
    }

    /** Returns the number of bytes on this storage location. */
    public long getTotalBytes() {
        if (_totalBytes == null) {
            // The value is cached after the first call; without a file it is 0.
            _totalBytes = _file == null ? 0L : _file.getTotalSpace();
        }
        return _totalBytes;
    }

    /** Returns the amount of usable space on this storage location. */
    public long getFreeBytes() {
        // This is not cached, so every call queries the filesystem again.
        return _file == null ? 0L : _file.getUsableSpace();
    }

    /** Returns the file on this storage location. */
    public File getFile() {
        return _file;
    }

    /** Determine if this is internal storage. */
    public boolean isInternal() {
        return _isInternal;
    }

    /** Methods to allow use in Set or Map */
    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal locations hash the same.
        return Objects.hashCode(_file, _volumeId);
    }

    @Override
    public boolean equals(Object other) {
        boolean retVal = false;
        if (other instanceof StorageLocation) {
            StorageLocation otherStorage = (StorageLocation) other;
            retVal = Objects.equal(_file, otherStorage._file)
                    && Objects.equal(_volumeId, otherStorage._volumeId);
        }
        return retVal;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("file", _file)
            .add("volumedId", _volumeId)
            .toString();
    }
}
