/*
 * Represents entitlement failures by passing the error code, message, optional cause and
 * cancelable flag straight to ViewerException. For the user-facing message, it maps only the
 * invalid-credentials code to a localized string.
 */
package com.aldero.toolkit.entitlement.exceptions;

import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.R;
import com.aldero.toolkit.ViewerException;
import com.aldero.toolkit.ViewerExceptionCode;

public class EntitlementException extends ViewerException {

	private static final long serialVersionUID = 1L;

	public EntitlementException(ViewerExceptionCode errorCode, String message, Throwable cause) {
		super(errorCode, message, cause);
	}

	public EntitlementException(ViewerExceptionCode errorCode, String message, Throwable cause, boolean cancelable) {
		super(errorCode, message, cause, cancelable);
	}

	public EntitlementException(ViewerExceptionCode errorCode, String message) {
		super(errorCode, message);
	}

	public EntitlementException(ViewerExceptionCode errorCode, String message, boolean cancelable) {
		super(errorCode, message, cancelable);
	}
	
	@Override
	public String getUserFacingErrorMessage() {
		String result = null;
		// Any other code leaves result null, so callers and subclasses must handle a null message.
		switch (getErrorCode()) {
		case INVALID_CREDENTIALS:
			result = MainApplication.getResourceString(R.string.invalid_credentials);
			break;
		}
		return result;
	}

}
