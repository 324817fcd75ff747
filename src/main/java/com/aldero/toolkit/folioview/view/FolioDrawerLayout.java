package com.aldero.toolkit.folioview.view;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;

/**
 * The root of the reading screen: the folio view as main content and the table of contents in a
 * drawer at the start edge.
 */
public class FolioDrawerLayout extends DrawerLayout
{
    public FolioDrawerLayout(Context context)
    {
        super(context);
    }

    public FolioDrawerLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * The constructors mirror DrawerLayout, so the layout can be inflated from XML with or without
     * a default style.
     */
    public FolioDrawerLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
}
