package com.aldero.toolkit.folioview.gesture;

import android.view.GestureDetector;

/**
 * A view that takes confirmed single taps and double taps from the {@link FolioViewGestureDetector}.
 */
public interface HasOnDoubleTapListener {
    /**
     * @return the listener that receives this view's taps; null takes none.
     */
    GestureDetector.OnDoubleTapListener getOnDoubleTapListener();
}
