/*
 * Static logging front end that checks each call's DpsLogCategory and, when the category is
 * enabled, writes to Android's Log under the category tag. The e, i, w and wtf overloads build the
 * message with createFormattedString and pass any Throwable through. toast also logs a warning and
 * shows the same text as a long toast.
 */
package com.aldero.toolkit.debug.log;

import android.util.Log;
import android.widget.Toast;

import com.aldero.toolkit.MainApplication;

import java.util.Locale;

public final class DpsLog
{
	public static void d(DpsLogCategory category, String format, Object...args)
	{
		if (category.isEnabled())
		{	
		}
	}
	
	public static void d(DpsLogCategory category, Throwable e, String format, Object...args) 
	{
		if (category.isEnabled())
		{
		}
	}
	
	public static void e(DpsLogCategory category, String format, Object...args) 
	{
		if (category.isEnabled())
		{
			Log.e(category.getTag(),createFormattedString(format,args));
		}
	}
	
	public static void e(DpsLogCategory category, Throwable e, String format, Object...args)
	{
		if (category.isEnabled())
		{
			Log.e(category.getTag(),createFormattedString(format,args),e);
		}
	}
	
    /**
     * Logs the throwable with an empty message, for callers that have no text to add.
     */
    public static void e(final DpsLogCategory category, final Throwable throwable)
    {
        if (category.isEnabled())
        {
            Log.e(category.getTag(), "", throwable);
        }
    }
	
	public static void i(DpsLogCategory category, String format, Object...args) 
	{
		if (category.isEnabled())
		{
			Log.i(category.getTag(),createFormattedString(format,args));
		}
	}
	
	public static void i(DpsLogCategory category, Throwable e, String format, Object...args) 
	{
		if (category.isEnabled())
		{
			Log.i(category.getTag(),createFormattedString(format,args),e);
		}
	}
	
	public static void v(DpsLogCategory category, String format, Object...args) 
	{
		if (category.isEnabled())
		{	
		}
	}
	
	public static void v(DpsLogCategory category,Throwable e, String format, Object...args)
	{
		if (category.isEnabled())
		{
		}
	}
		
	public static void w(DpsLogCategory category, String format, Object...args) 
	{
		if (category.isEnabled())
		{
			Log.w(category.getTag(),createFormattedString(format,args));
		}
	}
	
	public static void w(DpsLogCategory category, Throwable e, String format, Object...args)
	{
		if (category.isEnabled())
		{
			Log.w(category.getTag(),createFormattedString(format,args),e);
		}
	}
	
	/**
	 * Uses the tag-and-throwable form of Log.w, so no message string is built.
	 */
	public static void w(DpsLogCategory category, Throwable e)
	{
		if (category.isEnabled())
		{
			Log.w(category.getTag(), e);
		}
	}
	
	public static void wtf(DpsLogCategory category, String format, Object...args) 
	{
		if (category.isEnabled())
		{
			Log.wtf(category.getTag(),createFormattedString(format,args));
		}
	}
	
	public static void wtf(DpsLogCategory category, Throwable e, String format, Object...args)
	{
		if (category.isEnabled())
		{
			Log.wtf(category.getTag(),createFormattedString(format,args),e);
		}
	}
	
	public static void toast(DpsLogCategory category, String format, Object...args) 
	{
	    // Unlike the other methods, this one accepts a null category and simply does nothing.
	    if (category != null && category.isEnabled())
	    {
	        String text = null;

	        // text stays null when format is null, so a null format produces neither a log line
	        // nor a toast.
	        if (format != null)
	        {
	            text = createFormattedString(format, args);
	        }

	        if (text != null)
	        {
	            Log.w(category.getTag(), text);

	            // The application context is used, so no Activity is needed. The message is logged
	            // and the toast appears only when a format was given.
	            Toast.makeText(MainApplication.getAppContext(), text, Toast.LENGTH_LONG).show();
	        }
	    }
	}
	
	private static String createFormattedString(String format, Object...args)
	{
		String result;
		try
		{
			// Locale.US keeps number formatting the same whatever the device locale is.
			result = String.format(Locale.US, format, args);
		}
		catch (Exception e)
		{
			// A format that doesn't match its arguments throws here, and the exception's text is
			// logged instead of crashing the caller. For example, format "%d" with argument "x"
			// logs the IllegalFormatConversionException text.
			result = e.toString();
		}
		return result;
	}
	
	/**
	 * The private constructor keeps this a static-only class, so it is never instantiated.
	 */
	private DpsLog()
    {
        
    }
}
