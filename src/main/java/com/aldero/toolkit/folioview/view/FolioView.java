package com.aldero.toolkit.folioview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The main content of the reading screen. It holds the folio scroll view, centered, and tells
 * its listener when its size is known or changes.
 */
public class FolioView extends FrameLayout
{
    /**
     * Told the size of the folio view whenever it changes.
     */
    public interface OnSizeChangedListener
    {
        void onSizeChanged(int newWidth, int newHeight);
    }

    /**
     * A single listener; setting a new one replaces the old.
     */
    private OnSizeChangedListener _onSizeChangedListener = null;

    public FolioView(Context context)
    {
        super(context);
    }

    public FolioView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener)
    {
        _onSizeChangedListener = listener;
        // A listener set after the first layout still learns the current size
        if (listener != null && getWidth() > 0 && getHeight() > 0)
        {
            // Called at once, on the calling thread, before the setter returns.
            listener.onSizeChanged(getWidth(), getHeight());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // Zero sizes, as before the first layout, are skipped, so the listener only ever gets
        // positive sizes.
        if (_onSizeChangedListener != null && w > 0 && h > 0)
        {
            _onSizeChangedListener.onSizeChanged(w, h);
        }
    }
}
