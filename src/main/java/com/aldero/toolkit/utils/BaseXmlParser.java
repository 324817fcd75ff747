/*
 * Shared helpers for pull-parser based XML readers. createParser builds a namespace-unaware
 * parser, and the read methods consume one element's text and move on to the next tag. skipTag
 * jumps over a whole subtree. The static converters turn text into numbers, booleans and dates,
 * with defaults for null.
 */
package com.aldero.toolkit.utils;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BaseXmlParser 
{
	/**
	 * One shared format for ISO-style timestamps with a numeric zone; parse is overridden to
	 * rewrite the zone before the parent parses it.
	 */
	private static final DateFormat _dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US) 
	{
		@Override
		public Date parse(String string, ParsePosition parsePosition) 
		{
			// A trailing Z becomes GMT. Otherwise a colon is dropped when exactly two digits end
			// the string, so an offset of +01:00 becomes +0100.
			if (string.endsWith("Z"))
				return super.parse(string.substring(0, string.length() - 1) + "GMT", parsePosition);
			else
				return super.parse(string.replaceFirst(":(?=[0-9]{2}$)",""), parsePosition);
		}
	};
	
	/**
	 * Create a XmlPullParser from the current stream
	 * @param stream
	 * @return the XmlPullParser
	 * @throws XmlPullParserException
	 */
	protected static XmlPullParser createParser(InputStream stream) throws XmlPullParserException
	{
		XmlPullParser parser = PullParserFactory.getInstance().buildParser();
		// With namespace processing off, prefixed names are reported as written, prefix and colon
		// included.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		// A null encoding lets the parser work out the encoding from the stream.
		parser.setInput(stream, null);
		return parser;
	}

	/**
	 * Return the text for the current tag
	 * @param parser
	 * @return the current tag text
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	protected static String readXmlText(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		String result = null;
		// Call with the parser on a start tag. If the next event is text, it is read and nextTag
		// moves on, normally to this element's end tag. For an empty element, next lands on the
		// end tag and null is returned.
		if (parser.next() == XmlPullParser.TEXT)
		{
			result = parser.getText();
			// nextTag skips whitespace and throws if any other content comes before the next tag.
			parser.nextTag();
		}
		return result;
	}
	
	/**
	 * Return the text for the current tag. Return an empty string if the tag is empty.
	 * @param parser
	 * @return the current tag text
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	protected static String readXmlTextNoFail(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		String result = readXmlText(parser);
		return result == null ? "" : result;
	}
	
	protected static int readTextAsInt(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		// An empty element reads as null and so converts to 0; text that is not an int throws
		// NumberFormatException.
		return convertToInt(readXmlText(parser));
	}

	protected static boolean readTextAsBoolean(XmlPullParser parser) throws XmlPullParserException, IOException 
	{
    	// An empty element gives false here; the overload below lets the caller choose that
    	// default.
    	return convertToBoolean(readXmlText(parser));
    }
    
    protected static boolean readTextAsBoolean(XmlPullParser parser, boolean defaultValue) throws XmlPullParserException, IOException 
    {
    	return convertToBoolean(readXmlText(parser), defaultValue);
    }
    
    /**
     * Call with the parser on a start tag; depth counts that tag as 1, so the loop stops on its
     * matching end tag. For example, <a><b/></a> steps through START b to 2, END b to 1 and END a
     * to 0.
     */
    protected static void skipTag(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        int depth = 1;
        while (depth != 0) 
        {
        	switch (parser.next()) 
            {
        	case XmlPullParser.END_TAG:
                depth--;
                break;
            case XmlPullParser.START_TAG:
                depth++;
                break;
            }
        }
    }
    
    public static long convertToLong(String s, long defaultValue) 
    {
    	// Null gives the default; any non-null text that is not a decimal long throws
    	// NumberFormatException.
    	return s != null ? Long.parseLong(s) : defaultValue;
    }
        
	public static int convertToInt(String s, int defaultValue)
	{
		return s != null ? Integer.parseInt(s) : defaultValue;
	}
	
	public static int convertToInt(String s) 
	{
		return convertToInt(s, 0);
	}
	
	public static boolean convertToBoolean(String s)
	{
		return convertToBoolean(s, false);
	}
    
	public static boolean convertToBoolean(String s, boolean defaultValue) 
	{
		// Only the exact, case-sensitive text true yields true, so TRUE or 1 yield false.
		return s != null ? s.equals("true") : defaultValue;
	}
	
	public static Date parseDateString(String string) throws ParseException
	{
		// Null or empty input returns null instead of throwing; other text that cannot be parsed
		// throws ParseException.
		if (string == null || string.isEmpty())
			return null;
		return _dateParser.parse(string);
	}
}
