/*
 * Declares how downloads are monitored, how archived folios are reported and how the download
 * queue is trimmed.
 */
package com.aldero.toolkit.library.operation;

import com.aldero.toolkit.model.Folio;

public interface DownloadManager
{
    void monitor(BaseFolioDownload<?> download);

    void informOfArchive(Folio folio);

    void clearDownloadQueueExceptTop();

}
