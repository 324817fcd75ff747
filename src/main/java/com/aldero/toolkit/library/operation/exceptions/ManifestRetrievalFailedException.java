package com.aldero.toolkit.library.operation.exceptions;

import com.aldero.toolkit.ViewerExceptionCode;

public class ManifestRetrievalFailedException extends MetadataRetrievalFailedException
{
    private static final long serialVersionUID = 1L;

    /**
     * Construct me in order to describe a manifest retrieval failure.
     */
    public ManifestRetrievalFailedException(ViewerExceptionCode errorCode)
    {
        // The user-facing message is inherited, so it is the same for every code.
        super(errorCode);
    }

    /**
     * Construct me in order to describe an unknown manifest retrieval failure.
     */
    public ManifestRetrievalFailedException()
    {
        // With no code given, UNKNOWN_ERROR is used.
        this(ViewerExceptionCode.UNKNOWN_ERROR);
    }
}
