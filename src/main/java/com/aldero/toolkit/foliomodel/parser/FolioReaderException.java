/*
 * Checked exception for folios that cannot be turned into their in-memory form; each constructor
 * hands its message or cause to Exception and also logs it under the folio-processing category.
 */
package com.aldero.toolkit.foliomodel.parser;

import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;

/**
 * Exception thrown when folios cannot be converted into their in-memory versions
 * 
 */
public class FolioReaderException extends Exception {

	private static final long serialVersionUID = -857706129862830410L;

	public FolioReaderException(String detailMessage) {
		super(detailMessage);
		// The log call runs at construction, so an instance that is created but never thrown is
		// still logged.
		DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, detailMessage);
	}

	public FolioReaderException(Throwable cause) {
		super(cause);
		DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, cause);
	}
}
