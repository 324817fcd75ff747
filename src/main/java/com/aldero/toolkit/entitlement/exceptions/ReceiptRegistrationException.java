/*
 * Reports receipt registration failures. Its constructors forward to EntitlementException and take
 * no cause, and it adds two error codes to the user-facing message mapping.
 */
package com.aldero.toolkit.entitlement.exceptions;

import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.R;
import com.aldero.toolkit.ViewerExceptionCode;

public class ReceiptRegistrationException extends EntitlementException {

	private static final long serialVersionUID = 1L;

	public ReceiptRegistrationException(ViewerExceptionCode errorCode, String message) {
		super(errorCode, message);
	}

	public ReceiptRegistrationException(ViewerExceptionCode errorCode, String message, boolean cancelable) {
		super(errorCode, message, cancelable);
	}

	@Override
	public String getUserFacingErrorMessage() {
		String result;
		switch (getErrorCode()) {
		case INVALID_PURCHASE:
			result = MainApplication.getResourceString(R.string.receipt_resgistration_failure);
			break;
		case PUBLICATION_CONFIGURATION:
			result = MainApplication.getResourceString(R.string.invalid_issue_configuration);
			break;
		// Other codes fall back to the parent mapping, so INVALID_CREDENTIALS still gets its
		// string and any remaining code returns null.
		default:
			result = super.getUserFacingErrorMessage();
			break;
		}
		return result;
	}

}
