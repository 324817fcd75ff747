package com.aldero.toolkit.library.operation.exceptions;

import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.R;
import com.aldero.toolkit.ViewerException;
import com.aldero.toolkit.ViewerExceptionCode;

import java.net.URL;

public class DistributionException extends ViewerException
{
    private final URL _url;
    private final int _responseCode;

    /**
     * Construct me in order to describe a distribution error.
     * 
     * Sub-classes might implement this type of exception, it is up to them to
     * implement getUserFacingErrorMessage() appropriately.
     * 
     * @param url the URL that triggered the error
     * @param responseCode the response code that triggered the error
     */
    public DistributionException(ViewerExceptionCode errorCode, String errorString, Throwable throwable, URL url, int responseCode)
    {
        // The pieces are joined with no separator after errorString. "Timeout" with a null URL and
        // code 0 gives "TimeoutURL: Unknown, ResponseCode: 0".
        super(errorCode, errorString + "URL: " + 
                ((url != null) ? url.toString() : "Unknown") + ", ResponseCode: " +
                        responseCode, throwable);
        _url = url;
        _responseCode = responseCode;
    }

    private static final long serialVersionUID = 1L;
    
    /**
     * Response code for the specific type of error
     */
    public int getResponseCode()
    {
        return _responseCode;
    }
    
    @Override
    public String getUserFacingErrorMessage()
    {
        // INVALID_TICKET has its own message; every other code shares a single general message.
        switch (this.getErrorCode())
        {
        case INVALID_TICKET:
            return MainApplication.getResourceString(R.string.distribution_error_invalid_ticket);
        default:
            return MainApplication.getResourceString(R.string.distribution_error);
            
        }
    }
}
