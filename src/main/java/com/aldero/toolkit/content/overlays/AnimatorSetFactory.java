package com.aldero.toolkit.content.overlays;

import android.animation.AnimatorSet;

/**
 * This class wraps all calls to create an AnimatorSet.
 */
public class AnimatorSetFactory {

    /**
     * Returns a new AnimatorSet on every call and keeps no reference to it.
     */
    public AnimatorSet createAnimatorSet() {
        return new AnimatorSet();
    }
}
