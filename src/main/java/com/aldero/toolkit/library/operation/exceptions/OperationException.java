package com.aldero.toolkit.library.operation.exceptions;

import com.aldero.toolkit.ViewerException;
import com.aldero.toolkit.ViewerExceptionCode;

/**
 * Operation exceptions are errors or warnings that surface during execution of 
 * operations.
 */
public class OperationException extends ViewerException
{
    private static final long serialVersionUID = 1L;

    /**
     * No user-facing message is defined here, so the one from ViewerException applies.
     */
    public OperationException(ViewerExceptionCode errorCode, String errorString)
    {
        super(errorCode, errorString);
    }

}
