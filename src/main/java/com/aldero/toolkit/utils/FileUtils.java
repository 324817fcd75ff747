/*
 * Injectable, stateless wrapper around file system operations: building File objects, recursive
 * deletion, directory creation, storage-state checks, Unicode path normalization and
 * human-readable sizes. Most methods are thin calls into java.io.File, StatFs or Guava's Files.
 * The unit names are loaded from app resources when the class is initialised, so MainApplication
 * must be able to supply resource strings before this class is first used.
 */
package com.aldero.toolkit.utils;

import android.os.Environment;
import android.os.StatFs;
import android.support.v4.os.EnvironmentCompat;
import android.util.Pair;

import com.google.common.io.Files;
import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.R;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.Normalizer;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FileUtils {
    /**
     * Order matters: NFD is tried before NFC in normalizeUnicodeInFilePath.
     */
    private static final Normalizer.Form[] UNICODE_NORMALIZATION_FORMS = {Normalizer.Form.NFD, Normalizer.Form.NFC};
    /**
     * Indexed by the power of 1024 computed in getReadableFileSize, so index 0 is bytes and index
     * 4 is terabytes.
     */
    private static final String[] FILE_SIZE_UNITS = {
            MainApplication.getResourceString(R.string.file_size_byte),
            MainApplication.getResourceString(R.string.file_size_kilobyte),
            MainApplication.getResourceString(R.string.file_size_megabyte),
            MainApplication.getResourceString(R.string.file_size_gigabyte),
            MainApplication.getResourceString(R.string.file_size_terabyte)
    };

    @Inject
    public FileUtils() { }

    /**
     * Deletes children depth-first before the node itself. The filter decides which files are
     * deleted, and null means all of them. A file the filter rejects is left in place but still
     * counts as success, so its parent directory is attempted anyway and file.delete() returns
     * false while the directory is non-empty.
     */
    public boolean recursiveDelete(File file, FileFilter filter) {
        if (file == null) {
            throw new NullPointerException();
        }
        boolean success = true;
        if (file.isDirectory()) {
            // listFiles returns null on an I/O error, and such a directory is then treated as
            // empty.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    boolean result = recursiveDelete(child, filter);
                    // Recursion carries on through the remaining children after a failure, so as
                    // much as possible is still deleted.
                    if (success && !result) {
                        success = false;
                    }
                }
            }
        }
        if (success && (filter == null || filter.accept(file))) {
            return file.delete();
        }
        return success;
    }

    public File createTempFile(String prefix, String suffix, File directory) throws IOException {
        return File.createTempFile(prefix, suffix, directory);
    }

    public File createFile(String fileName) {
        return new File(fileName);
    }

    public File createFile(File parent, String file) {
        return new File(parent, file);
    }

    /**
     * Joins with the separator without checking childPath, so "/a" with "x" gives "/a/x".
     */
    public File appendPathToFile(File f, String childPath) {
        return createFile(f.getAbsolutePath() + File.separatorChar + childPath);
    }

    public StatFs createStatFs(String filePath) {
        return new StatFs(filePath);
    }

    public boolean pathExists(String filePath) {
        File f = new File(filePath);
        return f.exists();
    }

    /**
     * Normalizes the unicode representation of the input {@code filePath}. Supports the unicode
     * normalization forms in {@link #UNICODE_NORMALIZATION_FORMS}. Returns the normalized filePath
     * if it's different from the input and if it exists, otherwise returns the input
     * {@code filePath}.
     */
    public String normalizeUnicodeInFilePath(String filePath) {
        // Alternative forms are only searched when the path as given does not exist; an existing
        // path is returned unchanged.
        if (!pathExists(filePath)) {
            for (Normalizer.Form unf : UNICODE_NORMALIZATION_FORMS) {
                // For example, a name with a precomposed "é" is not in NFD, so its decomposed form
                // is tested on disk; the first form that exists wins.
                if (!Normalizer.isNormalized(filePath, unf)) {
                    String normalizedFilePath = Normalizer.normalize(filePath, unf);
                    if (pathExists(normalizedFilePath)) {
                        filePath = normalizedFilePath;
                        break;
                    }
                }
            }
        }
        return filePath;
    }

    /** Returns a pair of the abbreviated file size and the abbreviation. For example. "123.4", "MB". */
    public Pair<String, String> getReadableFileSize(long fileSize) {
        // Zero and negative sizes return ("0", "") with no unit, which also keeps log10 away from
        // non-positive input.
        if (fileSize <= 0) {
            return new Pair<String, String>("0", "");
        }

        // For 1,500,000 bytes: log10 is about 6.176, divided by about 3.010 gives 2.05, truncated
        // to unit 2; then 1,500,000 / 1,048,576 is about 1.43, which the "#,##0.#" pattern formats
        // as "1.4" with the megabyte label.
        int unit = (int) (Math.log10(fileSize) / Math.log10(1024));
        DecimalFormat decimalFormatter = new DecimalFormat("#,##0.#");

        return new Pair<String, String>(decimalFormatter.format(fileSize / Math.pow(1024, unit)), FILE_SIZE_UNITS[unit]);
    }

    /**
     * Determine whether the current device can write to a specific path, based on its storage state.
     */
    public boolean canWriteCompat(File fileOrDir) {
        if (fileOrDir != null) {
            String state = EnvironmentCompat.getStorageState(fileOrDir);

            // Mounted storage counts as writable outright; an unknown state falls back to the
            // file's own canWrite.
            if (Environment.MEDIA_MOUNTED.equals(state)
                    || (EnvironmentCompat.MEDIA_UNKNOWN.equals(state) && fileOrDir.canWrite())) {
                return true;
            }
        }
        return false;
    }

    /**
     * With a null base, the first segment starts a new path. With no segments, base is returned as
     * given, possibly null.
     */
    public File buildPath(File base, String... segments) {
        File cur = base;
        for (String segment : segments) {
            if (cur == null) {
                cur = new File(segment);
            } else {
                cur = new File(cur, segment);
            }
        }
        return cur;
    }

    /**
     * Ensures the directory exists, including in multi-access cases where the
     * directory could have been created immediately by someone else.
     */
    public File ensureDirExists(File dir) {
        // A path that exists as a plain file passes this check and is returned. Null is returned
        // only when mkdirs fails and the directory still does not exist, so callers must handle
        // null.
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                if (!dir.exists()) {
                    DpsLog.v(DpsLogCategory.UTILS, "Failed to ensure existence of directory: %s", dir);
                    dir = null;
                }
            }
        }
        return dir;
    }

    public String readFirstLine(File file, Charset charset) throws IOException {
        return Files.readFirstLine(file, charset);
    }

    public void write(byte[] data, File file) throws IOException {
        Files.write(data, file);
    }

    public void touch(File file) throws IOException {
        Files.touch(file);
    }
}
