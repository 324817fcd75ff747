/*
 * Signals that no network connection was available; it always carries the NETWORK_UNAVAILABLE code
 * and an empty detail string, and shows the network-unavailable resource string to the user.
 */
package com.aldero.toolkit.library.operation.exceptions;

import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.R;
import com.aldero.toolkit.ViewerException;
import com.aldero.toolkit.ViewerExceptionCode;

public class NetworkUnavailableException extends ViewerException
{
    private static final long serialVersionUID = 1L;

    /**
     * Construct me in order to describe there was no network connectivity
     */
    public NetworkUnavailableException()
    {
        super(ViewerExceptionCode.NETWORK_UNAVAILABLE, "");
    }
    
    @Override
    public String getUserFacingErrorMessage()
    {
        return MainApplication.getResourceString(R.string.error_network_unavailable);
    }
}
