package com.aldero.toolkit.utils;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PullParserFactory
{
	private static PullParserFactory _instance = null;
	private XmlPullParserFactory _factory = null;
	
	private PullParserFactory()
	{
		try
		{
			// Factory errors become unchecked so callers need not handle them.
			_factory = XmlPullParserFactory.newInstance();
		}
		catch (XmlPullParserException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Lazily created once; synchronized so concurrent first calls share one instance.
	 */
	public static synchronized PullParserFactory getInstance()
	{
		if (_instance == null)
			_instance = new PullParserFactory();
		
		return _instance;
	}
	
	/**
	 * Builds a parser with the stock Android "Xml.newPullParser()" method,
	 * falling back to the XmlPullParserFactory if that fails.
	 */
	public XmlPullParser buildParser()
	{
		try
		{
			XmlPullParser xpp = null;
			
			try
			{
				// Some environments throw AssertionError here; that case falls through to the
				// factory.
				xpp = Xml.newPullParser();
			}
			catch (AssertionError e)
			{
				// fall back to the factory below
			}
			
			if (xpp == null)
			{
				xpp = _factory.newPullParser();
			}
			
			return xpp;
		}
		catch (XmlPullParserException e)
		{
			throw new RuntimeException(e);
		}
	}
}
