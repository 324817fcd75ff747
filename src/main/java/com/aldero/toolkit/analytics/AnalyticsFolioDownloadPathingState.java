/*
 * States of a folio download path, each with a label returned by toString; fromString maps a label
 * back to its constant.
 */
package com.aldero.toolkit.analytics;

public enum AnalyticsFolioDownloadPathingState
{
    USER_STARTED("user started"),
    PAUSED_BY_ERROR("paused by error"),
    PAUSED_BY_USER("user paused"),
    PAUSED_BY_DOWNLOAD("paused by another download"),
    FAILED("terminated"),
    CANCELLED("cancelled"),
    COMPLETED("completed"),
    /**
     * These four labels equal those of AnalyticsFolioDownloadErrorType, so an error label parses
     * to the state of the same name.
     */
    NETWORK_ERROR("Network Error"),
    DISK_ERROR("Disk Space Error"),
    VIEWER_ERROR("Viewer Error"),
    FULFILLMENT_ERROR("Fulfillment Service Error");

    String _downloadStatus;

    AnalyticsFolioDownloadPathingState(String downloadStatus)
    {
        _downloadStatus = downloadStatus;
    }

    @Override
    public String toString()
    {
        return _downloadStatus;
    }

    public static AnalyticsFolioDownloadPathingState fromString(String downloadStatus)
    {
        // Matching ignores case, so "USER PAUSED" gives PAUSED_BY_USER. Null or any unmatched text
        // falls through to the exception rather than returning null.
        if (downloadStatus != null)
        {
            AnalyticsFolioDownloadPathingState[] values = AnalyticsFolioDownloadPathingState.values();
            for (AnalyticsFolioDownloadPathingState status : values)
            {
                if (downloadStatus.equalsIgnoreCase(status.toString()))
                    return status;
            }
        }

        throw new IllegalArgumentException("Unknown Pathing State");
    }
}
