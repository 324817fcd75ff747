/*
 * Download error kinds whose toString gives a fixed display label, such as "Disk Space Error" for
 * DISK_ERROR.
 */
package com.aldero.toolkit.analytics;

public enum AnalyticsFolioDownloadErrorType
{
    NETWORK_ERROR("Network Error"),
    DISK_ERROR("Disk Space Error"),
    VIEWER_ERROR("Viewer Error"),
    FULFILLMENT_ERROR("Fulfillment Service Error");

    String _errorType;

    AnalyticsFolioDownloadErrorType(String errorType)
    {
        _errorType = errorType;
    }

    @Override
    public String toString()
    {
        return _errorType;
    }
}
