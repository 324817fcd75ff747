package com.aldero.toolkit.distribution;

import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;

/**
 * Thrown when an error occurs during parsing of distribution data.
 * The error is logged under the DISTRIBUTION category when created.
 */
public class DistributionParserException extends Exception
{
	public DistributionParserException(String message)
	{
		super(message);
		// Logging happens at construction, so each instance logs once even if it is never thrown
		// or is caught.
		DpsLog.e(DpsLogCategory.DISTRIBUTION, message);
	}

	public DistributionParserException(Throwable throwable)
	{
		super(throwable);
		DpsLog.e(DpsLogCategory.DISTRIBUTION, throwable);
	}

	private static final long serialVersionUID = 3086534210562855238L;

}
