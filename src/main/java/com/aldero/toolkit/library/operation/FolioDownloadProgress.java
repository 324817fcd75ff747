/*
 * Progress for a whole folio download that adds a pipeline State and a requested-byte count to the
 * base progress counts. cloneForUpdate builds a fresh object, taking each field from its argument
 * or, when the argument is null, from this object.
 */
package com.aldero.toolkit.library.operation;

public class FolioDownloadProgress extends DownloadProgress {

  private FolioDownloadProgress.State _state = State.QUOTA_PENDING;

  private long _totalRequestedBytes = 0;

  public FolioDownloadProgress(long totalBytes) {
    super(totalBytes);
  }

  public FolioDownloadProgress.State getState() {
    return _state;
  }

  public long getTotalRequestedBytes() {
    return _totalRequestedBytes;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + ((_state == null) ? 0 : _state.hashCode());
    // Folds the long into an int by XORing its high and low 32 bits.
    result = prime * result + (int) ( _totalRequestedBytes ^ _totalRequestedBytes >>> 32 );
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!super.equals(obj)) {
      return false;
    }
    // Requires an exact class match, so an instance of a subclass never equals a
    // FolioDownloadProgress.
    if (getClass() != obj.getClass()) {
      return false;
    }
    FolioDownloadProgress other = (FolioDownloadProgress) obj;
    if (_state != other._state) {
      return false;
    }
    if (_totalRequestedBytes != other._totalRequestedBytes) {
      return false;
    }
    return true;
  }

  public FolioDownloadProgress cloneForUpdate(final Long totalBytes, final Long totalRequestedBytes,
                                              final Long downloadedBytes, final Long remainingBytes, final Long failedBytes,
                                              final State state) {
    // Example: cloneForUpdate(1000L, null, null, null, null, null) gives a total of 1000, while
    // requested bytes and state are copied from this object.
    FolioDownloadProgress cloneOfMe = new FolioDownloadProgress((totalBytes != null) ? totalBytes : this.getTotalBytes());
    super.override(cloneOfMe, totalBytes, downloadedBytes, remainingBytes, failedBytes);
    override(cloneOfMe, totalRequestedBytes, state);
    return cloneOfMe;
  }

  protected void override(FolioDownloadProgress clone, final Long totalRequestedBytes,
                          final State state) {
    clone._totalRequestedBytes = (totalRequestedBytes != null) ? totalRequestedBytes : this._totalRequestedBytes;
    clone._state = (state != null) ? state : this._state;
  }

  public static enum State {
    QUOTA_PENDING, QUOTA, ENTITLEMENT, METADATA, DOWNLOADING, NONCE, COMPLETED
  }
}
