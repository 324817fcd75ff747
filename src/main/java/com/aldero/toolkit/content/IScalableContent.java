/*
 * Content that takes a scale with a horizontal pivot and a physical viewport, or a viewport alone,
 * optionally forced.
 */
package com.aldero.toolkit.content;

import android.graphics.Rect;

public interface IScalableContent {

    public void setScalingFactor(float scalePivotXRelativeToLeft, float scale,
            Rect physicalViewport, boolean forceScale);

    public void setViewportWhenScaled(Rect physicalViewport, boolean forceScale);
}
