/*
 * Holds the byte counts of a download (total, downloaded, validated and extracted), and compares
 * and hashes over all four. The constructor sets only the total, and downloaded changes through a
 * protected setter. Validated and extracted change only through override, which writes into
 * another instance.
 */
package com.aldero.toolkit.library.operation;

public class DownloadProgress
{
    /**
     * Each count starts at zero until set.
     */
    private long _totalBytes = 0;
    private long _bytesDownloaded = 0;
    private long _bytesValidated = 0;
    private long _bytesExtracted = 0;

    public DownloadProgress(long totalBytes)
    {
        _totalBytes = totalBytes;
    }

    protected void setBytesDownloaded(long value)
    {
        _bytesDownloaded = value;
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

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Each long is folded to an int by XOR of its high and low 32 bits, as Long.hashCode does,
        // so a value of 5 contributes 5.
        result = prime * result + (int) (_bytesDownloaded ^ (_bytesDownloaded >>> 32));
        result = prime * result + (int) (_bytesExtracted ^ (_bytesExtracted >>> 32));
        result = prime * result + (int) (_bytesValidated ^ (_bytesValidated >>> 32));
        result = prime * result + (int) (_totalBytes ^ (_totalBytes >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object)
        {
            return true;
        }
        if (object == null)
        {
            return false;
        }
        // Requires an exact class match, so a subclass instance never equals a plain
        // DownloadProgress with the same counts.
        if (getClass() != object.getClass())
        {
            return false;
        }
        DownloadProgress other = (DownloadProgress) object;
        if (_bytesDownloaded != other._bytesDownloaded)
        {
            return false;
        }
        if (_bytesExtracted != other._bytesExtracted)
        {
            return false;
        }
        if (_bytesValidated != other._bytesValidated)
        {
            return false;
        }
        if (_totalBytes != other._totalBytes)
        {
            return false;
        }

        return true;
    }

    /**
     * Writes into original, not into this object, and each null argument takes this object's own
     * value. For example, a.override(b, null, 10L, null, null) gives b a's total, 10 downloaded,
     * and a's extracted and validated counts. The parameters list extracted before validated.
     */
    protected void override(DownloadProgress original, Long totalBytes, Long bytesDownloaded, Long bytesExtracted, Long bytesValidated)
    {
        original._totalBytes = totalBytes != null ? totalBytes.longValue() : _totalBytes;
        original._bytesDownloaded = bytesDownloaded != null ? bytesDownloaded.longValue() : _bytesDownloaded;
        original._bytesValidated = bytesValidated != null ? bytesValidated.longValue() : _bytesValidated;
        original._bytesExtracted = bytesExtracted != null ?bytesExtracted.longValue() : _bytesExtracted;
    }
}
