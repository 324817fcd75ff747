/*
 * Makes the platform progress bar take its default style from the app theme's progressBarStyle,
 * then applies only the ProgressBar attributes that the layout or that style actually set, after
 * the platform constructor has done its own styling.
 */
package com.adobe.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.aldero.toolkit.R;

/**
 * The app's progress bar: the platform one, styled by the theme's progressBarStyle and configured
 * by the app's own ProgressBar attributes.
 */
public class ProgressBar extends android.widget.ProgressBar
{
    public ProgressBar(Context context)
    {
        // With no attributes, the look comes from the theme's default style alone.
        this(context, null);
    }

    public ProgressBar(Context context, AttributeSet attrs)
    {
        // The app's own theme attribute is the default style, so both the super constructor and
        // the read below resolve through it.
        this(context, attrs, R.attr.progressBarStyle);
    }

    public ProgressBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // The same default style attribute as the super constructor is passed, so hasValue also
        // sees values set by the style and not only by the layout.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressBar, defStyle, 0);
        // Only the attributes given are applied; the rest keep what the platform style set.
        if (a.hasValue(R.styleable.ProgressBar_indeterminateOnly))
        {
            setIndeterminate(a.getBoolean(R.styleable.ProgressBar_indeterminateOnly, false));
        }
        if (a.hasValue(R.styleable.ProgressBar_indeterminate))
        {
            // Read after indeterminateOnly, so when both are given the indeterminate value is the
            // one that stays.
            setIndeterminate(a.getBoolean(R.styleable.ProgressBar_indeterminate, false));
        }
        if (a.hasValue(R.styleable.ProgressBar_indeterminateDrawable))
        {
            setIndeterminateDrawable(a.getDrawable(R.styleable.ProgressBar_indeterminateDrawable));
        }
        if (a.hasValue(R.styleable.ProgressBar_progressDrawable))
        {
            setProgressDrawable(a.getDrawable(R.styleable.ProgressBar_progressDrawable));
        }
        if (a.hasValue(R.styleable.ProgressBar_interpolator))
        {
            setInterpolator(context, a.getResourceId(R.styleable.ProgressBar_interpolator, 0));
        }
        if (a.hasValue(R.styleable.ProgressBar_minWidth))
        {
            setMinWidth(a.getDimensionPixelSize(R.styleable.ProgressBar_minWidth, 0));
        }
        if (a.hasValue(R.styleable.ProgressBar_maxWidth))
        {
            setMaxWidth(a.getDimensionPixelSize(R.styleable.ProgressBar_maxWidth, 0));
        }
        if (a.hasValue(R.styleable.ProgressBar_minHeight))
        {
            setMinHeight(a.getDimensionPixelSize(R.styleable.ProgressBar_minHeight, 0));
        }
        if (a.hasValue(R.styleable.ProgressBar_maxHeight))
        {
            setMaxHeight(a.getDimensionPixelSize(R.styleable.ProgressBar_maxHeight, 0));
        }
        if (a.hasValue(R.styleable.ProgressBar_max))
        {
            // Max is set before progress because the platform clamps progress to the current max;
            // with max 200 and progress 150, setting progress first against the default max of 100
            // would store 100.
            setMax(a.getInt(R.styleable.ProgressBar_max, getMax()));
        }
        if (a.hasValue(R.styleable.ProgressBar_progress))
        {
            setProgress(a.getInt(R.styleable.ProgressBar_progress, 0));
        }
        if (a.hasValue(R.styleable.ProgressBar_secondaryProgress))
        {
            setSecondaryProgress(a.getInt(R.styleable.ProgressBar_secondaryProgress, 0));
        }
        // The typed array goes back to the framework here and must not be read afterwards.
        a.recycle();
    }
}
