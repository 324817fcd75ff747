/*
 * Groups the failures from downloading a section into one exception. Its error code comes from
 * getDominantCauseError, which maps each throwable to a code and looks for a dominant one; the
 * user message is then picked from that code. A single failure becomes the cause, while several
 * are all printed after the main stack trace.
 */
package com.aldero.toolkit.library.operation.exceptions;

import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.R;
import com.aldero.toolkit.ViewerException;
import com.aldero.toolkit.ViewerExceptionCode;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class SectionDownloadException extends ViewerException
{
    private static final long serialVersionUID = 1L;
    /**
     * All failures passed in, in their original order; printed as suppressed entries when there is
     * more than one.
     */
    private final List<Throwable> _throwables;
    
    public SectionDownloadException(String msg, List<Throwable> throwables)
    {
        // The cause is set only for a single failure; with several there is no one cause, so it is
        // null and printStackTrace prints the list instead.
        super(getDominantCauseError(throwables),msg,throwables.size() == 1 ? throwables.iterator().next() : null);        
        _throwables = throwables;
    }
    
    @Override
    public void printStackTrace(PrintStream s)
    {
        super.printStackTrace(s);
        // With one failure the list is skipped, since that failure is already the cause and the
        // superclass prints it.
        if(_throwables.size() > 1)
        {
            for(Throwable t : _throwables)
            {
                s.append("\tSuppressed: ");
                t.printStackTrace(s);
            }
        }
    }
    @Override
    public void printStackTrace(PrintWriter s)
    {
        super.printStackTrace(s);
        if(_throwables.size() > 1)
        {
            for(Throwable t : _throwables)
            {
                s.append("\tSuppressed: ");
                t.printStackTrace(s);
            }
        }
    }
    
    @Override
    public String getUserFacingErrorMessage()
    {
        String message = null;
        // The default case covers UNKNOWN_ERROR and any other code, so this never returns null.
        switch (this.getErrorCode())
        {
        case NETWORK_UNAVAILABLE:
            message = MainApplication.getResourceString(R.string.error_network_unavailable);
            break;
        case INVALID_MD5:
            message = MainApplication.getResourceString(R.string.error_invalid_md5);
            break;
        // The filesystem code that getErrorCodeFromThrowable produces is shown with the external
        // storage message.
        case SD_FILESYSTEM_ERROR:
            message = MainApplication.getResourceString(R.string.error_external_storage);
            break;        
        case NO_FREE_DISK_SPACE:
            message = MainApplication.getResourceString(R.string.error_not_enough_space);
            break;        
        case FULFILLMENT_ERROR:
            message = MainApplication.getResourceString(R.string.error_download_failed);
            break;        
        case ENTITLEMENT_ERROR:
            message = MainApplication.getResourceString(R.string.error_entitlement_verification);
            break;
        default:
            message = MainApplication.getResourceString(R.string.error_download_failed); 
            break;
        }
        return message;
    }
    
    /**
     * Every DistributionException becomes FULFILLMENT_ERROR; three filesystem-like part codes
     * merge into SD_FILESYSTEM_ERROR; network and MD5 part codes pass through; anything else
     * becomes UNKNOWN_ERROR.
     */
    private static ViewerExceptionCode getErrorCodeFromThrowable(Throwable t)
    {
        if(t instanceof DistributionException)
        {
            return ViewerExceptionCode.FULFILLMENT_ERROR;
        }
        else if(t instanceof PartDownloadException)
        {
            switch(((PartDownloadException)t).getErrorCode())
            {
                case NETWORK_UNAVAILABLE:
                    return ViewerExceptionCode.NETWORK_UNAVAILABLE;
                case INVALID_MD5:
                    return ViewerExceptionCode.INVALID_MD5;
                case SD_FILESYSTEM_ERROR:
                case INTERNAL_FILESYSTEM_EXCEPTION:
                case EXTRACTION_EXCEPTION:
                    return ViewerExceptionCode.SD_FILESYSTEM_ERROR;
                default:
                    return ViewerExceptionCode.UNKNOWN_ERROR;
            }
        }
        else
        {
            return ViewerExceptionCode.UNKNOWN_ERROR;
        }
    }
    
    /**
     * Obtain the dominant cause of the section download exception.
     * @param throwables  a list of throwables to consider to form the dominant error
     * @return SD_FILESYSTEM_ERROR if any throwable maps to it, otherwise the code that occurred
     *         more than half of the time. If none does, NETWORK_UNAVAILABLE when network and
     *         fulfillment errors each make up at least a third, else UNKNOWN_ERROR.
     * */
    public static ViewerExceptionCode getDominantCauseError(List<Throwable> throwables)
    {
        int numNetworkErrors = 0;
        int numUnknownErrors = 0;
        int countFulfillmentErrors = 0;
        int size;
        
        ViewerExceptionCode mostCommonError = ViewerExceptionCode.UNKNOWN_ERROR; 
        
        // A null or empty list has no cause to weigh and gives UNKNOWN_ERROR; the size is kept for
        // the thresholds below.
        if (throwables == null || (size = throwables.size()) == 0 )
        {
            return mostCommonError;
        }
        //If only one throwable is passed, just check it
        else if(size == 1)
        {
            // A single failure is used as mapped, so INVALID_MD5 can only be reported from here;
            // the counting below has no case for it.
            return getErrorCodeFromThrowable(throwables.get(0));
        }
        else
        {
            List<ViewerExceptionCode> codes = new ArrayList<ViewerExceptionCode>();  
            
            for ( Throwable original : throwables )
            {    
                // The first filesystem failure ends the search, so one such failure outweighs any
                // number of others.
                if ( getErrorCodeFromThrowable( original ) == ViewerExceptionCode.SD_FILESYSTEM_ERROR)
                {
                    return ViewerExceptionCode.SD_FILESYSTEM_ERROR;    
                }
                else
                {                
                    codes.add( getErrorCodeFromThrowable( original ) );
                }    
            }
            //Determine most common error type
            for(ViewerExceptionCode code : codes)
            {
                // INVALID_MD5 falls to the default and counts as unknown; for example, two MD5
                // failures give numUnknownErrors 2 and the result UNKNOWN_ERROR.
                switch (code)
                {
                    case NETWORK_UNAVAILABLE:
                    {
                        numNetworkErrors++;
                        break;
                    }
                    case UNKNOWN_ERROR:
                    {
                        numUnknownErrors++;
                        break;
                    }
                    case FULFILLMENT_ERROR:
                    {
                        countFulfillmentErrors++;
                        break;
                    }
                    default:
                    {
                        numUnknownErrors++;
                        break;
                    }
                }
            }
            //Determine if there is a dominant error
            int halfOfSize = (int)Math.floor(((double)size/2));
            // halfOfSize is size/2 rounded down and oneThirdOfSize is size/3 rounded up; for a
            // size of 6 they are 3 and 2.
            int oneThirdOfSize = (int)Math.ceil(((double)size/3));
            
            // A strict majority is checked for network, then unknown, then fulfillment. With 6
            // failures split into 2 network, 2 fulfillment and 2 unknown, none exceeds 3, but
            // network and fulfillment each reach 2, so NETWORK_UNAVAILABLE is chosen.
            if(numNetworkErrors > halfOfSize)
            {
                mostCommonError = ViewerExceptionCode.NETWORK_UNAVAILABLE; 
            }
            else if(numUnknownErrors > halfOfSize)
            {
                mostCommonError = ViewerExceptionCode.UNKNOWN_ERROR; 
            }
            else if(countFulfillmentErrors > halfOfSize)
            {
                mostCommonError = ViewerExceptionCode.FULFILLMENT_ERROR; 
            }
            else if(numNetworkErrors >= oneThirdOfSize && countFulfillmentErrors >= oneThirdOfSize)
            {
                //When network and fulfillment errors are both at least a third of the list, report a network error
                mostCommonError = ViewerExceptionCode.NETWORK_UNAVAILABLE; 
            }
            else
            {
                // For example, 2 network, 1 fulfillment and 3 unknown out of 6 give no majority,
                // and fulfillment is below 2, so the result is UNKNOWN_ERROR.
                mostCommonError = ViewerExceptionCode.UNKNOWN_ERROR;            
            }  
            return mostCommonError;
        }
    }
}
