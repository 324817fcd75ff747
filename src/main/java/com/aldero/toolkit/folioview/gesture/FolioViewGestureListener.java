package com.aldero.toolkit.folioview.gesture;

import android.view.MotionEvent;

import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.folioview.controller.HudViewController;

import java.lang.ref.WeakReference;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The listener beneath every view of the reading screen: it gets the taps no view consumed and
 * toggles the HUD with them.
 */
@Singleton
public class FolioViewGestureListener extends OnGestureListener.SimpleOnGestureListener {

    /**
     * Held weakly so this singleton does not keep the HUD of a closed activity alive. It starts
     * empty, so get() returns null until a HUD is set.
     */
    private WeakReference<HudViewController> _hud = new WeakReference<HudViewController>(null);

    @Inject
    public FolioViewGestureListener() {
    }

    /**
     * Sets the HUD of the reading activity that is shown, or null when it goes away.
     */
    public void setHudViewController(HudViewController hud) {
        _hud = new WeakReference<HudViewController>(hud);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true makes this listener take part in every gesture, so it gets the taps that
        // no view above it consumed.
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        HudViewController hud = _hud.get();
        if (hud == null) {
            DpsLog.d(DpsLogCategory.GESTURE, "Tap with no HUD to toggle");
            // With no HUD set, or once it has been collected, the tap is left unconsumed.
            return false;
        }

        if (hud.hudIsVisible()) {
            DpsLog.d(DpsLogCategory.GESTURE, "Tap hides the HUD");
            hud.hideHud();
        } else {
            DpsLog.d(DpsLogCategory.GESTURE, "Tap shows the HUD");
            hud.showHud();
        }
        return true;
    }
}
