package com.aldero.toolkit.folioview.gesture;

/**
 * A view that takes touches even while it is not visible, as long as it acts visible.
 */
public interface VisibilityOverrider {
    /**
     * @return true if the user can interact with this view, whatever its visibility.
     */
    boolean actingVisible();
}
