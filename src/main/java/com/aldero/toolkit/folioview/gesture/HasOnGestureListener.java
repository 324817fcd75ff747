package com.aldero.toolkit.folioview.gesture;

/**
 * A view that takes gestures from the {@link FolioViewGestureDetector}.
 */
public interface HasOnGestureListener {
    /**
     * @return the listener that receives this view's gestures; null takes none.
     */
    OnGestureListener getOnGestureListener();
}
