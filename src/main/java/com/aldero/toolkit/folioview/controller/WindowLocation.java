package com.aldero.toolkit.folioview.controller;

import com.aldero.toolkit.content.delegates.IContentLifecycle;

/**
 * The screen-sized windows around the page in view, in which content is kept loaded. The
 * constants are ordered by importance: the memory pass walks them by ordinal, so IN_VIEW comes
 * first and the far windows last. Each window sits a number of screens to the left/right
 * (articles, or pages of a horizontal article) or above/below (pages of a vertical article) of
 * the page in view.
 * <p/>
 * The lifecycle state of a window is shared, mutable state: the memory manager lowers every
 * window but IN_VIEW to OUTSIDE when memory runs out, and {@link #reset()} restores the default.
 */
public enum WindowLocation
{
    /**
     * Declaration order is the priority order of the memory pass: keep IN_VIEW first and the far
     * windows after the near ones. WindowSize indexes its flags by ordinal, so a new constant also
     * grows that array.
     */
    IN_VIEW(0, 0, IContentLifecycle.LifecycleState.IN_VIEW),
    RIGHT_NEAR(1, 0, IContentLifecycle.LifecycleState.NEAR),
    LEFT_NEAR(-1, 0, IContentLifecycle.LifecycleState.NEAR),
    BOTTOM_NEAR(0, 1, IContentLifecycle.LifecycleState.NEAR),
    TOP_NEAR(0, -1, IContentLifecycle.LifecycleState.NEAR),
    RIGHT_FAR(2, 0, IContentLifecycle.LifecycleState.FAR),
    LEFT_FAR(-2, 0, IContentLifecycle.LifecycleState.FAR),
    BOTTOM_FAR(0, 2, IContentLifecycle.LifecycleState.FAR),
    TOP_FAR(0, -2, IContentLifecycle.LifecycleState.FAR);

    /** Screens to the right (positive) or left (negative) of the page in view */
    private final int _horizontalOffset;
    /** Screens below (positive) or above (negative) the page in view */
    private final int _verticalOffset;
    private final IContentLifecycle.LifecycleState _defaultLifecycleState;
    /**
     * Volatile, so a state set on one thread is seen by reads on any other; a read followed by a
     * set is still not atomic.
     */
    private volatile IContentLifecycle.LifecycleState _lifecycleState;

    WindowLocation(int horizontalOffset, int verticalOffset, IContentLifecycle.LifecycleState defaultState)
    {
        _horizontalOffset = horizontalOffset;
        _verticalOffset = verticalOffset;
        _defaultLifecycleState = defaultState;
        _lifecycleState = defaultState;
    }

    public IContentLifecycle.LifecycleState getLifecycleState()
    {
        return _lifecycleState;
    }

    public void setLifecycleState(IContentLifecycle.LifecycleState lifecycleState)
    {
        _lifecycleState = lifecycleState;
    }

    /**
     * Restores the lifecycle state this window starts with.
     */
    public void reset()
    {
        _lifecycleState = _defaultLifecycleState;
    }

    public int getHorizontalOffset()
    {
        return _horizontalOffset;
    }

    public int getVerticalOffset()
    {
        return _verticalOffset;
    }

    /**
     * @return the number of screens between this window and the page in view; used as the sub
     *      priority of near and far content.
     */
    public int getDistance()
    {
        // Example: RIGHT_FAR gives 2 + 0 = 2 and TOP_NEAR gives 0 + 1 = 1; the result is always 0,
        // 1 or 2.
        return Math.abs(_horizontalOffset) + Math.abs(_verticalOffset);
    }

    /**
     * Windows above or below have a horizontal offset of 0 and are on neither side.
     */
    public boolean isLeftSide()
    {
        return _horizontalOffset < 0;
    }

    public boolean isRightSide()
    {
        return _horizontalOffset > 0;
    }

    /**
     * @return the window at the given offsets, or null if there is none.
     */
    public static WindowLocation at(int horizontalOffset, int verticalOffset)
    {
        // No window lies diagonally or beyond two screens, so (1, 1) or (3, 0) gives null.
        for (WindowLocation location : values())
        {
            if (location._horizontalOffset == horizontalOffset && location._verticalOffset == verticalOffset)
            {
                return location;
            }
        }
        return null;
    }
}
