package com.aldero.toolkit.foliomodel.parser;

import com.aldero.toolkit.utils.Version;

/**
 * Constants for parsing meta-data folio xml files.
 * 
 */
final class FolioXmlParserConstants {

	/**
	 * The default target viewer version if none is specified in the folio.xml.
	 */
	static final Version DEFAULT_TARGET_VIEWER_VERSION = new Version(20, 0);
}
