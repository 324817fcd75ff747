package com.aldero.toolkit.library.operation.exceptions;

import com.aldero.toolkit.ViewerException;
import com.aldero.toolkit.ViewerExceptionCode;

/**
 * No user-facing message is defined here. SectionDownloadException maps these codes to messages
 * when it aggregates part failures.
 */
public class PartDownloadException extends ViewerException
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Construct me in order to describe a part download failure.
     * 
     * Sub-classes might implement this type of exception, it is up to them to
     * implement getUserFacingErrorMessage() appropriately.
     */
    public PartDownloadException(ViewerExceptionCode errorCode, String errorString)
    {
        super(errorCode, errorString);
    }

    /**
     * Construct me in order to describe a part download failure.
     * 
     * Sub-classes might implement this type of exception, it is up to them to
     * implement getUserFacingErrorMessage() appropriately.
     */
    public PartDownloadException(ViewerExceptionCode errorCode, String errorString, Throwable cause)
    {
        super(errorCode, errorString, cause);
    }
}
