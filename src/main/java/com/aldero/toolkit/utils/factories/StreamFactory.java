/*
 * Creates buffered file streams, zip readers and MD5 digests for injected callers, and defines a
 * stream wrapper that counts bytes read. createMonitoredFileInputStream chains them: file stream,
 * then a buffer of the given size, then the counting wrapper.
 */
package com.aldero.toolkit.utils.factories;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StreamFactory {

    @Inject
    public StreamFactory() {
    }

    public InputStream createFileInputStream(File file) throws FileNotFoundException {
        return new BufferedInputStream(new FileInputStream(file));
    }

    /**
     * size is the buffer length in bytes; BufferedInputStream throws IllegalArgumentException when
     * it is zero or less.
     */
    public InputStream createFileInputStream(File file, int size) throws FileNotFoundException {
        return new BufferedInputStream(new FileInputStream(file), size);
    }

    public MonitoredInputStream createMonitoredFileInputStream(File file, int size)
            throws FileNotFoundException {
        return new MonitoredInputStream(createFileInputStream(file, size));
    }

    /**
     * With append true, writes go after existing content; false truncates the file first.
     */
    public OutputStream createFileOutputStream(File file, boolean append) throws FileNotFoundException {
        return new BufferedOutputStream(new FileOutputStream(file, append));
    }

    public OutputStream createFileOutputStream(File file, boolean append, int bufferSize)
            throws FileNotFoundException {
        return new BufferedOutputStream(new FileOutputStream(file, append), bufferSize);
    }

    public ZipInputStream createZipInputStream(InputStream inputStream) {
        return new ZipInputStream(inputStream);
    }

    /**
     * Each call returns a new digest with its own state; it throws if MD5 is not available.
     */
    public MessageDigest getMD5Digest() throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("MD5");
    }

    /**
     * Delegates every read to the wrapped stream and keeps a running total of bytes returned;
     * skip() is inherited and reads through read(byte[], int, int), so skipped bytes count too.
     */
    public static class MonitoredInputStream extends InputStream {

        private final InputStream _inputStream;
        private int _bytesRead = 0;

        public MonitoredInputStream(InputStream inputStream) throws FileNotFoundException {
            _inputStream = inputStream;
        }

        @Override
        public int read() throws IOException {
            int nextChar = _inputStream.read();

            // -1 signals end of stream and is not counted.
            if (nextChar != -1)
                ++_bytesRead;

            return nextChar;
        }

        @Override
        public int read(byte[] buffer) throws IOException {
            int numRead = _inputStream.read(buffer);
            // Only positive results add to the total: -1 at end of stream and 0 for an empty
            // buffer leave it unchanged.
            if (numRead > 0)
                _bytesRead += numRead;
            return numRead;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int numRead = _inputStream.read(buffer, offset, length);
            if (numRead > 0)
                _bytesRead += numRead;
            return numRead;
        }

        @Override
        public void close() throws IOException {
            // Closing the wrapper closes the wrapped stream, which for file streams releases the
            // file.
            _inputStream.close();
            super.close();
        }
    }

}
