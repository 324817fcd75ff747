/*
 * Describes a folio download failure and maps its error code to a localized message for the user.
 */
package com.aldero.toolkit.library.operation.exceptions;

import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.R;
import com.aldero.toolkit.ViewerException;
import com.aldero.toolkit.ViewerExceptionCode;

public class FolioDownloadException extends ViewerException
{
    private static final long serialVersionUID = 1L;

    /**
     * Construct me in order to describe a Folio Download error.
     */
    
    public FolioDownloadException(ViewerExceptionCode errorCode, String errorString)
    {
        super(errorCode, errorString);
    }
    
    @Override
    public String getUserFacingErrorMessage()
    {
        // Codes without a case below leave message null, so getUserFacingErrorMessage returns null
        // for them, for example for UNKNOWN_ERROR.
        String message = null;
        switch (this.getErrorCode())
        {
        // Each listed code maps to exactly one resource string and breaks, so no case falls
        // through to the next.
        case APP_VERSION_NOT_SUPPORTED:
            message = MainApplication.getResourceString(R.string.error_viewer_version_not_supported);
            break;
        case DOWNLOAD_VERIFICATION_FAILED:
            message = MainApplication.getResourceString(R.string.error_download_failed);
            break;
        case ENTITLEMENT_VERIFICATION_FAILED:
            message = MainApplication.getResourceString(R.string.error_entitlement_verification);
            break;
        case NOT_ENOUGH_SPACE_TO_DOWNLOAD:
            message = MainApplication.getResourceString(R.string.error_not_enough_space);
            break;
        // SD_FILESYSTEM_ERROR and EXTERNAL_STORAGE_ERROR are separate codes here and get separate
        // strings.
        case SD_FILESYSTEM_ERROR:
            message = MainApplication.getResourceString(R.string.error_sd_filesystem);
            break;
        case EXTERNAL_STORAGE_ERROR:
            message = MainApplication.getResourceString(R.string.error_external_storage);
            break;
        case FOLIO_FORMAT_VERSION_NOT_SUPPORTED:
            message = MainApplication.getResourceString(R.string.error_folio_format_not_supported);
            break;
        }
        return message;
    }
}
