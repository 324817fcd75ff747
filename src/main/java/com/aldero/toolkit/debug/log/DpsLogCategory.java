package com.aldero.toolkit.debug.log;

/** 
 * Each log category can be enabled or disabled; log statements
 * of a disabled category are not written.
 * 
 * The first constructor argument is the log tag.
 * All log statements for this category are tagged with it
 * to identify them when looking at log files.
 */
public enum DpsLogCategory
{
	ACTIVITY("ACTIVITY"),
	ANALYTICS("ANALYTICS"),
	AUDIO("AUDIO"),
	AUTHENTICATION("AUTHENTICATION"),
	AUTH_VIEW("AUTH VIEW"),
	BACKGROUND_SERVICE("BACKGROUND SERVICE"),
    BITMAP_POOLING("BITMAP POOLING", true),
	CONFIG("CONFIG"),	
	CONTENT_LIFECYCLE("CONTENT LIFECYCLE"),
    DATABASE("DATABASE"),
	DISTRIBUTION("DISTRIBUTION"),
	DOWNLOAD("DOWNLOAD"),
	ENTITLEMENT("ENTITLEMENT"),
	EXTERNAL_INTENT_HANDLER("EXTERNAL INTENT HANDLER"),
	FOLIO_ARCHIVE("FOLIO ARCHIVE"),
	FOLIO_CACHE_STRATEGY("FOLIO CACHE STRATEGY"),
	FOLIO_CONTROLLER("FOLIO CONTROLLER"),
	FOLIO_PROCESSING("FOLIO PROCESSING"),
	FOLIO_VIEW("FOLIO VIEW"),
	FOLIO_VIEWMODEL("FOLIO VIEWMODEL"),
	GESTURE("GESTURE"),
	PURCHASING("PURCHASING"),
	HYPERLINKS("HYPERLINKS"),
	IMAGE_VIEW_LOADING("IMAGE VIEW LOADING"),
	JS_BRIDGE("JS BRIDGE"),
	LIBRARY_UPDATE("LIBRARY_UPDATE"),
	LIBRARY_VIEW("LIBRARY VIEW"),
	LOG_TEST("LOG TEST"),
    MEMORY("MEMORY"),
	MODEL("MODEL"),
    MSO("MSO"),
	NETWORK("NETWORK"),
	OPERATIONS("OPERATIONS"),
	OVERLAYS("OVERLAYS"),
	PDF("PDF"),
	PREVIEW_IMAGES("PREVIEW IMAGES", false),
	REMOTE_IMAGE_SERVICE("REMOTE IMAGE SERVICE"),
	RENDERER("RENDERER", false),
	SDK("SDK"),
	SETTINGS("SETTINGS"),
	TOC("TOC"),
	TEMPORARY("TEMPORARY"),
	PERFORMANCE("PERFORMANCE",true),
	UTILS("UTILS"),
	VIDEO("VIDEO"),
	WEBVIEW("WEBVIEW"),
    LOGGING("LOGGING"),
    HTML("HTML");
	
	/**
	 * This is not final, but only the constructors assign it, so each category's state is fixed
	 * when the enum is initialized.
	 */
	private boolean _isEnabled;
	private final String _tag;

	/**
	 * Initialize a log category. By default, the category
	 * is enabled.
	 * 
	 * @param tag the log tag, truncated to 23 characters
	 */
	DpsLogCategory(String tag)
	{
		this._isEnabled = true;
		
		if(tag == null)
		{
			// A null tag becomes "INVALIDTAG" instead of failing enum initialization.
			tag = "INVALIDTAG";
		}
		
		// 23 characters is the traditional Android log tag limit. "EXTERNAL INTENT HANDLER" is
		// exactly 23 characters and is kept whole.
		this._tag = tag.length() > 23 ? tag.substring(0, 23) : tag;
	}
	
	/**
	 * Initialize a log category.
	 * @param tag the log tag, truncated to 23 characters
	 * @param enabled If true, this category is enabled.
	 */
	DpsLogCategory(String tag, boolean enabled)
	{
		this(tag);
		// The one-argument constructor enables the category first, and this line then applies the
		// explicit flag, for example false for PREVIEW_IMAGES and RENDERER.
		this._isEnabled = enabled;
	}


	public boolean isEnabled()
	{
		return _isEnabled;
	}

	public String getTag()
	{
		return _tag;
	}	
}
