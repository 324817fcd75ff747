package com.aldero.toolkit.library.operation.exceptions;

import com.aldero.toolkit.ViewerException;
import com.aldero.toolkit.ViewerExceptionCode;

/**
 * User facing purchasing errors.
 * 
 * The alert message id, if non-zero, identifies a message to show the user.
 * The cause should provide detail on the ultimate cause.
 */
public class PurchasingException extends ViewerException
{
    private static final long serialVersionUID = 1L;
    private final int _alertMessageId;

    public PurchasingException(String cause)
    {
        // Alert id 0 means no user message is attached.
        this(cause, 0);
    }
    
    public PurchasingException(String cause, int alertMessageId)
    {
        // The code is always PURCHASING_EXCEPTION. A null cause is replaced by a fixed generic
        // text.
        super(ViewerExceptionCode.PURCHASING_EXCEPTION, (cause == null) ? "Unknown purchasing exception" : cause);
        _alertMessageId = alertMessageId;
    }
    
    public int getAlertMessageId()
    {
        return _alertMessageId;
    }
}
