/*
 * Checks the app's bundled assets for optional HTML content. Each method lists one asset folder
 * and reports whether it directly contains a file named index.html. It logs and returns false if
 * listing fails.
 */
package com.aldero.toolkit.utils;

import android.content.Context;

import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AssetUtils
{
	private Context _context;
	
	@Inject
	public AssetUtils(Context context)
	{
		_context = context;
	}
	
	/*
	 *  Banner 	
	 */	
	public boolean evaluateBannerAvailability()
	{
		boolean bannerAvailable = false;
		try
		{
			String[] files = _context.getAssets().list("banner");
			for(String filename : files)
			{
		    	// Only a direct child named exactly index.html counts; the match is case-sensitive
		    	// and files in subfolders are ignored.
		    	if("index.html".equals(filename))
		    	{
		    		bannerAvailable = true;
		    		break;
		    	}
		    }
		}
		catch(IOException ioe)
		{
			DpsLog.e(DpsLogCategory.WEBVIEW, "Unable to evaluate existence of EntitlementBanner. No Banner will be shown.");
		}		
		return bannerAvailable;
	}
	
	/*
	 *  Library 	
	 */
	public boolean isHtmlLibraryAvailable()
	{
		boolean libraryAvailable = false;
		try
		{
			// Same test as the banner check, with List.contains in place of the explicit loop.
			List<String> libraryFiles = Arrays.asList(_context.getAssets().list("library"));
			libraryAvailable = libraryFiles.contains("index.html");
		}
		catch(IOException ioe)
		{
			DpsLog.e(DpsLogCategory.WEBVIEW, "Unable to evaluate existence of HTML library.");
		}
		return libraryAvailable;
	}
}
