package com.aldero.toolkit.library.operation.exceptions;

import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.R;
import com.aldero.toolkit.ViewerException;
import com.aldero.toolkit.ViewerExceptionCode;

public class MetadataRetrievalFailedException extends ViewerException
{
    private static final long serialVersionUID = 1L;

    /**
     * Construct me in order to describe a metadata retrieval failure.
     */
    public MetadataRetrievalFailedException(ViewerExceptionCode errorCode)
    {
        // The detail string is empty. Every instance shows the same user-facing message whatever
        // its code.
        super(errorCode, "");
    }

    /**
     * Construct me in order to describe an unknown metadata retrieval failure.
     */
    public MetadataRetrievalFailedException()
    {
        this(ViewerExceptionCode.UNKNOWN_ERROR);
    }
    
    @Override
    public String getUserFacingErrorMessage()
    {
        return MainApplication.getResourceString(R.string.error_download_failed);
    }
}
