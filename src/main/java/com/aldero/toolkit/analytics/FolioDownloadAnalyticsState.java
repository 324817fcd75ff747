/*
 * Download states whose toString returns a camel-case label, for example DownloadPaused, instead
 * of the enum name.
 */
package com.aldero.toolkit.analytics;

public enum FolioDownloadAnalyticsState {
    DOWNLOAD_RUNNING("DownloadRunning"),
    DOWNLOAD_PAUSED("DownloadPaused");

    String _downloadState;

    FolioDownloadAnalyticsState(String state) {
        _downloadState = state;
    }

    public String toString() {
        return _downloadState;
    }

}
