/*
 * Contract for a content item: its lifecycle delegate, a memory estimate per lifecycle state, its
 * backing View and a layer-type setter.
 */
package com.aldero.toolkit.content;

import android.view.View;

import com.aldero.toolkit.content.delegates.IContentLifecycle;

public interface IContent {
    
    IContentLifecycle getLifecycleDelegate();
    
    int getMemoryEstimate(IContentLifecycle.LifecycleState priorState);

    View getView();
    
    boolean setLayerType(int layerType);
}
