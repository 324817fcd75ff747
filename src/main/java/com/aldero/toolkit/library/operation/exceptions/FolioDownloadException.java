package com.aldero.toolkit.library.operation.exceptions;

import com.aldero.toolkit.MainApplication;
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
        // Only the codes listed here get a message. Any other code returns null, so callers must
        // handle a null message.
        String message = null;
        switch (this.getErrorCode())
        {
        case APP_VERSION_NOT_SUPPORTED:
            message = MainApplication.getResourceString(2131296316);
            break;
        case DOWNLOAD_VERIFICATION_FAILED:
            message = MainApplication.getResourceString(2131296317);
            break;
        case ENTITLEMENT_VERIFICATION_FAILED:
            message = MainApplication.getResourceString(2131296314);
            break;
        case NOT_ENOUGH_SPACE_TO_DOWNLOAD:
            message = MainApplication.getResourceString(2131296312);
            break;
        case SD_FILESYSTEM_ERROR:
            message = MainApplication.getResourceString(2131296320);
            break;
        case EXTERNAL_STORAGE_ERROR:
            message = MainApplication.getResourceString(2131296313);
            break;
        case FOLIO_FORMAT_VERSION_NOT_SUPPORTED:
            message = MainApplication.getResourceString(2131296318);
            break;
        }
        return message;
    }
}
