/*
 * Runs an overlay action triggered by a binding event, reporting through the delegate whether it
 * finished or was cancelled.
 */
package com.aldero.toolkit.content.overlays.binding;

import com.aldero.toolkit.foliomodel.OnEventOverlayBinding;
import com.aldero.toolkit.foliomodel.OverlayAction;

public interface IOverlayActionTarget {
    
    public interface ExecutionDelegate {
        public void done();
        public void cancel();
    }
    
    void executeAction(OverlayAction action, ExecutionDelegate delegate, OnEventOverlayBinding.Type event);
}
