/*
 * A TextView whose font and three text colours come from CoverTextView styleable attributes. Both
 * constructors run processAttributes. The three public methods switch between the stored colours.
 */
package com.aldero.toolkit.library;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.aldero.toolkit.R;

public class CoverTextView extends TextView
{
	private int _defaultColor;
	private int _highlightColor;
	private int _darkColor;

	public CoverTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		processAttributes(context, attrs);
	}
	
	public CoverTextView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		
		processAttributes(context, attrs);
	}
	
	private void processAttributes(Context context, AttributeSet attrs)
	{
		Resources res = context.getResources();
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CoverTextView);
		// Index 0 holds a font name without extension. When it is absent, Roboto-Regular is used,
		// loaded from assets/fonts/<name>.ttf.
		String fontFileName = a.getString(0);
		if (fontFileName == null)
		{
			fontFileName = "Roboto-Regular";
		}
		
		Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFileName + ".ttf");
		// A null typeface keeps the inherited one.
		if (typeface != null)
		{
			this.setTypeface(typeface);
		}
		
		// Indices 1–3 are colour resource ids for default, highlight and dark, each with a
		// fallback. They are resolved to colour values once, here.
		_defaultColor = res.getColor(a.getResourceId(1, R.color.alt_font_color_light));
		_highlightColor = res.getColor(a.getResourceId(2, android.R.color.holo_blue_bright));
		_darkColor = res.getColor(a.getResourceId(3, R.color.alt_font_color_dark));
		// The view starts out in the default colour.
		setDefaultColor();
		
		// Recycled only after every attribute read, because the TypedArray must not be used
		// afterwards.
		a.recycle();
	}
	
	public void setDefaultColor()
	{
		setTextColor(_defaultColor);
	}
	
	public void setHighlightColor()
	{
		setTextColor(_highlightColor);
	}
	
	public void setDarkColor()
	{
		setTextColor(_darkColor);
	}
}
