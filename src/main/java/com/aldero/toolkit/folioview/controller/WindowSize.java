package com.aldero.toolkit.folioview.controller;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of enabled {@link WindowLocation}s. The folio controller starts each memory pass with all
 * windows enabled and hands every article the windows still free on its side; the article keeps
 * the windows its pages fill, and the folio controller removes those from the free set.
 */
public class WindowSize
{
    /**
     * One flag per WindowLocation, indexed by ordinal; all false until setLocationsToInitialValues
     * or a copy runs.
     */
    private final boolean[] _enabled = new boolean[WindowLocation.values().length];

    /**
     * The window the article's current page sits in. Set for the focus article; for the other
     * articles it is the nearest enabled window on their side.
     */
    private WindowLocation _centerLocation = null;

    public WindowSize()
    {
    }

    /**
     * Enables every window location.
     */
    public void setLocationsToInitialValues()
    {
        for (int i = 0; i < _enabled.length; i++)
        {
            _enabled[i] = true;
        }
        _centerLocation = null;
    }

    public boolean get(WindowLocation location)
    {
        return _enabled[location.ordinal()];
    }

    public void set(WindowLocation location, boolean enabled)
    {
        _enabled[location.ordinal()] = enabled;
    }

    public boolean containsEnabledWindowLocation()
    {
        for (boolean enabled : _enabled)
        {
            if (enabled)
            {
                return true;
            }
        }
        return false;
    }

    public boolean containsEnabledLeftSideWindowLocation()
    {
        for (WindowLocation location : WindowLocation.values())
        {
            if (location.isLeftSide() && get(location))
            {
                return true;
            }
        }
        return false;
    }

    public boolean containsEnabledRightSideWindowLocation()
    {
        for (WindowLocation location : WindowLocation.values())
        {
            if (location.isRightSide() && get(location))
            {
                return true;
            }
        }
        return false;
    }

    public void copyEnabledWindowLocations(WindowSize windowSize)
    {
        // Copies every flag but drops the center, which the caller sets again if it needs one.
        System.arraycopy(windowSize._enabled, 0, _enabled, 0, _enabled.length);
        _centerLocation = null;
    }

    /**
     * Enables exactly the left-side windows that are enabled in the given size.
     */
    public void copyEnabledLeftWindowLocations(WindowSize windowSize)
    {
        for (WindowLocation location : WindowLocation.values())
        {
            set(location, location.isLeftSide() && windowSize.get(location));
        }
        // With no center the search below picks the nearest enabled window on this side:
        // LEFT_NEAR, or LEFT_FAR when LEFT_NEAR is disabled.
        _centerLocation = null;
    }

    /**
     * Enables exactly the right-side windows that are enabled in the given size.
     */
    public void copyEnabledRightWindowLocations(WindowSize windowSize)
    {
        for (WindowLocation location : WindowLocation.values())
        {
            set(location, location.isRightSide() && windowSize.get(location));
        }
        _centerLocation = null;
    }

    public void setCenterLocation(WindowLocation location)
    {
        _centerLocation = location;
    }

    /**
     * @return the window of the article's current page: the center set by the folio controller,
     *      or else the enabled window nearest to the page in view. Null when nothing is enabled.
     */
    public WindowLocation getCenterLocation()
    {
        // A set center counts only while its window is still enabled; otherwise the search below
        // runs.
        if (_centerLocation != null && get(_centerLocation))
        {
            return _centerLocation;
        }

        WindowLocation nearest = null;
        for (WindowLocation location : WindowLocation.values())
        {
            // Only the middle row is searched, so a size holding only windows above or below
            // returns null. The comparison is strict, so at equal distance the earlier constant
            // wins: RIGHT_NEAR over LEFT_NEAR.
            if (get(location) && location.getVerticalOffset() == 0
                    && (nearest == null || Math.abs(location.getHorizontalOffset()) < Math.abs(nearest.getHorizontalOffset())))
            {
                nearest = location;
            }
        }
        return nearest;
    }

    /**
     * Disables every window that is enabled in the given size.
     */
    public void disableFrom(WindowSize windowSize)
    {
        for (int i = 0; i < _enabled.length; i++)
        {
            // Only clears; windows disabled in the given size keep their current flag.
            if (windowSize._enabled[i])
            {
                _enabled[i] = false;
            }
        }
    }

    /**
     * Keeps only the windows of the column the article's current page is in (the page itself
     * and, in the middle column, the windows above and below it).
     */
    public void consumeVerticalSlice()
    {
        // Taken before the loop, which clears the flags that getCenterLocation reads.
        WindowLocation center = getCenterLocation();
        // Example: with center RIGHT_NEAR only RIGHT_NEAR stays; with center IN_VIEW, IN_VIEW and
        // the enabled windows above and below stay. With no center every window is disabled.
        for (WindowLocation location : WindowLocation.values())
        {
            set(location, center != null && get(location)
                    && location.getHorizontalOffset() == center.getHorizontalOffset());
        }
        // Kept as the center, so later calls return it while it stays enabled.
        _centerLocation = center;
    }

    /**
     * @return the enabled windows that follow the given window in one direction, nearest first.
     *      The direction is given as a step of -1, 0 or 1 on each axis.
     */
    public List<WindowLocation> getEnabledLocationsFrom(WindowLocation start, int horizontalStep, int verticalStep)
    {
        List<WindowLocation> result = new ArrayList<WindowLocation>();
        int x = start.getHorizontalOffset() + horizontalStep;
        int y = start.getVerticalOffset() + verticalStep;
        // The start window itself is never in the list.
        WindowLocation next = WindowLocation.at(x, y);
        // Stops at the first disabled or nonexistent window, so a gap ends the list: with
        // RIGHT_NEAR disabled, going right from IN_VIEW gives nothing even if RIGHT_FAR is
        // enabled.
        while (next != null && get(next))
        {
            result.add(next);
            x += horizontalStep;
            y += verticalStep;
            next = WindowLocation.at(x, y);
        }
        return result;
    }
}
