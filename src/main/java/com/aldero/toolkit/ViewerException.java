package com.aldero.toolkit;

/**
 * Applications exceptions.
 */
public abstract class ViewerException extends Exception {
    
	private static final long serialVersionUID = 1L;
	
    private final ViewerExceptionCode _errorCode;
	
	/**
	 * A true value marks the failure as temporary; it is public and mutable, so callers can change
	 * it after construction.
	 */
	public boolean temporary = false;
	
    /**
     * Used by subclasses, construct and throw the subclass
     * exception instead.
     * 
     * @param userFacingMessage
     */
    public ViewerException(ViewerExceptionCode code, String userFacingMessage) {
        // The code is appended to the message, so getMessage always ends with the code name in
        // parentheses.
        super(userFacingMessage + " (Code " + code + ")");
        _errorCode = code;
    }

    /**
     * Used by subclasses, construct and throw the subclass
     * exception instead.
     * 
     * @param userFacingMessage
     * @param cause
     */
    public ViewerException(ViewerExceptionCode code, String userFacingMessage, Throwable cause) {
        super(userFacingMessage + " (Code " + code + ")", cause);
        _errorCode = code;
    }
    
    public ViewerException(ViewerExceptionCode code, String userFacingMessage, Throwable cause, boolean temporary) {
        super(userFacingMessage + " (Code " + code + ")", cause);
        _errorCode = code;
        this.temporary = temporary;
    }
    
    public ViewerException(ViewerExceptionCode code, String userFacingMessage, boolean temporary) {
        super(userFacingMessage + " (Code " + code + ")");
        _errorCode = code;
        this.temporary = temporary;
    }
    
    /**
     * Gets the typed error code for this exception.
     * 
     * @return the error code
     */
    public ViewerExceptionCode getErrorCode() {
        return _errorCode;
    }
    
    /**
     * Get the user facing message (aka showing like a toast) for this
     * exception.
     * 
     * @return null if no message to show
     */
    public String getUserFacingErrorMessage() {
    	// The base class always returns null, meaning no message is shown unless a subclass
    	// overrides this.
    	return null;
	}
}
